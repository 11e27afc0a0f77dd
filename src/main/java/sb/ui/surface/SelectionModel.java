package sb.ui.surface;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import sb.editor.comp.PageItemComponent;
import sb.model.BookPage;
import sb.model.FakeGroupThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Thingy;

/***************************************************************************
 * @todo Still need same page check for the idea bucket?????
 * Model that can distinguish between what is selected and
 * when or whether such have changed. It should function without
 * coordinate bounds or any such, it just marks out what is selected --
 * drag-selecting funciotani must be implemented elsewhere!
 *
 *
 * @todo Figure, ideabucket, tabletop x ie. is this a cross-page selection?
 */
public class SelectionModel {

    private final List<PageItem> selections
        = new ArrayList<PageItem>();

    private final PropertyChangeSupport changesupport
        = new PropertyChangeSupport(this);

    private Page page;
    private List<Page> pages = new ArrayList<Page>();

    private List<SelectionListener> selectListeners = new LinkedList<SelectionListener>();

    private boolean disableEvents;

    /** Just get an item. */
    public PageItem get(int index) {
        return selections.get(index);
    }

    /**
     * Just get an item.
     */
    public PageItem get() {
        return selections.isEmpty()? null: get(0);
    }

    /**
     * This overload always selects in non-edit mode.
     */
    public void select(PageItem pageItem, Page selPage) {
        select(pageItem, selPage, false);
    }

    @Deprecated
    public void select(PageItemComponent pic) {
        select(pic.getPageItem(), pic.getSurface().getPage(), false);
    }

    @Deprecated
    public void select(PageItemComponent pic, boolean editState) {
        if (pic.getSurface() != null) {
            select(pic.getPageItem(), pic.getSurface().getPage(), editState);
        }
    }

    /**
     * Allow selections to be selected without component.
     */
    public void select(PageItem pageItem, Page selPage, boolean editMode) {
        if (pageItem == null || selPage == null)
            throw new IllegalArgumentException("PageItem: "+pageItem + " Page: "+selPage);
        // page always holds the page of the most recent select call. It is not cleared on
        // deselect, so checks that use it must test for an empty selection first.
        page = selPage;
        // A page is added on every call, even when the item is already selected, so pages can hold
        // duplicates. deselect removes one occurrence.
        pages.add(selPage);
        // selections never holds duplicates. The change event fires only for a new item, but
        // listeners are notified of a select every time.
        if (!selections.contains(pageItem)) {
            selections.add(pageItem);
            fireChange();
        }
        fireSelect(pageItem, editMode);
    }

    public void deselect(PageItem pageItem) {
        if (pageItem == null) throw new IllegalArgumentException();
        // The change event fires even when the item was not selected.
        selections.remove(pageItem);
        pages.remove(pageItem instanceof Thingy? ((Thingy)pageItem).getPageSafe(): pageItem.getPage());
        fireDeselect(pageItem);
        fireChange();
    }

    @Deprecated
    public void deselect(PageItemComponent pic) {
        deselect(pic.getPageItem());
    }

    public void deselectAll() {
        boolean propChanged = false;
        // Each selected item gets a deselect event before the lists are cleared. The change event
        // fires only if something was selected.
        for (int i=0; i<selections.size(); i++) {
            fireDeselect(selections.get(i));
            propChanged = true;
        }
        selections.clear();
        pages.clear();
        if (propChanged) {
            fireChange();
        }
    }

    @Deprecated
    public void deselectAllExcluding(PageItemComponent pic) {
        deselectAllExcluding(pic.getPageItem(), pic.getSurface().getPage());
    }

    /** Not that efficient ... */
    public void deselectAllExcluding(PageItem pageItem, Page selPage) {
        // Whether the kept item was selected is captured first, because the lists are cleared
        // below. If it was not selected, the result is an empty selection.
        boolean isSelected = isSelected(pageItem, selPage);
        boolean propChanged = false;
        // deselect all but pc
        for (int i=0; i<selections.size(); i++) {
            PageItem curPageItem = selections.get(i);
            // pageItem must be non-null. The kept item gets no deselect event, and the change
            // event fires only if another item was dropped.
            if (!pageItem.equals(curPageItem)) {
                fireDeselect(curPageItem);
                propChanged = true;
            }
        }
        selections.clear();
        pages.clear();
        // repopulate
        if (isSelected) {
            selections.add(pageItem);
            pages.add(selPage);
        }
        if (propChanged) {
            fireChange();
        }
    }

    /** Method for getting the selected thingies of a group thingy. */
    public List<PageItem> getSelectedGroupMembers(final GroupThingy group) {
        List<PageItem> members = new ArrayList<PageItem>();

        for (PageItem pi : group.getGroupMembers()) {
            // Membership is tested against the most recently selected page.
            if ( isSelected(pi, page) ) {
                members.add(pi);
            }
        }

        return members;
    }

    /**
     * Fast enough (getLocations numbers should be < 5 most of the time).
     */
    public boolean isSelected(PageItem value, Page selPage) {
        for (PageItem pageItem : selections) {
            if (pageItem.equals(value)) {
                // if selPage is null we match the first thingy with the correct id
                if (selPage == null || selPage.equals(selPage))
                    return true;
            }
        }
        return false;
    }

    /** Multi-select Idea Buckets. */
    public void toggleSelect(PageItem pageItem, Page selpage) {
        if (isSelected(pageItem, selpage)) {
            deselect(pageItem);
        } else {
            select(pageItem, selpage);
        }
    }

