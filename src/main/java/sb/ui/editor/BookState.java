package sb.ui.editor;

import java.awt.Point;

import sb.model.Selnovik;

/**
 * Encapsulates all variable view state data for a book
 * 
 */
public class BookState {

    private final Selnovik selnovik;
    private BookletState studyGuideState;
    private final BookletState contentState;
    /**
     * Both view modes start in Book mode until the user changes them.
     */
    private ViewModeToolbar.ViewMode bookViewMode = ViewModeToolbar.ViewMode.Book;
    private ViewModeToolbar.ViewMode OEViewMode = ViewModeToolbar.ViewMode.Book;
    private int tabPaneIndex;
    private boolean tabPaneOpen;
    private int tabPaneWidth;
    private boolean marginsVisible = true;
    private boolean studyGuideDoubleSided;
    private boolean studyGuideVisible;

    /**
     * Create a studyguide state - only if the selnovik has a studyguide!
     * 
     * @param selnovik
     */
    public BookState(final Selnovik selnovik) {
        this.selnovik = selnovik;
        // studyGuideState stays null for books without a study guide; every sg getter and setter
        // below then throws NullPointerException, so callers check getStudyGuide() first.
        if (selnovik.getStudyGuide() != null) {
            addStudyguideState();
        }
        // Published books open with margins hidden and unpublished ones with margins shown. This
        // overrides the field default of true.
        this.contentState = new BookletState(selnovik.getContent());

        // default motif margins visibility is off for published books
        this.marginsVisible = !selnovik.isPublished();
    }

    /**
     * Add a studyGuideState, set default studyguide page index to 2 and
     * activePage to the first contentTypePage.
     */
    public void addStudyguideState() {
        studyGuideState = new BookletState(selnovik.getStudyGuide());
        // The study guide opens at west page index 2, which is the sg page renderBook later turns
        // to.
        studyGuideState.setWestPageIndex(2);
        studyGuideState.setActivePage(selnovik.getStudyGuide().getFirstContentTypePage());
    }

    public void setLayoutZoomPct(final int pct) {
        contentState.setZoomPct(pct);
    }

    public int getTableTopZoomPct() {
        return contentState.getZoomPct();
    }

    public void setSgZoomPct(final int pct) {
        studyGuideState.setZoomPct(pct);
    }

    public int getSgZoomPct() {
        return studyGuideState.getZoomPct();
    }

    public void setTableTopPoint(final Point tableTopPoint) {
        this.contentState.setPoint(tableTopPoint);
    }

    public Point getTableTopPoint() {
        return this.contentState.getPoint();
    }

    /**
     * @return the active tabPane index
     */
    public int getTabPaneIndex() {
        return this.tabPaneIndex;
    }

    public void setTabPaneIndex(int index) {
        this.tabPaneIndex = index;
    }

    /**
     * @return the current tab state
     */
    public boolean isTabPaneOpen() {
        return this.tabPaneOpen;
    }

    public void setTabPaneOpen(final boolean opened) {
        this.tabPaneOpen = opened;
    }

    public int getTabPaneWidth() {
        return this.tabPaneWidth;
    }

    public void setTabPaneWidth(int state) {
        this.tabPaneWidth = state;
    }

    /**
     * Get the correct SG page index for this state
     * 
     * @return
     */
    public int getSgPageIndex() {
        return studyGuideState.getWestPageIndex();
    }

    public void setSgPageIndex(int newSgPageIndex) {
        studyGuideState.setWestPageIndex(newSgPageIndex);
    }

    public boolean isMarginsVisible() {
        return marginsVisible;
    }

    public void setMarginsVisible(boolean marginsVisible) {
        this.marginsVisible = marginsVisible;
    }

    public int getBookPageIndex() {
        return contentState.getWestPageIndex();
    }

    public void setBookPageIndex(int bookPageIndex) {
        contentState.setWestPageIndex(bookPageIndex);
    }

    public BookletState getStudyGuideState() {
        return studyGuideState;
    }

    public BookletState getContentState() {
        return contentState;
    }

    public ViewModeToolbar.ViewMode getBookViewMode() {
        return bookViewMode;
    }

    /**
     * Set the view mode for the book viewport
     * 
     * @param bookViewMode
     */
    public void setBookViewMode(ViewModeToolbar.ViewMode bookViewMode) {
        this.bookViewMode = bookViewMode;
    }

    public ViewModeToolbar.ViewMode getOEViewMode() {
        return OEViewMode;
    }

    /**
     * Set the view mode for the object editor viewport
     * 
     * @param oEViewMode
     */
    public void setOEViewMode(ViewModeToolbar.ViewMode oEViewMode) {
        OEViewMode = oEViewMode;
    }

    public boolean isStudyGuideDoubleSided() {
        return studyGuideDoubleSided;
    }

    public void setStudyGuideDoubleSided(boolean studyGuideDoubleSided) {
        this.studyGuideDoubleSided = studyGuideDoubleSided;
    }

    public boolean isStudyGuideVisible() {
        return studyGuideVisible;
    }

    public void setStudyGuideVisible(boolean studyGuideVisible) {
        this.studyGuideVisible = studyGuideVisible;
    }

}
