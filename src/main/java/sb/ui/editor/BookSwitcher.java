/*
 * Moves the editor from its active selnovik to another one. switchBook runs a fixed sequence: save
 * the outgoing book's view state into the editor's book-state map, switch to layout view, and
 * clear the old surfaces and listeners. It then makes the new book active, restores its saved
 * state (or defaults when none is stored), loads content and study guide into the tabletop
 * surfaces, applies zoom and pages, and refreshes menus, toolbars and status bar. prevSelnovik and
 * newSelnovik carry the two books between these steps, so the listener and navigation helpers
 * depend on switchBook having set them first.
 */
package sb.ui.editor;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.Selnovik;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.zoom.ZoomOption;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.util.Font;
import sb.util.FontConverter;

/**
 * Handles all behaviors when switching to or opening a new book or selnovik
 * 
 */
public class BookSwitcher {

    private final Editor editor;
    /**
     * The book that was active before the latest switch, or null on the first open;
     * removeBookListeners detaches from it.
     */
    private Selnovik prevSelnovik;
    /**
     * Set by switchBook; addBookListeners, prepTabletop and setupBookNavBar read this field rather
     * than the editor's active book.
     */
    private Selnovik newSelnovik;

    public BookSwitcher(Editor editor) {
        this.editor = editor;

    }

    void switchBook(final Selnovik selnovik) {
        assert (selnovik != null);
        // This is captured before setActiveBook replaces it, because saveBookState and
        // removeBookListeners both work on the old book.
        prevSelnovik = editor.getActiveBook();

        editor.setActiveTool(null);

        // save state of previous book to map
        saveBookState(prevSelnovik);

        // This is assigned before any helper runs, since the helpers read the field.
        newSelnovik = selnovik;
        switchToLayoutView();

        // clear surfaces and listeners of the old book
        clearBookSurfaces();
        editor.setActiveTextbox(null);

        // clearBookSurfaces must run before this call, because it tests editor.getActiveBook() to
        // decide whether an old book needs clearing.
        editor.setActiveBook(newSelnovik);
        // Undo settings are configured only after the new book is active.
        editor.getEditorStateManager().configureUndoSettings();

        // now retrieve state of new selnovik into tableTopSurface
        restoreBookState(newSelnovik);

        // The tabletop receives the new booklets before renderBook applies zoom and page turns to
        // them.
        prepTabletop(newSelnovik);

        renderBook(newSelnovik);
        refreshControls();
        editor.getTextEditsManager().clearContent();
        prepPaste();

        // setVisible false when findreplace dialog visible
        if (editor.getEditorDialogManager().getFindReplaceDialog().isVisible()) {
            editor.getEditorDialogManager().getFindReplaceDialog().setVisible(false);
        }
        showBookNavigation();

    }

    /*
     * Saves current state of zoom, margins, pp drawer, sg visible and double
     * sided
     */
    void saveBookState(Selnovik selnovik) {
        if (selnovik == null) {
            return;
        }

        // The lookup uses the active book rather than the parameter; switchBook passes the active
        // book, so they match. A BookState must already be stored for it, or the calls below fail.
        BookState bookState = (BookState) editor.getBookStateMap().get(this.editor.getActiveBook());
        bookState.setLayoutZoomPct(editor.getTabletopZoomCommand().getPct());
        // Save the center point of the visible tabletop area
        Rectangle visRect = editor.getSurfaceManager().getBookTableTopSurface().getVisibleRect();
        // For example, a visible rect at x=100, y=50, 400 wide and 300 high gives a center of
        // (300, 200), which renderBook later uses to reposition the view.
        Point viewCenter = new Point((int) visRect.getCenterX(), (int) visRect.getCenterY());
        bookState.setTableTopPoint(viewCenter);
        // Study guide zoom is saved only when a study guide exists, because BookState creates its
        // study guide state only in that case.
        if (editor.getActiveBook().getStudyGuide() != null) {
            bookState.setSgZoomPct(editor.getStudyGuidePanel().getZoomCommand().getPct());
        }

        int ind = editor.getEditorTabPane().getSelectedIndex();
        bookState.setTabPaneIndex(ind);
        // This records whether the split pane is expanded for the tab that is currently selected.
        bookState.setTabPaneOpen(editor.getSplitPane().isExpanded(ind));
        bookState.setTabPaneWidth(editor.getSplitPane().getDividerLocation());
        bookState.setMarginsVisible(this.editor.getEditorMenuBar().getMarginsMenuItem().isSelected());

        // save view mode and sg visible settings
        bookState.setBookViewMode(editor.getViewModeToolbar().getViewMode());
        bookState.setOEViewMode(editor.getEditorTabPane().getViewModeToolbar().getViewMode());
        bookState.setStudyGuideVisible(editor.getEditorMenuBar().getToggleStudyguide().isSelected());

        if (this.editor.getActiveBook() != null) {
            bookState.setStudyGuideDoubleSided(this.editor.getSurfaceManager().isSGDoubleSided());
        }

    }