    /** Multi-select Idea Buckets. */
    public void toggleSelect(PageItemComponent pageItem) {
        toggleSelect(pageItem.getPageItem(), pageItem.getSurface().getPage());
    }
    
    /**
     * Return the contained thingies; in the case of groupthingies, we
     * return the topmost groupthingy, as opposed to each selected member
     * of the group. In this manner, we do not receive duplicate members
     * from a group.
     */
    public List<PageItem> getSelections() {
        List<PageItem> result = new LinkedList<PageItem>();
        for (PageItem pageItem : selections) {
            // Members of a real group are reported once, as their topmost group. Members of a
            // FakeGroupThingy are listed one by one.
            if (pageItem instanceof Thingy
                    && ((Thingy)pageItem).getGroupThingy() != null
                    && !(((Thingy)pageItem).getGroupThingy() instanceof FakeGroupThingy)) {
                final GroupThingy groupThingy = ((Thingy) pageItem).getTopGroupThingy();
                if (!result.contains(groupThingy)) {
                    result.add(groupThingy);
                }
            } else {
                result.add(pageItem);
            }
        }
        return result;
    }

    /**
     * More strictly typed method for action listeners.
     */
    public List<Thingy> getThingies() {
        List<Thingy> result = new LinkedList<Thingy>();
        for (PageItem pageItem : getSelections()) {
            if (pageItem instanceof Thingy) {
                result.add((Thingy)pageItem);
            }
        }
        return result;
    }
    
    /**
     * Returns the top-left location of the selection, using the topmost
     * group for grouped thingies.
     */
    public Point2D.Float getLocation() {
        // For an empty selection the result is (0,0).
        float x = 0, y = 0;
        for (int i=0; i<this.selections.size(); i++) {
            PageItem pageItem = get(i);
            if (pageItem instanceof Thingy) {
                if (((Thingy)pageItem).getTopGroupThingy() != null)
                    pageItem = ((Thingy)pageItem).getTopGroupThingy();
            }
            Point2D.Float p = new Point2D.Float(pageItem.getX(), pageItem.getY());
            if (i==0) {
                x = p.x;
                y = p.y;
            }
            else {
                // Minimums are taken per axis, so the corner may belong to no single item. For
                // example, (5,20) and (12,3) give (5,3).
                if (p.x < x) x = p.x;
                if (p.y < y) y = p.y;
            }
        }
        return new Point2D.Float(x, y);
    }

    public boolean isSelectionOnTabletop() {
        // The isEmpty check comes first, so page is only read when something is selected.
        return !this.selections.isEmpty() && page.getBooklet() == null;
    }

    /**
     * @return true if Selection is in a book
     */
    public boolean isSelectionInBook() {
        return isSelectionInSurface(BookPage.class);
    }

    /**
     * Checks if a selection is in a certain page
     * @param pageClass
     * @return true if there is a selection and its page is of the given class
     */
    private boolean isSelectionInSurface(Class pageClass) {
        return !this.selections.isEmpty() && pageClass.isInstance(page);
    }

    public boolean isIdeaInSelection() {
        List<PageItem> selection = getSelections();
        for (PageItem pageItem : selection)
            if (pageItem instanceof Idea)
                return true;
        return false;
    }

    /**
     * 'bindables'
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changesupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changesupport.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return changesupport.getPropertyChangeListeners();
    }
    
    private void fireChange() {
        // While events are disabled, changes are dropped, not queued.
        if (!disableEvents)
            // TODO check with MVC relevant impacts.
            // currently no info is sent. not with Vectors either.
            // interested listeners just reacquire the selection from the
            // model... But with property change events information can be
            // sent if neccessary (javadoc).
            changesupport.firePropertyChange("selection", null, new LinkedList(selections));
    }

    public int size() {
        return this.selections.size();
    }

    public void restoreEvents() {
        // Unlike setDisableEvents(false), this does not fire a change.
        this.disableEvents = false;
    }

    public void setDisableEvents(boolean disableEvents) {
        this.disableEvents = disableEvents;
        // Re-enabling fires one change, so listeners catch up on anything missed while events were
        // disabled.
        if (!this.disableEvents) this.fireChange();
    }

    /**
     * Selection listeners.
     */
    public void addSelectionListener(SelectionListener listener) {
        // A listener is added only once, so repeated registration does not give repeated
        // callbacks.
        if (!selectListeners.contains(listener)) {
            selectListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectListeners.remove(listener);
    }
    
    public List<SelectionListener> getSelectListeners() {
        // This returns the live list, not a copy.
        return selectListeners;
    }
    
    public Collection<PropertyChangeListener> getListeners() {
        return new LinkedList<PropertyChangeListener>(
                Arrays.asList(changesupport.getPropertyChangeListeners()));
    }
    
    /**
     * Thesse two fire selectionlisteners, not propertychangelisteners. If you need to
     * listen to objects being selected, register yourself as selection listener, only NOT
     * as property change listener. The fire for selections and deselections is independent
     * from other changes.
     * @param pageItem
     */
    private void fireSelect(PageItem pageItem, boolean edit) {
        for (SelectionListener selectionListener : selectListeners){
            // Listeners receive the most recent page, not necessarily the page of this item.
            selectionListener.selected(pageItem, page, edit);
        }
    }
    
    private void fireDeselect(PageItem pageItem) {
        for (SelectionListener selectionListener: selectListeners){
            selectionListener.deselected(pageItem);
        }
    }

    public Page getPage() {
        return page;
    }
    
    public List<Page> getPages() {
        return pages;
    }

    public interface SelectionListener {
        void selected(PageItem pageItem, Page page, boolean edited);
        void deselected(PageItem pageItem);
    }
}
