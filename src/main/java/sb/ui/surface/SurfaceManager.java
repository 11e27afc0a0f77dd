/*
 * Builds and keeps every drawing surface of the editor, in two sets: one for the normal editor
 * window and one for full screen. Each set has a book tabletop, a study-guide tabletop marked
 * restricted, and a single study guide surface, each with its own overlay glass pane. Setters such
 * as the active tool, interaction, wait cursor and boundaries fan out to these surfaces. The
 * lookup methods first use the editor's full screen and layout-view state, then the study guide's
 * double-sided flag, to choose which surface or page component shows a given page or item.
 */
package sb.ui.surface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sb.biz.UserManager;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorInteractionListener;
import sb.ui.editor.patternview.PatternViewSurface;

/**
 * The constructor needs an active user from UserManager, because both tabletops ask it for their
 * tabletop page. All surface fields are filled there and are non-null afterwards, and the methods
 * below use them without null checks.
 */
public class SurfaceManager {
    /**
     * Used both to build every surface and handler and, at lookup time, to read whether the editor
     * is in full screen or layout view.
     */
    private Editor editor;
    /**
     * Null means no tool is active; setActiveTool keeps every overlay glass pane enabled exactly
     * when this is non-null.
     */
    private SurfaceTool activeTool;
    /**
     * Starts false; only setInteractionEnabled changes it, and that also pushes the value to the
     * editor-window surfaces.
     */
    private boolean interactionEnabled;

    // Editor versions of panels
    private TableTopSurface bookTableTopSurface;
    /**
     * Built on a placeholder Page, not the user's tabletop page, and marked restricted; its west
     * and east page surfaces show a double-sided study guide.
     */
    private TableTopSurface sgTableTopSurface;
    /**
     * Single-page study guide surface, used instead of the study-guide tabletop pages when
     * isSGDoubleSided is false.
     */
    private StudyGuideSurface studyGuideSurface;

    // glass pane overlay on editor panels
    private OverlayPanel tabletopOverlayPanel;
    /**
     * Overlay whose glass pane wraps studyGuideSurface; relayMouseDraggedEvent forwards drags to
     * it.
     */
    private OverlayPanel sgOverlayPanel;
    /**
     * Overlay around sgTableTopSurface; like the others, its glass pane is enabled only while a
     * tool is active.
     */
    private OverlayPanel sgTableTopOverlayPanel;

    // Full screen versions of panels
    private TableTopSurface bookTableTopSurfaceFS;
    /**
     * Full screen counterpart of studyGuideSurface, chosen by the FS lookups when the guide is
     * single-sided.
     */
    private StudyGuideSurface studyGuideSurfaceFS;
    /**
     * Full screen study-guide tabletop, also built on a placeholder page and marked restricted in
     * initFS.
     */
    private TableTopSurface sgTableTopSurfaceFS;

    // glass pane overlay on full screen panels
    private OverlayPanel tabletopOverlayPanelFS;
    /**
     * Full screen overlays are never fed by relayMouseDraggedEvent; setActiveTool still turns
     * their glass panes on and off.
     */
    private OverlayPanel sgOverlayPanelFS;
    /**
     * Wraps sgTableTopSurfaceFS, with an InsertMouseHandler bound to that surface.
     */
    private OverlayPanel sgTableTopOverlayPanelFS;

    /**
     * Starts false and is changed only through setSGDoubleSided; every study guide lookup uses it
     * to pick the tabletop page pair or the single surface.
     */
    private boolean isSGDoubleSided;    //- Is Study guide double sided

    /**
     * Only a ZOOM tool is forwarded to these two pattern view surfaces; the pattern view lookups
     * in this class go through editor.getPatternViewPanel() instead.
     */
    private PatternViewSurface leftPVSurface;
    private PatternViewSurface rightPVSurface;

    /**
     * Creates the pattern view surfaces first, then the editor-window set, then the full screen
     * set; nothing is shown or attached to a window here.
     */
    public SurfaceManager(Editor editor) {
        this.editor = editor;

        setLeftPVSurface(new PatternViewSurface(editor));
        setRightPVSurface(new PatternViewSurface(editor));

        initEditor();
        initFS();
    }