    /**
     * When no state is stored, defaults apply: the pane is collapsed, both toolbars are set to
     * Book mode, and the study guide is single-sided and hidden.
     */
    private void restoreBookState(Selnovik selnovik) {
        editor.getViewModeToolbar().setVisible(true);
        BookState bookState = (BookState) editor.getBookStateMap().get(selnovik);
        if (bookState == null) {
            editor.getSplitPane().setExpanded(false);

            editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Book);
            editor.getEditorTabPane().getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Book);

            if (selnovik.getStudyGuide() != null) {
                // This is called only when the book has a study guide.
                editor.getStudyGuidePanel().setDoubleSided(false);
            }
            editor.getEditorStateManager().setStudyGuideVisible(false);
            editor.getEditorMenuBar().getToggleStudyguide().setSelected(false);

        } else {
            editor.getEditorTabPane().setSelectedIndex(bookState.getTabPaneIndex());
            editor.getSplitPane().setExpanded(bookState.isTabPaneOpen());
            editor.getSplitPane().setDividerLocation(bookState.getTabPaneWidth());
            editor.getStudyGuidePanel().setDoubleSided(selnovik.getStudyGuide() != null && bookState.isStudyGuideDoubleSided());

            // The study guide panel is shown only if a study guide exists and the saved book view
            // mode is not Book. For example, a saved Book mode with the toggle on leaves the menu
            // toggle selected but the panel hidden.
            final boolean sgVisible = selnovik.getStudyGuide() != null && !bookState.getBookViewMode().equals(ViewModeToolbar.ViewMode.Book);
            editor.getEditorStateManager().setStudyGuideVisible(sgVisible && bookState.isStudyGuideVisible());
            editor.getEditorMenuBar().getToggleStudyguide().setSelected(bookState.isStudyGuideVisible());

            // restore view mode and sg visible settings
            editor.getViewModeToolbar().setViewMode(bookState.getBookViewMode());
            editor.getEditorTabPane().getViewModeToolbar().setViewMode(bookState.getOEViewMode());
        }
    }

    private void switchToLayoutView() {
        // The pattern view panel is reset along with the switch to layout view.
        editor.getViewSwitcher().switchToLayoutView();
        editor.getPatternViewPanel().reset();
    }

    private void clearBookSurfaces() {
        // With no active book, which is the first open, there is nothing to clear, and
        // removeBookListeners is not reached with a null prevSelnovik.
        if (editor.getActiveBook() == null) {
            return;
        }
        // Selection events are turned off while everything is deselected and turned back on right
        // after, so listeners are not told about this deselect.
        editor.getSelectionModel().setDisableEvents(true);
        editor.getSelectionModel().deselectAll();
        editor.getSelectionModel().setDisableEvents(false);

        removeBookListeners();
        final TableTopSurface tableTopSurface = editor.getSurfaceManager().getBookTableTopSurface();
        tableTopSurface.removeStatusMouseMotionListener(editor.getStatusBar());
        tableTopSurface.getWestBookPageSurface().clear();
        tableTopSurface.getEastBookPageSurface().clear();
    }

    /**
     * Workhorse function to load selnovik into layout tabletop: restores
     * zoom, study guide page and margins visibility.
     * 
     * @param selnovik
     *            the selnovik to render
     */
    void renderBook(final Selnovik selnovik) {
        editor.setRulersToMetric(selnovik.getContent().isMetric());
        final BookState bookState = (BookState) editor.getBookStateMap().get(selnovik);
        // A tabletop zoom of -1 counts as no saved zoom, the same as a book with no stored state.
        if (bookState == null || bookState.getTableTopZoomPct() == -1) {
            // new book, set zoom to book zoom option
            editor.getTabletopZoomCommand().executeBookZoom();
            if (selnovik.getStudyGuide() != null) {
                editor.getStudyGuidePanel().getZoomCommand().executeBookZoom();
            }
        } else {
            // restore saved zoom percentage and position of this book
            int bookPct = bookState.getTableTopZoomPct();
            // This restores both the zoom percentage and the view center point saved by
            // saveBookState.
            editor.getTabletopZoomCommand().execute(new ZoomOption(bookPct), bookState.getTableTopPoint());

            if (selnovik.getStudyGuide() != null) {
                int pct = bookState.getSgZoomPct();
                // Study guide zoom is deferred with invokeLater, so it runs after events already
                // queued, including the tabletop zoom.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {

                        // A saved zoom outside 25 to 250 falls back to book zoom. For example, 300
                        // uses book zoom and 150 is executed as is.
                        if (pct < 25 || pct > 250) {
                            editor.getStudyGuidePanel().getZoomCommand().executeBookZoom();
                        } else {
                            editor.getStudyGuidePanel().getZoomCommand().execute(pct);
                        }
                    }
                });
            }
        }

        // A book with no stored state turns the study guide to page 1 and shows margins only when
        // the book is unpublished.
        if (bookState == null) {
            // go to first content page of sg
            editor.getPagesHandler().turn(1, StudyGuideSurface.class);
            // !published == display margins
            editor.getEditorMenuBar().getMarginsMenuItem().setSelected(!selnovik.isPublished());
        } else {
            // sg state may be null, but only turn to sg pg when it isn't!
            if (selnovik.getStudyGuide() != null) {
                // This is guarded because getSgPageIndex reads the study guide state, which exists
                // only when the book has a study guide.
                editor.getPagesHandler().turn(bookState.getSgPageIndex(), StudyGuideSurface.class);
            }

            editor.getEditorMenuBar().getMarginsMenuItem().setSelected(bookState.isMarginsVisible());

            editor.getSurfaceManager().getBookTableTopSurface().requestFocus();
        }

        if (selnovik.getStudyGuide() != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The spiral refresh is also queued, so it runs after the study guide zoom
                    // queued above.
                    editor.getStudyGuidePanel().refreshSpiral();
                }
            });
        }
    }

    /**
     * prevSelnovik must be non-null; clearBookSurfaces only calls this when a book was active.
     */
    private void removeBookListeners() {
        prevSelnovik.removePropertyChangeListener(editor.getEditorTabPane().getKeywordPane());
        prevSelnovik.removePropertyChangeListener(editor.getEditorTabPane().getWeblinkPane());
        prevSelnovik.removePropertyChangeListener(editor);
    }

    private void addBookListeners() {
        // Counterpart of removeBookListeners; refreshControls calls this only for unpublished
        // books.
        newSelnovik.addPropertyChangeListener(editor.getEditorTabPane().getKeywordPane());
        newSelnovik.addPropertyChangeListener(editor.getEditorTabPane().getWeblinkPane());
        newSelnovik.addPropertyChangeListener(editor);
    }

    private void prepTabletop(final Selnovik selnovik) {
        final SurfaceManager surfaceManager = editor.getSurfaceManager();

        final TableTopSurface tableTopSurface = surfaceManager.getBookTableTopSurface();
        // The content booklet comes from newSelnovik, while the motif name comes from the
        // parameter; switchBook passes the same object for both.
        tableTopSurface.setBooklet(newSelnovik.getContent());
        tableTopSurface.reloadMotif(selnovik.getMotifName());

        // The study guide surface is given the study guide booklet even when it is null.
        surfaceManager.getSgTableTopSurface().setBooklet(newSelnovik.getStudyGuide());
    }

    private void prepPaste() {
        final SurfaceManager surfaceManager = editor.getSurfaceManager();

        // Deferred to the event thread, then the paste target is set to the west page if it has
        // one, else the east page, else the tabletop, always at point (0, 0).
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Point p = new Point();
                // check if left page or right page, base paste point on this
                if (surfaceManager.getWestBookPageSurface().getPage() != null) {
                    prepPaste(p, surfaceManager.getWestBookPageSurface());
                } else if (surfaceManager.getEastBookPageSurface().getPage() != null) {
                    prepPaste(p, surfaceManager.getEastBookPageSurface());
                } else {
                    prepPaste(p, surfaceManager.getBookTableTopSurface());
                }
            }
        });

    }

    private void prepPaste(Point pastePoint, Surface surface) {
        surface.setPastePoint(pastePoint);
        editor.getPasteHandler().setPasteSurface(surface);
    }

    private void showBookNavigation() {
        editor.getBookNavigationToolBar().setVisible(true);
        editor.getShellNavigationBar().setVisible(true);
    }

    /**
     * Also callable outside a switch. The title is refreshed even when no book is active;
     * everything after that needs one.
     */
    public void refreshControls() {
        EditorMenuBar editorMenuBar = editor.getEditorMenuBar();
        // title
        editor.refreshTitle();

        Selnovik selnovik = editor.getActiveBook();
        if (selnovik == null) {
            return;
        }

        editorMenuBar.updateBookMotifMenu(selnovik.getContent().getMotif()); // style / motif menu
        editor.getEditorStateManager().configureUIState(); // various menu item checkboxes
        // Published books get neither the status-bar motion listener nor the property listeners.
        if (!selnovik.isPublished()) {
            editor.getSurfaceManager().getBookTableTopSurface().addStatusMouseMotionListener(editor.getStatusBar()); // edit status bar
            addBookListeners(); // keyword, weblink and editor listeners
        }
        editor.showMargins(editorMenuBar.getMarginsMenuItem().isSelected());
        editor.getActionManager().getShowRulerAction().showRulers(editorMenuBar.getRulerMenuItem().isSelected());
        restoreEditorTabPanel();

        // Four pages are subtracted from the content page count; for example, 24 pages display as
        // "20".
        editor.getStatusBar().setNrOfPages(String.valueOf(selnovik.getContent().getPages().size() - 4));
        editor.getShellNavigationBar().bookOpened(selnovik.getBookMetadata());

        // pass book to EditorTabPane
        editor.getEditorTabPane().setBook(selnovik);
        // Surfaces accept interaction only when the book is unpublished and the permissions allow
        // book editing.
        editor.getSurfaceManager().setInteractionEnabled(!selnovik.isPublished() && Permissions.isBookEditingAllowed());

        // Set the book navigation bar state
        setupBookNavBar();
        editorMenuBar.refreshRecentOpenBooks();
        editor.getEditorStateManager().configureSaveAs();

        // file / sb: book motif menu
        editorMenuBar.getMenuBookMotif().setEnabled(!selnovik.isPublished() && DrmManager.isEditable(selnovik));

        /* Show the book's font in the toolbar */
        Font font = selnovik.getFont();
        // When the book has no font, Textbox default attributes are shown instead.
        AttributeSet attrs = font == null ? Textbox.defaultFontAttrs : font.getFontAttributeSet();

        /*
         * NOTE that this is different from showing the textbox default font,
         * you can use getDefaultFontFamily and getDefaultFontSize from Textbox
         * for that
         */
        String fontName = StyleConstants.getFontFamily(attrs);
        int fontSize = StyleConstants.getFontSize(attrs);
        // The Java font size read from the attributes is converted with FontConverter before it is
        // shown in the size combo.
        fontSize = FontConverter.getRealSizeForJavaSize(fontSize);
        editor.getFormattingToolBar().getFontNameCombo().setSelectedItem(fontName);
        editor.getFormattingToolBar().getFontSizeCombo().setSelectedItem(Integer.toString(fontSize));
        // The status bar location resets to the origin, in the unit of the horizontal ruler.
        editor.getEditorStatusBar().setLocation( 0.0f, 0.0f, editor.getHorizontalRuler().isMetric(), 1.0f );
        editor.getEditorStatusBar().getLblDimension().setText( "" );

    }

    private void setupBookNavBar() {
        PageNavigationToolBar bookNavBar = editor.getBookNavigationToolBar();
        // Buttons and goto field both use the west page index from newSelnovik's content state.
        bookNavBar.setButtonStatus(editor.getContentState(newSelnovik).getWestPageIndex());
        bookNavBar.refreshGotoField(editor.getContentState(newSelnovik).getWestPageIndex());

    }

    private void restoreEditorTabPanel() {
        // editorTabPane: keywords & weblinks
        editor.getEditorTabPane().getKeywordPane().showKeywords(); // attach to new docable
        editor.getEditorTabPane().getWeblinkPane().showWeblinks(); // attach to new docable

        // The study guide panel updates its UI state after the keyword and weblink panes are
        // redrawn.
        editor.getStudyGuidePanel().processUIState();

        // split divider - enable tabs
        editor.getSplitPane().setTabsEnabled(true);
    }

    /**
     * Returns the book active before the latest switchBook, or null if none was open then.
     */
    public Selnovik getPrevBook() {
        return prevSelnovik;
    }

}
