package sb.util.comparator;

import java.awt.Component;
import java.util.Comparator;

import sb.editor.comp.PageItemComponent;
import sb.model.PageItem;
import sb.model.Thingy;

/**
 * Orders page items, and the components showing them, from the bottom of the stack (lowest
 * z) to the top. Items without a z (ideas) and other components come first.
 */
public class ZOrderComparator {

    private static final Comparator<PageItem> PAGE_ITEMS = new Comparator<PageItem>() {
        public int compare(PageItem a, PageItem b) {
            // Integer.compare rather than subtraction, so extreme z values cannot overflow.
            return Integer.compare(z(a), z(b));
        }
    };

    private static final Comparator<Component> COMPONENTS = new Comparator<Component>() {
        public int compare(Component a, Component b) {
            return Integer.compare(z(a), z(b));
        }
    };

    private ZOrderComparator() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends PageItem> Comparator<T> getPageItemSorder() {
        // One shared instance. The unchecked cast holds because compare uses only PageItem
        // methods.
        return (Comparator<T>) PAGE_ITEMS;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> Comparator<T> getComponentSorter() {
        return (Comparator<T>) COMPONENTS;
    }

    private static int z(PageItem item) {
        // Items other than Thingy get -1 and sort before Thingies with a z of 0 or more.
        return item instanceof Thingy ? ((Thingy) item).getZ() : -1;
    }

    private static int z(Component c) {
        // Components showing no page item get -2, which puts them before ideas (-1) and Thingies.
        return c instanceof PageItemComponent ? z(((PageItemComponent) c).getPageItem()) : -2;
    }
}