    //- full screen panels
    private void initFS() {
        // Takes the tabletop page from the active user at this moment, so a later user change does
        // not reach this surface.
        bookTableTopSurfaceFS = new TableTopSurface(editor, UserManager.getActiveUser().getTabletopPage());
        // Each surface gets its own EditorInteractionListener built for that surface, so events
        // are handled against the surface that received them.
        bookTableTopSurfaceFS.addMouseHandler(new EditorInteractionListener(bookTableTopSurfaceFS, editor));

        // The placeholder page gives the study-guide tabletop a Page of its own, separate from the
        // user's tabletop page.
        sgTableTopSurfaceFS = new TableTopSurface(editor, new Page("fakeSGTableTopPageFS"));
        sgTableTopSurfaceFS.addMouseHandler(new EditorInteractionListener(sgTableTopSurfaceFS, editor));
        sgTableTopSurfaceFS.setRestricted(true);

        studyGuideSurfaceFS = new StudyGuideSurface(editor);
        studyGuideSurfaceFS.addMouseHandler(new EditorInteractionListener(studyGuideSurfaceFS, editor));

        //- Set overlay panels for full screen tabletop surface
        tabletopOverlayPanelFS = new OverlayPanel(bookTableTopSurfaceFS);
        // The InsertMouseHandler is bound to the same surface that the overlay wraps, so inserts
        // from the glass pane land on that surface.
        tabletopOverlayPanelFS.setGlassPaneEventHandler(new InsertMouseHandler(editor, bookTableTopSurfaceFS));

        //- Set overlay panels for full screen study guide surface
        sgOverlayPanelFS = new OverlayPanel(studyGuideSurfaceFS);
        sgOverlayPanelFS.setGlassPaneEventHandler(new InsertMouseHandler(editor, studyGuideSurfaceFS));

        sgTableTopOverlayPanelFS = new OverlayPanel(sgTableTopSurfaceFS);
        sgTableTopOverlayPanelFS.setGlassPaneEventHandler(new InsertMouseHandler(editor, sgTableTopSurfaceFS));
    }

    //- editor view panels
    private void initEditor() {
        // Same source page as the full screen book tabletop: whatever the active user returns when
        // the constructor runs.
        bookTableTopSurface = new TableTopSurface(editor, UserManager.getActiveUser().getTabletopPage());
        bookTableTopSurface.addMouseHandler(new EditorInteractionListener(bookTableTopSurface, editor));

        // Setting sg table top surface as restricted.
        sgTableTopSurface = new TableTopSurface(editor, new Page("fakeSGTableTopPage"));
        // Restricted is set before the mouse handler is added here; in initFS the handler is added
        // first.
        sgTableTopSurface.setRestricted(true);
        sgTableTopSurface.addMouseHandler(new EditorInteractionListener(sgTableTopSurface, editor));

        studyGuideSurface = new StudyGuideSurface(editor);
        studyGuideSurface.addMouseHandler(new EditorInteractionListener(studyGuideSurface, editor));

        // Set overlay panels for tabletop
        tabletopOverlayPanel = new OverlayPanel(bookTableTopSurface);
        // Kept in a local so that the same handler instance is the one installed on the glass
        // pane.
        InsertMouseHandler tbHandler = new InsertMouseHandler(editor, bookTableTopSurface);
        tabletopOverlayPanel.setGlassPaneEventHandler(tbHandler);

        // Set overlay panels for study guide surface
        sgOverlayPanel = new OverlayPanel(studyGuideSurface);
        InsertMouseHandler sgHandler = new InsertMouseHandler(editor, studyGuideSurface);
        sgOverlayPanel.setGlassPaneEventHandler(sgHandler);

        sgTableTopOverlayPanel = new OverlayPanel(sgTableTopSurface);
        // Reuses the local variable but builds a new handler for sgTableTopSurface, so the study
        // guide overlay keeps its own handler.
        sgHandler = new InsertMouseHandler(editor, sgTableTopSurface);
        sgTableTopOverlayPanel.setGlassPaneEventHandler(sgHandler);
    }

    public TableTopSurface getBookTableTopSurface() {
        return bookTableTopSurface;
    }

    public StudyGuideSurface getStudyGuideSurface() {
        return studyGuideSurface;
    }

    /**
     * Book pages are reached through the book tabletop, so these getters always return the pages
     * that tabletop currently holds.
     */
    public BookletPageSurface getWestBookPageSurface() {
        return bookTableTopSurface.getWestBookPageSurface();
    }

    public BookletPageSurface getEastBookPageSurface() {
        return bookTableTopSurface.getEastBookPageSurface();
    }

