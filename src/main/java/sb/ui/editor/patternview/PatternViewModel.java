package sb.ui.editor.patternview;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;

/**
 * Simple data model that provides a centralized access to the currently selected page items and ideas
 * across all pattern view related objects.
 */
public class PatternViewModel {

    /** The listeners. */
    private final List<PatternViewListener> listeners = new LinkedList<PatternViewListener>();

    /** The shell id. */
    private String shellId;

    /** The active page item. */
    private PageItem activePageItem;

    /** The active idea. */
    private Idea activeIdea;

    /** The left panel. */
    private final PatternViewPanelModel leftPanel = new PatternViewPanelModel(this);

    /** The right panel. */
    private final PatternViewPanelModel rightPanel = new PatternViewPanelModel(this);

    /**
     * Adds the listener.
     * 
     * @param listener
     *            the listener
     */
    public void addListener(final PatternViewListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the listener.
     * 
     * @param listener
     *            the listener
     */
    public void removeListener(final PatternViewListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fire model changed.
     */
    public void fireModelChanged() {
        // Iterates a copy, so a listener may add or remove listeners during notification without a
        // ConcurrentModificationException.
        final Iterable<PatternViewListener> copy = new LinkedList<PatternViewListener>(listeners);
        for (final PatternViewListener patternViewListener : copy) {
            patternViewListener.modelChanged();
        }
    }

    /**
     * Resets the model.
     */
    public void reset() {
        setActiveIdea(null);
    }

    /**
     * Gets the active page item.
     * 
     * @return the active page item
     */
    public PageItem getActivePageItem() {
        return activePageItem;
    }

    /**
     * Sets the active page item.
     * 
     * @param pageItem
     *            the new active page item
     * @return true if the active page item changed
     */
    public boolean setActivePageItem(final PageItem pageItem) {
        // Passing the same item, or null twice, returns false and leaves the active idea alone.
        if (pageItem == null ? activePageItem == null : pageItem.equals(activePageItem)) {
            return false; // no change
        }

        activePageItem = pageItem;

        if (pageItem == null) {
            return true;
        }

        Idea idea;
        // A grouped thingy is resolved through its top group thingy, so every member maps to the
        // same idea.
        if ((pageItem instanceof Thingy) && (((Thingy) pageItem).getGroupThingy() != null)) {
            idea = getIdeaForPageItem(((Thingy) pageItem).getTopGroupThingy());
        } else {
            idea = getIdeaForPageItem(pageItem);
        }

        if (idea == null) {
            return true;
        }

        // The active idea is replaced only when it differs. No event is fired here; callers must
        // fire it themselves.
        if ((activeIdea == null) || (!activeIdea.equals(idea))) {
            setActiveIdea(idea);
        }

        return true;
    }

    /**
     * Get the parent idea for any page item.
     * @param pageItem
     * @return
     */
    private static Idea getIdeaForPageItem(final PageItem pageItem) {
        if (pageItem instanceof Idea) {
            return (Idea) pageItem;
        } else {
            // Any page item that is not an Idea is assumed to be a Thingy, and anything else
            // throws ClassCastException.
            final Thingy thingy = (Thingy) pageItem;
            return thingy.getBook().getContent().getParentIdea(thingy);
        }
    }

    /**
     * Gets the active idea.
     * 
     * @return the active idea
     */
    public Idea getActiveIdea() {
        return activeIdea;
    }

    /**
     * Sets the active idea.
     * 
     * @param newIdea
     *            the new active idea
     */
    public void setActiveIdea(final Idea newIdea) {
        // Setting the same idea again, or null when none is set, is ignored.
        if ((newIdea == null) && (activeIdea == null) || ((newIdea != null) && newIdea.equals(activeIdea))) {
            return; // no change
        }

        activeIdea = newIdea;
    }

    /**
     * Gets the left panel.
     * 
     * @return the left panel
     */
    public PatternViewPanelModel getLeftPanel() {
        return leftPanel;
    }

    /**
     * Gets the right panel.
     * 
     * @return the right panel
     */
    public PatternViewPanelModel getRightPanel() {
        return rightPanel;
    }

    /**
     * Gets the shell id.
     * 
     * @return the shell id
     */
    public String getShellId() {
        return shellId;
    }

    /**
     * Sets the shell id.
     * 
     * @param newShellId
     *            the new shell id
     */
    public void setShellId(final String newShellId) {
        if ((newShellId == null) && (shellId == null) || ((newShellId != null) && newShellId.equals(shellId))) {
            return; // no change
        }

        shellId = newShellId;
    }

    /**
     * Get a reference to the related book to pair up the pattern view (aka compare) pane.
     * 
     * @param bm
     *            Book to compare
     * @return Book to compare with
     */
    public static Selnovik getRelatedBook(final BookMetadata bm) {
        // Lookup order is the direct ancestor or proof source first, then a cousin, then any other
        // book from the same shell. The first readable match wins.
        final boolean trxStarted = DaoManager.startTransaction();

        final BookMetadata databaseBm = DaoManager.getBookMetadataDao().findByBookCode(bm.getBookCode());

        // An unknown book code yields null, and the transaction still ends.
        if (databaseBm == null) {
            DaoManager.commitTransaction(trxStarted);
            return null;
        }

        Selnovik resource = getDirectResource(databaseBm);

        if (resource == null) {
            resource = getCousinResource(databaseBm);
        }

        if (resource == null) {
            resource = getShellResource(databaseBm);
        }

        DaoManager.commitTransaction(trxStarted);

        // Whatever source was found is checked once more for readability before it is returned.
        return ((resource == null) || !DrmManager.isReadable(resource.getBookMetadata())) ? null : resource;
    }

    /**
     * Gets the shell resource.
     * 
     * @param bm
     *            the bm
     * @return the shell resource
     */
    private static Selnovik getShellResource(final BookMetadata bm) {
        if (bm == null) {
            return null;
        }

        final Collection<BookMetadata> shellBms = DaoManager.getBookMetadataDao().findByShell(bm.getPrimeBookMetadata().getBookCode());

        for (final BookMetadata bookMetadata : shellBms) {
            if (bookMetadata.equals(bm)) {
                // The book itself is skipped, so a book is never paired with itself.
                continue; // skip yourself
            }

            final Selnovik selnovik = DaoManager.getBookDao().findByMetadata(bookMetadata);

            if ((selnovik != null) && DrmManager.isReadable(bookMetadata)) {
                return selnovik;
            }
        }

        return null;
    }

    /**
     * Gets the cousin resource.
     * 
     * @param orig
     *            the orig
     * @return the cousin resource
     */
    public static Selnovik getCousinResource(final BookMetadata orig) {
        if (orig == null) {
            return null;
        }

        BookMetadata parent;
        // Walks up while a parent exists and searches each ancestor's children. The first readable
        // sibling or cousin other than the original is returned.
        for (BookMetadata bm = orig; bm.getParentBookMetadata() != null; bm = parent) {
            parent = bm.getParentBookMetadata();
            for (final BookMetadata cousinBm : DaoManager.getBookMetadataDao().findChildren(parent.getBookCode())) {
                final Selnovik cousinSelnovik = DaoManager.getBookDao().findByMetadata(cousinBm);

                if ((cousinSelnovik != null) && !cousinBm.equals(orig) && DrmManager.isReadable(cousinBm)) {
                    return cousinSelnovik;
                }
            }
        }

        return null;
    }

    /**
     * Gets the direct resource.
     * 
     * @param bm
     *            the bm
     * @return the direct resource
     */
    private static Selnovik getDirectResource(final BookMetadata bm) {
        if (bm == null) {
            return null;
        }

        BookMetadata parentBm = bm.getParentBookMetadata();

        if (parentBm == null) {
            // A book with neither a parent nor a proof source has no direct resource.
            if (bm.getProofOf() == null) {
                return null;
            }

            parentBm = DaoManager.getBookMetadataDao().findByBookCode(bm.getProofOf());
        }

        final Selnovik parentSelnovik = DaoManager.getBookDao().findByMetadata(parentBm);

        if ((parentSelnovik != null) && DrmManager.isReadable(parentBm)) {
            return parentSelnovik;
        }

        // When the parent cannot be loaded or read, the search continues up the chain until an
        // ancestor has no parent and no proof source.
        return getDirectResource(parentBm);
    }
}
