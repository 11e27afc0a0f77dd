/*
 * Restacks the objects of one page. reorder sorts the page's objects, repeating ones included, by
 * z, moves the selected ones within that sorted list, and then renumbers every z from 0 by list
 * position. updateEditor then applies the new z values to the layered Swing surface that shows
 * them. Because z is rewritten densely, any gaps or duplicates in the old values are gone after
 * each call.
 */
package sb.biz;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLayeredPane;

import sb.editor.comp.AbstractSurfaceComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;

/**
 * Changes the stacking order of objects on a page. A z of 0 is the front.
 */
public class ZOrderHandler {
    /**
     * Sorts by ascending z, so the front object comes first in a sorted list.
     */
    private static final Comparator<Thingy> BY_Z = new Comparator<Thingy>() {
        public int compare(Thingy a, Thingy b) {
            return a.getZ() - b.getZ();
        }
    };

    protected final Editor editor;

    public ZOrderHandler(Editor editor) {
        this.editor = editor;
    }

    /**
     * @param selection the objects to move, all on one page
     * @param forward toward the front, else toward the back
     * @param all all the way to the front or back, else one step
     */
    public void reorder(List<Thingy> selection, boolean forward, boolean all) {
        // An empty selection leaves every z unchanged. The page is looked up from the first
        // selected object only.
        if (selection.isEmpty()) {
            return;
        }
        Page page = editor.getPagesHandler().getPageFor(selection.get(0));
        if (page == null) {
            return;
        }
        // Sorting happens in a new list, so the page's own list keeps its order.
        List<Thingy> order = new ArrayList<Thingy>(page.getAllPageThingiesAndRepeatingThingies());
        Collections.sort(order, BY_Z);

        // Example with order A,B,C,D and selection {B,D}: forward gives B,D,A,C and backward gives
        // A,C,B,D. The selected objects keep their relative order.
        if (all) {
            List<Thingy> moved = new ArrayList<Thingy>();
            for (Thingy thingy : order) {
                if (selection.contains(thingy)) {
                    moved.add(thingy);
                }
            }
            order.removeAll(moved);
            order.addAll(forward ? 0 : order.size(), moved);
        } else if (forward) {
            // Scans front to back and swaps each selected object with an unselected one just in
            // front of it, so a run of selected objects moves one step as a block. With A,B,C and
            // selection {B,C}: i=1 gives B,A,C and i=2 gives B,C,A.
            for (int i = 1; i < order.size(); i++) {
                if (selection.contains(order.get(i)) && !selection.contains(order.get(i - 1))) {
                    Collections.swap(order, i, i - 1);
                }
            }
        } else {
            // Mirrors the forward pass, scanning from the back so that an object swapped toward
            // the back is not visited again.
            for (int i = order.size() - 2; i >= 0; i--) {
                if (selection.contains(order.get(i)) && !selection.contains(order.get(i + 1))) {
                    Collections.swap(order, i, i + 1);
                }
            }
        }

        // Renumbering 0..n-1 by list position is what makes the moves above take effect.
        for (int i = 0; i < order.size(); i++) {
            order.get(i).setZ(i);
        }
        updateEditor(selection);
    }

    /**
     * Restacks the components on the surface showing the objects to their z
     * values.
     */
    public void updateEditor(List<Thingy> content) {
        // Only the first object is used to find the surface. If nothing renders it, or the surface
        // is not a layered pane, nothing is restacked.
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(content.get(0));
        if (comp == null) {
            return;
        }
        Surface surface = ((AbstractSurfaceComponent) comp).getSurface();
        if (!(surface instanceof JLayeredPane)) {
            return;
        }
        JLayeredPane pane = (JLayeredPane) surface;
        List<PageItemComponent> comps = new ArrayList<PageItemComponent>();
        // Components showing page items that are not Thingy are left out, so the casts in the
        // comparator hold.
        for (PageItemComponent pic : surface.getPageItemComponents()) {
            if (pic.getPageItem() instanceof Thingy) {
                comps.add(pic);
            }
        }
        Collections.sort(comps, new Comparator<PageItemComponent>() {
            public int compare(PageItemComponent a, PageItemComponent b) {
                return BY_Z.compare((Thingy) a.getPageItem(), (Thingy) b.getPageItem());
            }
        });
        for (PageItemComponent pic : comps) {
            // setPosition orders components within their layer, and lower positions paint on top,
            // which matches z 0 being the front.
            pane.setPosition((Component) pic, ((Thingy) pic.getPageItem()).getZ());
        }
        pane.repaint();
    }
}