    public BookletPageSurface getWestBookPageSurfaceFS() {
        return bookTableTopSurfaceFS.getWestBookPageSurface();
    }

    public BookletPageSurface getEastSGPageSurface() {
        return sgTableTopSurface.getEastBookPageSurface();
    }

    public BookletPageSurface getWestSGPageSurface() {
        return sgTableTopSurface.getWestBookPageSurface();
    }

    public BookletPageSurface getEastBookPageSurfaceFS() {
        return bookTableTopSurfaceFS.getEastBookPageSurface();
    }

    /**
     * Pushes the tool to all fourteen surfaces (seven per set: two tabletops, their four page
     * surfaces and the study guide surface), toggles all six glass panes and syncs the three zoom
     * toggle buttons. For example, ZOOM enables every glass pane, also reaches both pattern view
     * surfaces and selects all three zoom buttons; null disables the glass panes and deselects the
     * buttons.
     */
    public void setActiveTool(SurfaceTool activeTool) {
        // SurfaceTool does not override equals, so this compares identity. Picking the current
        // tool again, or null while none is active, returns before any surface or button is
        // touched.
        if (activeTool == null ? this.activeTool == null : activeTool.equals(this.activeTool))
            return;

        this.activeTool = activeTool;

        // The field is set before the surfaces are updated, so a surface that asks getActiveTool
        // during this call already sees the new tool.
        bookTableTopSurface.setActiveTool(activeTool);
        getWestBookPageSurface().setActiveTool(activeTool);
        getEastBookPageSurface().setActiveTool(activeTool);
        getStudyGuideSurface().setActiveTool(activeTool);
        sgTableTopSurface.setActiveTool(activeTool);
        sgTableTopSurface.getWestBookPageSurface().setActiveTool(activeTool);
        sgTableTopSurface.getEastBookPageSurface().setActiveTool(activeTool);

        bookTableTopSurfaceFS.setActiveTool(activeTool);
        getWestBookPageSurfaceFS().setActiveTool(activeTool);
        getEastBookPageSurfaceFS().setActiveTool(activeTool);
        getStudyGuideSurfaceFS().setActiveTool(activeTool);
        sgTableTopSurfaceFS.setActiveTool(activeTool);
        sgTableTopSurfaceFS.getWestBookPageSurface().setActiveTool(activeTool);
        sgTableTopSurfaceFS.getEastBookPageSurface().setActiveTool(activeTool);

        // Glass panes sit over the surfaces and catch mouse input for the InsertMouseHandlers;
        // they are on only while a tool is active.
        tabletopOverlayPanel.setGlassPaneEnabled(activeTool != null);
        sgOverlayPanel.setGlassPaneEnabled(activeTool != null);
        sgTableTopOverlayPanel.setGlassPaneEnabled(activeTool != null);

        tabletopOverlayPanelFS.setGlassPaneEnabled(activeTool != null);
        sgOverlayPanelFS.setGlassPaneEnabled(activeTool != null);
        sgTableTopOverlayPanelFS.setGlassPaneEnabled(activeTool != null);

        // Reference comparison against the shared constant; ZOOM_PLUS and ZOOM_MINUS are different
        // objects and do not enter here.
        if (activeTool == SurfaceTool.ZOOM) {
            leftPVSurface.setActiveTool(activeTool);
            rightPVSurface.setActiveTool(activeTool);
        }

        // The editor must already have its book toolbar, study guide panel and full screen window;
        // all three buttons are updated whichever view is showing.
        editor.getBookNavigationToolBar().getZoomButton().setSelected(activeTool == SurfaceTool.ZOOM);
        editor.getStudyGuidePanel().getNavigationToolBar().getZoomButton().setSelected(activeTool == SurfaceTool.ZOOM);
        editor.getFullScreenWindow().getToolbar().getZoomButton().setSelected(activeTool == SurfaceTool.ZOOM);
    }

    /**
     * Returns the active surface tool.
     *
     * @return the active SurfaceTool.
     */
    public SurfaceTool getActiveTool() {
        return activeTool;
    }

    /**
     * Returns whether or not a tool is active on the surface
     *
     * @return boolean indicating whether or not a tool is active
     */
    public boolean toolInAction() {
        return activeTool != null;
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /**
     * Only the editor window's two book pages, study guide surface and study-guide tabletop pages
     * receive the flag; the tabletops and the full screen set are not touched.
     */
    public void setInteractionEnabled(boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;

        getWestBookPageSurface().setInteractionEnabled(interactionEnabled);
        getEastBookPageSurface().setInteractionEnabled(interactionEnabled);
        getStudyGuideSurface().setInteractionEnabled(interactionEnabled);
        getSgTableTopSurface().getWestBookPageSurface().setInteractionEnabled(interactionEnabled);
        getSgTableTopSurface().getEastBookPageSurface().setInteractionEnabled(interactionEnabled);
    }

    //############################################ Helper methods ############################################//
    public PageItemComponent getRenderedComponent(PageItem pageItem) {
        // Find the parent surface of the page item component
        if (editor.isFullScreen()) {
            // Full screen is tested first, so a full screen editor never looks at the
            // editor-window surfaces or the pattern view.
            return getRenderedComponentFS(pageItem);
        } else {
            return getRenderedComponentEditor(pageItem);
        }
    }

    //- Handles only fullscreen.
    public PageItemComponent getRenderedComponentFS(PageItem pageItem) {
        // Returns null when no searched surface holds a component for the item. The item must be
        // non-null, because its booklet is read at once.
        PageItemComponent component = null;

        // An item with no booklet sits on a tabletop: the book tabletop is searched before the
        // study-guide tabletop.
        if (pageItem.getBooklet() == null) {
            component = bookTableTopSurfaceFS.getPageItemComponent(pageItem);
            if (component == null) {
                component = sgTableTopSurfaceFS.getPageItemComponent(pageItem);
            }
        } else if (pageItem.getBooklet().isBook()) {
            // West is tried before east; the first page surface that knows the item wins.
            component = getWestBookPageSurfaceFS().getPageItemComponent(pageItem);
            if (component == null) {
                component = getEastBookPageSurfaceFS().getPageItemComponent(pageItem);
            }
        } else if (pageItem.getBooklet().isStudyGuide()) {
            // A double-sided guide is shown as a west/east pair on the study-guide tabletop, so
            // those pages are searched instead of the single study guide surface.
            if (isSGDoubleSided) {
                component = sgTableTopSurfaceFS.getWestBookPageSurface().getPageItemComponent(pageItem);
                if (component == null) {
                    component = sgTableTopSurfaceFS.getEastBookPageSurface().getPageItemComponent(pageItem);
                }
            } else {
                component = studyGuideSurfaceFS.getPageItemComponent(pageItem);
            }
        }
        return component;
    }

    //- handle pattern view and editor.
    public PageItemComponent getRenderedComponentEditor(PageItem pageItem) {
        // In layout view the result comes from the book or study guide surfaces; in pattern view a
        // study guide item still comes from the study guide surfaces and anything else from the
        // pattern view panel.
        PageItemComponent component = null;
        if (editor.isLayoutView()) {
            // A null item, or one with no booklet, falls to the tabletop branch below, which
            // passes it to the tabletop lookups.
            if (pageItem != null && pageItem.getBooklet() != null) {
                if (pageItem.getBooklet().isBook()) {
                    component = getWestBookPageSurface().getPageItemComponent(pageItem);
                    if (component == null) {
                        component = getEastBookPageSurface().getPageItemComponent(pageItem);
                    }
                } else if (pageItem.getBooklet().isStudyGuide()) {
                    if (isSGDoubleSided) {
                        component = sgTableTopSurface.getWestBookPageSurface().getPageItemComponent(pageItem);
                        if (component == null) {
                            component = sgTableTopSurface.getEastBookPageSurface().getPageItemComponent(pageItem);
                        }
                    } else {
                        component = studyGuideSurface.getPageItemComponent(pageItem);
                    }
                }
            } else {    //- Handle page item which is not added in booklet.(Yet)
                // Book tabletop first, then the study-guide tabletop, as in the full screen
                // lookup.
                component = getBookTableTopSurface().getPageItemComponent(pageItem);
                if (component == null) {
                    component = getSgTableTopSurface().getPageItemComponent(pageItem);
                }
            }
        } else {
            // Outside layout view the item must be non-null, since its booklet is read here
            // directly.
            if (pageItem.getBooklet() != null && pageItem.getBooklet().isStudyGuide()) {
                if (isSGDoubleSided) {
                    component = sgTableTopSurface.getWestBookPageSurface().getPageItemComponent(pageItem);
                    if (component == null) {
                        component = sgTableTopSurface.getEastBookPageSurface().getPageItemComponent(pageItem);
                    }
                } else {
                    component = studyGuideSurface.getPageItemComponent(pageItem);
                }
            } else {
                // A book item, or one with no booklet, is looked up in the pattern view panel.
                component = editor.getPatternViewPanel().getPageItemComponent(pageItem);
            }
        }
        return component;
    }

    public OverlayPanel getTabletopOverlayPanel() {
        return tabletopOverlayPanel;
    }

    public OverlayPanel getSGTabletopOverlayPanel() {
        return sgTableTopOverlayPanel;
    }

    public OverlayPanel getSGTabletopOverlayPanelFS() {
        return sgTableTopOverlayPanelFS;
    }

    //- study guide overlay panel.
    public OverlayPanel getSgOverlayPanel() {
        return sgOverlayPanel;
    }

    /**
     * Each of the three editor-window overlays tests the point on its own, so every one whose
     * glass pane contains it receives the drag, delivered as mouseMoved.
     */
    public void relayMouseDraggedEvent(MouseEvent e) {
        callMouseMoved(sgOverlayPanel, e);
        callMouseMoved(sgTableTopOverlayPanel, e);
        callMouseMoved(tabletopOverlayPanel, e);
    }

    /**
     * The event source must be a Component, because of the cast, and the panel must have a glass
     * pane event handler set.
     */
    static private void callMouseMoved(OverlayPanel panel, MouseEvent e) {
        // Get the location of the point relative to the glass pane panel
        Point compPoint = e.getPoint();
        Component comp = (Component) e.getSource();
        JPanel glassPanel = panel.getGlassPanel();
        // Converts from the source component's coordinates to the glass pane's. For example, if
        // the source's origin lies at (100, 50) inside the glass pane, a point at (10, 20) becomes
        // (110, 70).
        Point sgPoint = SwingUtilities.convertPoint(comp, compPoint, glassPanel);

        // Is the point over us? If so, process the event
        if (glassPanel.contains(sgPoint)) {
            // A converted event carries glass pane coordinates and the glass pane as source, which
            // the handler needs to place an insert correctly.
            MouseEvent sgEvent = SwingUtilities.convertMouseEvent(comp, e, glassPanel);

            panel.getGlassPaneEventHandler().mouseMoved(sgEvent);
        }
    }

    /**
     * Sets whether the wait cursor is needed on the surfaces of the current view
     * (full screen or editor).
     *
     * @param waitCursor - true to need the wait cursor
     */
    public void setNeedWaitCursor(boolean waitCursor) {
        // Only the seven surfaces of the set now showing are changed; the hidden set keeps its
        // earlier cursor state.
        if (editor.isFullScreen()) {
            getEastBookPageSurfaceFS().setNeedWaitCursor(waitCursor);
            getWestBookPageSurfaceFS().setNeedWaitCursor(waitCursor);
            getStudyGuideSurfaceFS().setNeedWaitCursor(waitCursor);
            getBookTableTopSurfaceFS().setNeedWaitCursor(waitCursor);
            getSgTableTopSurfaceFS().setNeedWaitCursor(waitCursor);
            getSgTableTopSurfaceFS().getWestBookPageSurface().setNeedWaitCursor(waitCursor);
            getSgTableTopSurfaceFS().getEastBookPageSurface().setNeedWaitCursor(waitCursor);
        } else {
            getEastBookPageSurface().setNeedWaitCursor(waitCursor);
            getWestBookPageSurface().setNeedWaitCursor(waitCursor);
            getStudyGuideSurface().setNeedWaitCursor(waitCursor);
            getBookTableTopSurface().setNeedWaitCursor(waitCursor);
            getSgTableTopSurface().setNeedWaitCursor(waitCursor);
            getSgTableTopSurface().getWestBookPageSurface().setNeedWaitCursor(waitCursor);
            getSgTableTopSurface().getEastBookPageSurface().setNeedWaitCursor(waitCursor);
        }
    }

    /**
     * In the editor window the book tabletop, its pages, the study guide surface and the
     * study-guide pages are set. The study-guide tabletop itself is not set.
     */
    public void setShowBoundaries(boolean showBoundaries) {
        bookTableTopSurface.setShowBoundaries(showBoundaries);
        bookTableTopSurface.getEastBookPageSurface().setShowBoundaries(showBoundaries);
        bookTableTopSurface.getWestBookPageSurface().setShowBoundaries(showBoundaries);
        studyGuideSurface.setShowBoundaries(showBoundaries);
        getEastSGPageSurface().setShowBoundaries(showBoundaries);
        getWestSGPageSurface().setShowBoundaries(showBoundaries);

        // In full screen only the page surfaces and the study guide surface receive the flag;
        // neither full screen tabletop is set.
        getEastBookPageSurfaceFS().setShowBoundaries(showBoundaries);
        getWestBookPageSurfaceFS().setShowBoundaries(showBoundaries);
        getStudyGuideSurfaceFS().setShowBoundaries(showBoundaries);
        getSgTableTopSurfaceFS().getWestBookPageSurface().setShowBoundaries(showBoundaries);
        getSgTableTopSurfaceFS().getEastBookPageSurface().setShowBoundaries(showBoundaries);
    }

    /**
     * Returns the surface currently showing the page, or null when the page is null or no shown
     * surface holds it. Pages are matched with equals against each surface's current page, so a
     * page that is not open yields null.
     */
    public Surface getSurfaceForPage(Page page) {
        Surface result = null;

        if (null != page) {
            // Full screen wins over layout view; getSurfaceForPageFS returns null outside layout
            // view.
            if (editor.isFullScreen()) {
                result = getSurfaceForPageFS(page);
            } else if (editor.isLayoutView()) {
                // A page with no booklet is taken to be the tabletop page and maps to the book
                // tabletop without comparing pages.
                if (page.getBooklet() == null) {
                    result = bookTableTopSurface;
                } else if (page.isBookPage()) {
                    if (page.equals(getWestBookPageSurface().getPage())) {
                        result = getWestBookPageSurface();
                    } else if (page.equals(getEastBookPageSurface().getPage())) {
                        result = getEastBookPageSurface();
                    }
                } else if (page.isStudyGuidePage()) {
                    // Example: with a double-sided guide and the page open on the east side, the
                    // west comparison fails and the east page surface is returned.
                    if (isSGDoubleSided) {
                        if (page.equals(sgTableTopSurface.getWestBookPageSurface().getPage())) {
                            result = sgTableTopSurface.getWestBookPageSurface();
                        } else if (page.equals(sgTableTopSurface.getEastBookPageSurface().getPage())) {
                            result = sgTableTopSurface.getEastBookPageSurface();
                        }
                    } else {
                        if (page.equals(studyGuideSurface.getPage())) {
                            result = studyGuideSurface;
                        }
                    }
                }
            } else {
                // Pattern view matches against the panel's left and right surfaces, not the
                // leftPVSurface and rightPVSurface fields of this class.
                if (page.equals(editor.getPatternViewPanel().getLeftSurface().getPage())) {
                    result = editor.getPatternViewPanel().getLeftSurface();
                } else if (page.equals(editor.getPatternViewPanel().getRightSurface().getPage())) {
                    result = editor.getPatternViewPanel().getRightSurface();
                }
            }
        }
        return result;
    }

    //- full screen only
    public Surface getSurfaceForPageFS(Page page) {
        // Handles only layout view; in any other mode it returns null, even for a non-null page.
        Surface result = null;

        if (null != page) {
            // This branch tests the booklet's type, where the editor-window version asks the page
            // itself.
            if (editor.isLayoutView()) {
                if (page.getBooklet() == null) {
                    result = bookTableTopSurfaceFS;
                } else if (page.getBooklet().isBook()) {
                    if (page.equals(bookTableTopSurfaceFS.getWestBookPageSurface().getPage())) {
                        result = bookTableTopSurfaceFS.getWestBookPageSurface();
                    } else if (page.equals(bookTableTopSurfaceFS.getEastBookPageSurface().getPage())) {
                        result = bookTableTopSurfaceFS.getEastBookPageSurface();
                    }
                } else if (page.getBooklet().isStudyGuide()) {
                    if (isSGDoubleSided) {
                        // Unlike the editor-window version, the study-guide tabletop's own page is
                        // checked here before its west and east pages.
                        if (page.equals(sgTableTopSurfaceFS.getPage())) {
                            result = sgTableTopSurfaceFS;
                        } else if (page.equals(sgTableTopSurfaceFS.getWestBookPageSurface().getPage())) {
                            result = sgTableTopSurfaceFS.getWestBookPageSurface();
                        } else if (page.equals(sgTableTopSurfaceFS.getEastBookPageSurface().getPage())) {
                            result = sgTableTopSurfaceFS.getEastBookPageSurface();
                        }
                    } else {
                        if (page.equals(studyGuideSurfaceFS.getPage())) {
                            result = studyGuideSurfaceFS;
                        }
                    }
                }
            }
        }
        return result;
    }

    public TableTopSurface getSgTableTopSurface() {
        return sgTableTopSurface;
    }

    public TableTopSurface getBookTableTopSurfaceFS() {
        return bookTableTopSurfaceFS;
    }

    /**
     * Swapping this surface leaves the overlay panel, its insert handler and the mouse listener
     * from initFS attached to the surface they were built with.
     */
    public void setBookTableTopSurfaceFS(TableTopSurface bookTableTopSurfaceFS) {
        this.bookTableTopSurfaceFS = bookTableTopSurfaceFS;
    }

    public StudyGuideSurface getStudyGuideSurfaceFS() {
        return studyGuideSurfaceFS;
    }

    /**
     * Same rule as the tabletop setter: the overlay built in initFS keeps wrapping the surface it
     * was given.
     */
    public void setStudyGuideSurfaceFS(StudyGuideSurface studyGuideSurfaceFS) {
        this.studyGuideSurfaceFS = studyGuideSurfaceFS;
    }

    public TableTopSurface getSgTableTopSurfaceFS() {
        return sgTableTopSurfaceFS;
    }

    public OverlayPanel getTabletopOverlayPanelFS() {
        return tabletopOverlayPanelFS;
    }

    public OverlayPanel getSgOverlayPanelFS() {
        return sgOverlayPanelFS;
    }

    public boolean isSGDoubleSided() {
        return isSGDoubleSided;
    }

    /**
     * Changes only the flag; surfaces are not rebuilt. Later lookups in both views pick the
     * tabletop page pair when true and the single surface when false.
     */
    public void setSGDoubleSided(boolean isSGDoubleSided) {
        this.isSGDoubleSided = isSGDoubleSided;
    }

    public PatternViewSurface getLeftPVSurface() {
        return leftPVSurface;
    }

    /**
     * Called from the constructor; a surface set later will not have received any earlier ZOOM
     * tool.
     */
    public void setLeftPVSurface(PatternViewSurface leftPVSurface) {
        this.leftPVSurface = leftPVSurface;
    }

    public PatternViewSurface getRightPVSurface() {
        return rightPVSurface;
    }

    public void setRightPVSurface(PatternViewSurface rightPVSurface) {
        this.rightPVSurface = rightPVSurface;
    }

    /**
     * Matches by reference against the west and east pages of all four tabletops and returns the
     * other page of the same pair. For example, the east page of the full screen study-guide
     * tabletop yields its west page.
     */
    public BookletPageSurface getOpposingSurface(BookletPageSurface bookPageSurface) {
        if (bookTableTopSurface.getWestBookPageSurface() == bookPageSurface) {
            return bookTableTopSurface.getEastBookPageSurface();
        } else if (bookTableTopSurface.getEastBookPageSurface() == bookPageSurface) {
            return bookTableTopSurface.getWestBookPageSurface();
        } else if (sgTableTopSurface.getWestBookPageSurface() == bookPageSurface) {
            return sgTableTopSurface.getEastBookPageSurface();
        } else if (sgTableTopSurface.getEastBookPageSurface() == bookPageSurface) {
            return sgTableTopSurface.getWestBookPageSurface();
        } else if (bookTableTopSurfaceFS.getWestBookPageSurface() == bookPageSurface) {
            return bookTableTopSurfaceFS.getEastBookPageSurface();
        } else if (bookTableTopSurfaceFS.getEastBookPageSurface() == bookPageSurface) {
            return bookTableTopSurfaceFS.getWestBookPageSurface();
        } else if (sgTableTopSurfaceFS.getWestBookPageSurface() == bookPageSurface) {
            return sgTableTopSurfaceFS.getEastBookPageSurface();
        } else if (sgTableTopSurfaceFS.getEastBookPageSurface() == bookPageSurface) {
            return sgTableTopSurfaceFS.getWestBookPageSurface();
        }

        // Reached for any surface that is not a tabletop page, including the single study guide
        // surface and null.
        return null;
    }
}
