/*
 * Sets which editor actions, menu items, toolbars and study guide panes are enabled or visible. It
 * decides this from whether a book is active, the book's DRM levels, the user's permissions, and
 * the book's published and dirty flags. configureUIState is the main entry point: it resets to a
 * baseline (configureNoBookDisplayedUI or configureBookDisplayedDefaultUI) and then overrides
 * parts of it, so the order of those calls matters. The class keeps no state of its own apart from
 * the Editor, and reads and writes everything through the editor's action manager, menu manager
 * and panels. Collapsing the study guide panes is queued with SwingUtilities.invokeLater, while
 * expanding them happens at once.
 */
package sb.ui.editor;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.datatransfer.SBClipboard;
import sb.model.Level;
import sb.model.Selnovik;
import sb.ui.editor.ViewModeToolbar.ViewMode;
import sb.ui.editor.patternview.PatternViewModel;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.surface.SurfaceTool;
import sb.ui.undo.BookUndoManager;
import sb.util.bundle.LocaleBundle;

/**
 * Every public method here recomputes or forces a group of UI flags, and callers may invoke any of
 * them on its own after a related change.
 */
public class
EditorStateManager
{
	/**
	 * Source of every manager, panel and toolbar touched below; set once in the constructor and
	 * never reassigned.
	 */
	private final Editor editor;

	public EditorStateManager(Editor editor) 
	{
		this.editor = editor;
	}

	public void 
	configureUIState()
	{    
        // Stays false unless publishing is permitted, the book is unpublished and editable; proof
        // books also need the active user to be the creator.
        boolean publishEnabled = false;

		ActionsManager am = this.editor.getActionManager();
		EditorMenuManager emm = this.editor.getEditorMenuManager();

        // Set before the null-book check so paste follows the clipboard even with no book; the
        // no-book path does not touch paste again.
        am.getPaste().setEnabled(!SBClipboard.getInstance().isEmpty());

        Selnovik selnovik = this.editor.getActiveBook();

        // With no active book everything is disabled and the method returns early, because the
        // steps below dereference selnovik.
        if (selnovik == null)
		{
            this.configureNoBookDisplayedUI();
            return;
        }

        // The baseline disables save, publish, replace and page insertion and enables print; the
        // lines that follow narrow or re-enable these per book.
        this.configureBookDisplayedDefaultUI();

		// Overrides the baseline's unconditional print enabling with a BOOK_PRINT DRM check.
		am.getPrintActiveBook().setEnabled(DrmManager.bookDrmAllows(selnovik.getBookMetadata(), Level.BOOK_PRINT));
		am.getPrintProfessionalBookPDF().setEnabled(DrmManager.bookDrmAllows(selnovik.getBookMetadata(), Level.BOOK_PRINT));

		boolean editAllowed = DrmManager.isEditable(selnovik.getBookMetadata());

		String creatorUserCode = selnovik.getBookMetadata().getCreatorUserCode();

        DrmManager.hasOwnership(selnovik.getBookMetadata());

		// False when the book has no creator code, so proof books without one can never be
		// published from here.
		boolean isCreator = (creatorUserCode != null && creatorUserCode.equals(UserManager.getActiveUser().getUserCode()));

        // Example: publishing permitted and book unpublished but not editable gives publishEnabled
        // = false; if editable it becomes true.
        if(Permissions.isPublishAllowed() && !selnovik.isPublished())
        {
			publishEnabled = editAllowed;
        }


		// A non-null proofOf marks a proof book; publishing then also requires isCreator, e.g. an
		// editable proof opened by another user leaves publish disabled.
		if (selnovik.getBookMetadata().getProofOf() != null)
		{
			publishEnabled = (publishEnabled && isCreator);
		}

		am.getPublish().setEnabled(publishEnabled);


		// configureSaveAs does not check for a null book, so it relies on the early return above.
		this.configureSaveAs();

		this.configureSaveBook();

		// Published books keep the baseline's disabled replace and page-insertion actions;
		// unpublished read-only books only get the boundaries and ideas views.
		if (! selnovik.isPublished())
		{
            if (editAllowed)
            {

                // Page deletion is offered only in layout view, even for an editable book.
                this.setDeletePageEnabled(this.editor.isLayoutView());
                am.getReplace().setEnabled(true);

                emm.setBoundariesView(true);
                emm.setIdeasView(true);

                emm.setMargins(true);
                am.getInsertPage().setEnabled(true);
                am.getInsertPages().setEnabled(true);

                emm.setBackground(true);

                am.getInsertTextFile().setEnabled(true);
            }
            else
            {
                emm.setBoundariesView(true);
                emm.setIdeasView(true);
            }

        }

        emm.setShowBleedEnabled(true);

		// Toggling needs an existing study guide, while inserting one needs none plus edit rights,
		// so at most one of the two is enabled.
		this.editor.getActionManager().getToggleStudyguideAction().setEnabled(selnovik.getStudyGuide() != null);

        this.editor.getActionManager().getInsertStudyguide().setEnabled((selnovik.getStudyGuide() == null) && editAllowed);

		// The guide counts as enabled only if it exists and the menu toggle is already selected;
		// the result is written back to the toggle, so a book without a guide clears it.
		this.setStudyguideEnabled((selnovik.getStudyGuide() != null) && this.editor.getEditorMenuBar().getToggleStudyguide().isSelected());

        this.configurePatternViewAction(selnovik);

		// The study guide panel is only asked to refresh its own state when the book has a guide.
		if (selnovik.getStudyGuide() != null)
		{
			this.editor.getStudyGuidePanel().processUIState();
		}

		Logger.getLogger(this.getClass()).debug("Editor.setUIState --end");
	}

    /**
     * Does nothing without an active book, leaving the save action as it was; otherwise save needs
     * unpublished, editable and dirty all true.
     */
    public void
    configureSaveBook()
	{
        ActionsManager am = this.editor.getActionManager();

        Selnovik selnovik = this.editor.getActiveBook();

        if (selnovik != null)
        {
			boolean editAllowed = DrmManager.isEditable(selnovik.getBookMetadata());

            am.getSaveBook().setEnabled(! selnovik.isPublished() && editAllowed && selnovik.isDirty());
        }
       
    }

	/**
	 * Chooses between the template and the derivative form of Save As. Prime-version books show it
	 * when template creation is permitted and enable it on ownership; other books show it when
	 * version creation is permitted and enable it only once published with BOOK_EDIT rights.
	 * Requires a non-null active book.
	 */
	public void
	configureSaveAs()
	{
        Selnovik selnovik = this.editor.getActiveBook();
        boolean template = selnovik.isPrimeVersion();
		ActionsManager am = this.editor.getActionManager();

        boolean fullAccess = DrmManager.hasOwnership(selnovik.getBookMetadata());
		boolean editAccess = DrmManager.bookDrmAllows(selnovik.getBookMetadata(),Level.BOOK_EDIT);

        String saveAsId;

        if(template)
        {
            saveAsId = "mit.Editor.File.SaveAs";
            this.editor.getEditorMenuBar().getSaveAs().setVisible(Permissions.isTemplateAllowed());

            am.getSaveAs().setEnabled(fullAccess);
        }
        else
        {
            saveAsId = "mit.Editor.File.DerivativeSaveAs";
            this.editor.getEditorMenuBar().getSaveAs().setVisible(Permissions.isVersionCreationAllowed());
            am.getSaveAs().setEnabled(selnovik.isPublished() && editAccess);
        }

        // The action's label comes from the locale bundle key chosen above, so the menu text
        // changes with the branch.
        am.getSaveAs().putValue(Action.NAME, LocaleBundle.loadText(saveAsId));
        // Draft saving needs a stored book (non-null id) and the active user's code equal to the
        // creator code; a null creator code gives false, since equals is called on the user's
        // code.
        am.getSaveAsDraft().setEnabled(selnovik.getId() != null && UserManager.getActiveUser().getUserCode().equals(selnovik.getBookMetadata().getCreatorUserCode()));
	}

	/**
	 * Sets enabled state of the studyguide on the editor.
	 */
	public void
	setStudyguideEnabled(boolean b)
	{
		// Applies one flag to four places: the full-screen toolbar, the view mode toolbars, the
		// menu toggle selection, and a repaint of the editor.
		this.editor.getFullScreenWindow().getToolbar().setStudyguideEnabled(b);
		this.setViewModeToolbarVisible(b);
		this.setEnableStudyguideSelected(b);
		this.editor.repaint();
	}


	/**
	 * Sets visibility of the studyguide.
	 */
	public void
	setStudyGuideVisible(boolean b)
	{
        // Layout view has two split panes to adjust (table top split and editor tab pane); other
        // views only have the tab pane.
        if (this.editor.isLayoutView())
        {
            this.editor.getStudyGuidePanel().setVisible(b);

            if (b)
            {// visible

                // Restores the look-and-feel divider size, reversing the zero size set when the
                // guide is hidden so the divider is usable again.
                this.editor.getTableTopSplit().setDividerSize(UIManager.getInt("SplitPane.dividerSize"));

                this.editor.getEditorTabPane().setDividerSize(UIManager.getInt("SplitPane.dividerSize"));

                // Set view mode toolbar state (both and zoom)
                ViewModeToolbar editorToolbar = this.editor.getViewModeToolbar();

                // If only the book is shown, switching to Both makes the guide appear, and the
                // panel's book zoom command is then run for the new layout.
                if(editorToolbar.getViewMode().equals(ViewMode.Book))
                {
                    editorToolbar.setViewMode(ViewMode.Both);
                    this.editor.getStudyGuidePanel().getZoomCommand().executeBookZoom();
                }
            }
            else
            {// not visible
                // Hiding is queued on the event thread to run after the current event; divider
                // location and size of 0 collapse the guide side, and the view mode is forced back
                // to Book.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //force studyguide panel to close on layout view
                        EditorStateManager.this.editor.getEditorTabPane().getViewModeToolbar().setViewMode(ViewMode.Book);

                        EditorStateManager.this.editor.getTableTopSplit().setDividerLocation( 0 );
                        EditorStateManager.this.editor.getTableTopSplit().setDividerSize(0);
            
                        EditorStateManager.this.editor.getEditorTabPane().setDividerLocation( 0);
                        EditorStateManager.this.editor.getEditorTabPane().setDividerSize(0);
                    }
                });
            }
        }
        else
        {
            if (b)
            {
                // Outside layout view only the tab pane's divider is restored; the view mode is
                // left unchanged.
                this.editor.getEditorTabPane().setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
            }
            else
            {
                // Same deferred collapse as in layout view, limited to the editor tab pane.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //force studyguide panel to close on other view
                        EditorStateManager.this.editor.getEditorTabPane().getViewModeToolbar().setViewMode(ViewMode.Book);

                        EditorStateManager.this.editor.getEditorTabPane().setDividerSize(0);
                        EditorStateManager.this.editor.getEditorTabPane().setDividerLocation( 0);
                    }
                });
            }

        }
	}

	private void
	setViewModeToolbarVisible(boolean b)
	{
		// Determines if the view mode toolbar should be visible or not.
		for (Component comp  : this.editor.getTableTopPanel().getComponents())
		{
			if (comp instanceof ViewModeToolbar)
			{
				comp.setVisible(b);
			}
		}
		// The tab pane has its own view mode toolbar besides any found in the table top panel, so
		// both are updated.
		this.editor.getEditorTabPane().getViewModeToolbar().setVisible(b);
	}

	/**
	 * Only changes the menu toggle's selected state; callers use it to keep the toggle in step
	 * with the guide's enabled state.
	 */
	public void setEnableStudyguideSelected(boolean b){
		this.editor.getEditorMenuBar().getToggleStudyguide().setSelected(b);
	}

	public void
	configureNoBookDisplayedUI()
	{
		// Used both when the displayed book goes away and when no books are open; every
		// book-dependent action and menu item is switched off.
		ActionsManager actionManager = this.editor.getActionManager();

        actionManager.getSaveBook().setEnabled(false);
        actionManager.getSaveAs().setEnabled(false);
        actionManager.getSaveAsDraft().setEnabled(false);
        actionManager.getPrintActiveBook().setEnabled(false);
        actionManager.getPrintProfessionalBookPDF().setEnabled(false);
        actionManager.getPublish().setEnabled(false);
        actionManager.getOpenMetadataDialog().setEnabled(false);
        actionManager.getFind().setEnabled(false);
        actionManager.getReplace().setEnabled(false);
        actionManager.getInsertPage().setEnabled(false);
        actionManager.getInsertPages().setEnabled(false);
        actionManager.getOpenImageEditor().setEnabled(false);
        actionManager.getUndo().setEnabled(false);
        actionManager.getRedo().setEnabled(false);
        actionManager.getOpenKeywordDialog().setEnabled(false);
        actionManager.getOpenWeblinkDialog().setEnabled(false);
        actionManager.getFirstBookPage().setEnabled(false);
        actionManager.getPrevBookPage().setEnabled(false);
        actionManager.getNextBookPage().setEnabled(false);
        actionManager.getLastBookPage().setEnabled(false);
        actionManager.getPrevStudyGuidePage().setEnabled(false);
        actionManager.getFirstStudyGuidePage().setEnabled(false);
        actionManager.getNextStudyGuidePage().setEnabled(false);
        actionManager.getLastStudyGuidePage().setEnabled(false);
        actionManager.getObjectPropertiesAction().setEnabled(false);
        actionManager.getThingyLayoutAction().setEnabled(false);
        actionManager.getCreateBookKey().setEnabled(false);
        actionManager.getInsertPageNumber().setEnabled(false);
        actionManager.getEmptyTextboxesAction().setEnabled(false);

		this.setInsertObjectsEnabled(true);
		this.editor.getActionManager().getInsertStudyguide().setEnabled(false);
		// The guide's toolbars and toggle are turned off first, then the panes are collapsed; the
		// collapse itself runs later on the event thread.
		this.setStudyguideEnabled(false);
		this.setStudyGuideVisible(false);
		this.editor.getActionManager().getToggleStudyguideAction().setEnabled(false);

		// The zoom tool is dropped if active because the zoom action is disabled just below.
		if (this.editor.getSurfaceManager().getActiveTool() == SurfaceTool.ZOOM)
		{
			this.editor.setActiveTool(null);
		}

		actionManager.getZoomAction().setEnabled(false);
		this.editor.getActionManager().getInsertIdea().setEnabled(false);

		EditorMenuManager emm = this.editor.getEditorMenuManager();

		emm.setClose(false);
		emm.setBookSetup(false);
		emm.setExport(false);
		this.setDeletePageEnabled(false);
		emm.setPageFromTemplate(false);
		emm.setBackground(false);
		emm.setOutlineEditor(false);
		emm.setBoundariesView(false);
		emm.setIdeasView(false);
		emm.setKeywordsTab(false);
		emm.setWeblinksTab(false);
		emm.setMargins(false);
		emm.setHighlightButtonEnabled(false);
		emm.setMoreHighlightColorsEnabled(false);
        emm.setBookMotifEnabled(false);
	}

    /**
     * Baseline for a displayed book, applied by configureUIState before its book-specific checks;
     * called alone it leaves save, save as, publish, replace and page insertion disabled.
     */
    public void
	configureBookDisplayedDefaultUI()
	{
        this.setInsertObjectsEnabled(true);

        ActionsManager actionManager = this.editor.getActionManager();
        actionManager.getSaveBook().setEnabled(false);
        actionManager.getSaveAs().setEnabled(false);
        actionManager.getSaveAsDraft().setEnabled(false);
        actionManager.getPublish().setEnabled(false);
        actionManager.getFind().setEnabled(true);
        actionManager.getReplace().setEnabled(false);
        actionManager.getShowRulerAction().setEnabled(true);
        actionManager.getInsertPage().setEnabled(false);
        actionManager.getInsertPages().setEnabled(false);
        actionManager.getPrintActiveBook().setEnabled(true);
        actionManager.getPrintProfessionalBookPDF().setEnabled(true);
        actionManager.getOpenMetadataDialog().setEnabled(true);
        actionManager.getOpenImageEditor().setEnabled(false);
        actionManager.getOpenKeywordDialog().setEnabled(false);
        actionManager.getOpenWeblinkDialog().setEnabled(false);
        actionManager.getZoomAction().setEnabled(true);
        actionManager.getShowRulerAction().setEnabled(true);
		// Key creation is allowed either by a general permission or when the active user is the
		// book's creator.
		actionManager.getCreateBookKey().setEnabled(
            Permissions.isKeyCreationAllowed() ||
            (this.editor.getActiveBook() != null && this.editor.getActiveBook().getBookMetadata().isCreator(UserManager.getActiveUser())));

        Selnovik selnovik = this.editor.getActiveBook();

        PageNavigationToolBar navBar;

        navBar = this.editor.getBookNavigationToolBar();
        // Both the navigation buttons and the goto field are synced to the west page index of the
        // book's current content state.
        navBar.setButtonStatus(this.editor.getContentState(selnovik).getWestPageIndex());
        navBar.refreshGotoField(this.editor.getContentState(selnovik).getWestPageIndex());

        // The study guide navigation bar and the guide state may each be null (e.g. a book without
        // a guide), and then the bar is left untouched.
        navBar = this.editor.getStudyGuidePanel().getNavigationToolBar();

        if (navBar != null)
        {
			BookletState state = this.editor.getStudyGuideState(selnovik);
			if (state != null)
			{
				navBar.setButtonStatus(state.getWestPageIndex());
				navBar.refreshGotoField(state.getWestPageIndex());
			}
        }

        BookUndoManager undoManager = this.editor.getEditorUndoManager().getManager(this.editor.getActiveBook());

        // Without an undo manager for the book, undo and redo keep their previous state here,
        // whereas configureUndoSettings disables them.
        if (undoManager != null)
		{
			actionManager.getUndo().setEnabled(undoManager.canUndo());
			actionManager.getRedo().setEnabled(undoManager.canRedo());
		}

        EditorMenuManager emm = this.editor.getEditorMenuManager();
        emm.setClose(true);
        this.setDeletePageEnabled(false);
        emm.setBoundariesView(false);
        emm.setMargins(true);
		emm.setBackground(false);

        // Always true here, so book setup is always enabled for a displayed book.
        boolean isSetupAvailable = true;

		emm.setBookSetup(isSetupAvailable);
        emm.setExport(true);
        emm.setOutlineEditor(true);
        emm.setKeywordsTab(true);
        emm.setWeblinksTab(true);
        emm.setBookMotifEnabled(true);
	}

	/**
	 *  Executed whenever there are no open books
	 */
	public void
	configureNoBooksUI()
	{
		// The title, tabs, navigation bar and surface decoration are reset while the active book
		// is still set; it is cleared only as the last step.
		this.editor.refreshTitle();
		this.editor.getSplitPane().setTabsEnabled(false);
		this.editor.getBookNavigationToolBar().setVisible(false);
		this.editor.getEditorStateManager().configureNoBookDisplayedUI();
		this.editor.getSurfaceManager().getBookTableTopSurface().setDecoration(false);

		// Passing null disables pattern view, but only when pattern view is permitted at all.
		this.configurePatternViewAction(null);
		this.editor.getActionManager().getShowRulerAction().showRulers(false);
		this.editor.getActionManager().getShowRulerAction().setEnabled(false);

		this.editor.setActiveBook(null);
	}

    private void
    configurePatternViewAction(Selnovik selnovik)
    {
        // Without the pattern view permission the action is left exactly as it was, not disabled.
        if(!Permissions.isPatternViewAllowed())
        {
            return;
        }

        if(selnovik==null)
        { // no book selected
            this.editor.getActionManager().getPatternViewAction().setEnabled(false);
            return;
        }

        // Example: not in pattern view and no related pattern book gives disabled; in pattern
        // view, or with a related book, the action follows BOOK_READ DRM.
        if(!this.editor.isPatternView() && PatternViewModel.getRelatedBook(selnovik.getBookMetadata())==null)
        { // book without related pattern book
            this.editor.getActionManager().getPatternViewAction().setEnabled(false);
        }
        else
        {// book with related pattern book
			boolean preview = DrmManager.bookDrmAllows(selnovik.getBookMetadata(), Level.BOOK_READ);
            this.editor.getActionManager().getPatternViewAction().setEnabled(preview);
        }
    }

	/**
	* Sets enabled state from Undo/Redo buttons and menus
	*
	*/
	public void
	configureUndoSettings()
	{
		// Unlike the baseline, a missing undo manager disables both buttons.
		BookUndoManager undoManager = this.editor.getEditorUndoManager().getManager(this.editor.getActiveBook());

		if (undoManager != null)
		{
			this.editor.getActionManager().getUndo().setEnabled(undoManager.canUndo());
			this.editor.getActionManager().getRedo().setEnabled(undoManager.canRedo());
		}
		else
		{
			this.editor.getActionManager().getUndo().setEnabled(false);
			this.editor.getActionManager().getRedo().setEnabled(false);
		}

	}

	public void
	configureInsertIdea()
	{
		// Starts from layout view and then requires a content page in a shown pane; e.g. layout
		// view with the book shown and a content page on the west side passes.
		boolean enable = this.editor.isLayoutView();

        boolean bookContentPageShown = isContentPageRendered(this.editor.getContentState()) && this.editor.getViewModeToolbar().isBookShown();
        boolean sgContentPageShown = isContentPageRendered(this.editor.getStudyGuideState()) && this.editor.getViewModeToolbar().isSgShown();

		enable = enable && (bookContentPageShown || sgContentPageShown);
		
		// With no active book the edit and study guide creation checks are skipped, so the result
		// rests only on view and page state.
		if(this.editor.getActiveBook()!=null)
		{
			boolean editAllowed = DrmManager.isEditable(this.editor.getActiveBook().getBookMetadata()) && Permissions.isStudyGuideCreationAllowed();
            enable = enable&&editAllowed;
		}

        this.editor.getActionManager().getInsertIdea().setEnabled(enable);
	}

	// Checks if any page of the booklet state is a content type page (for the Insert Idea operation)
	private static boolean isContentPageRendered(BookletState state)
	{
		// A null state, e.g. no study guide state, counts as no content page.
		if (state == null)
		{
			return false;
		}
		else
		{
			// Either facing page being a content-type page is enough; a missing page on one side
			// is treated as non-content.
			boolean eastContentPage = (state.getEastPage() != null) && state.getEastPage().getPageType().isContentTypePage();
			boolean westContentPage = (state.getWestPage() != null) && state.getWestPage().getPageType().isContentTypePage();
			return (eastContentPage || westContentPage);
		}
	}




	/**
	 * Refreshes the UI state and enables the editing actions.
	 */
	public void
	enableEditActions()
	{
		// The UI state is rebuilt first, then interaction is restored, and cut and delete are set
		// last from the current selection.
		this.configureUIState();
		this.setEditActionsEnabled(true);
		this.editor.getSelectionProcessor().configureCutDelete();
	}

	/**
	 * Disables editing and the actions that depend on it.
	 */
	public void
	disableEditActions()
	{
		// Interaction is switched off first; then print, publish, save, edit and insert actions
		// are disabled, and they return only through enableEditActions or configureUIState.
		this.setEditActionsEnabled(false);

		ActionsManager actionManager = this.editor.getActionManager();
        actionManager.getPrintActiveBook().setEnabled(false);
        actionManager.getPublish().setEnabled(false);
        actionManager.getCloseBook().setEnabled(false);
        actionManager.getSaveBook().setEnabled(false);
        actionManager.getOpenMetadataDialog().setEnabled(false);
        actionManager.getFind().setEnabled(false);
        actionManager.getReplace().setEnabled(false);
        actionManager.getInsertPage().setEnabled(false);
        actionManager.getInsertPages().setEnabled(false);
        actionManager.getLinkTextbox().setEnabled(false);
        actionManager.getUnlinkTextbox().setEnabled(false);
        actionManager.getOpenKeywordDialog().setEnabled(false);
        actionManager.getOpenWeblinkDialog().setEnabled(false);
        actionManager.getGroup().setEnabled(false);
        actionManager.getUngroup().setEnabled(false);
        actionManager.getInsertAudio().setEnabled(false);
		actionManager.getInsertIdea().setEnabled(false);
        actionManager.getInsertImage().setEnabled(false);
        actionManager.getInsertTextBox().setEnabled(false);
        actionManager.getInsertTextFile().setEnabled(false);
        actionManager.getInsertVideo().setEnabled(false);
        actionManager.getAutofillChainAction().setEnabled(false);
        actionManager.getDeleteKeyword().setEnabled(false);
        actionManager.getDeleteSelected().setEnabled(false);
        actionManager.getPaste().setEnabled(false);
        actionManager.getRedo().setEnabled(false);
        actionManager.getUndo().setEnabled(false);
        actionManager.getOpenImageEditor().setEnabled(false);
        actionManager.getThingyLayoutAction().setEnabled(false);
	}

	private void
	setEditActionsEnabled(boolean isEnabled)
	{
		// Selection model events are disabled when editing is off, so this flag is applied
		// inverted.
		this.editor.getSelectionProcessor().setEnabled(isEnabled);
		this.editor.getSurfaceManager().setInteractionEnabled(isEnabled);
		this.editor.getSelectionModel().setDisableEvents(! isEnabled);
	}

	/**
	 * Covers text, file, image, media and shape insertion; page insertion is handled separately by
	 * setInsertPageEnabled.
	 */
	public void
	setInsertObjectsEnabled(boolean insert)
	{
		ActionsManager actionManager = this.editor.getActionManager();
		actionManager.getInsertTextBox().setEnabled(insert);
		actionManager.getInsertTextFile().setEnabled(insert);
		actionManager.getInsertImage().setEnabled(insert);
		actionManager.getInsertAudio().setEnabled(insert);
		actionManager.getInsertVideo().setEnabled(insert);	
		actionManager.getInsertLine().setEnabled(insert);
		actionManager.getInsertOval().setEnabled(insert);
		actionManager.getInsertRect().setEnabled(insert);
	}

	public void
	setLineColoringEnabled(boolean b)
	{
		// Goes straight to the drawing toolbar buttons instead of through the menu manager.
		this.editor.getDrawingToolBar().getLineColorButton().setEnabled(b);
		this.editor.getDrawingToolBar().getMoreLineColorButton().setEnabled(b);
	}

	public void
	setDeletePageEnabled(boolean b)
	{
		// Single-page and multi-page delete menu items are always set together.
		EditorMenuManager emm = this.editor.getEditorMenuManager();
		emm.setDeletePageMenuItemEnabled(b);
		emm.setDeletePagesMenuItemEnabled(b);
	}

	public void
	setInsertPageEnabled(boolean b)
	{
        // Insert page and insert pages always share one flag.
        this.editor.getActionManager().getInsertPage().setEnabled(b);
        this.editor.getActionManager().getInsertPages().setEnabled(b);
	}

	public void
	setHighlightingEnabled(boolean b)
	{
		EditorMenuManager emm = this.editor.getEditorMenuManager();
		emm.setHighlightButtonEnabled(b);
		emm.setMoreHighlightColorsEnabled(b);
	}

	public void
	setColoringEnabled(boolean b)
	{
		EditorMenuManager emm = this.editor.getEditorMenuManager();
		emm.setColoringButtonEnabled(b);
		emm.setMoreColoringButtonEnabled(b);
	}

	public void
	setLineStyleEnabled(boolean b)
	{
		this.editor.getEditorMenuManager().setLineStyle(b);
	}

	/**
	 * Applies one flag across font, color, indent, numbering, highlight and bullet controls
	 * together.
	 */
	public void
	setFormattingEnabled(boolean formatting)
	{
		this.setFontFormattingEnabled(formatting);
		this.setFontsEnabled(formatting);
		this.setFontColoringEnabled(formatting);
		this.setIndentingEnabled(formatting);
		this.setNumberingEnabled(formatting);
		this.setHighlightingEnabled(formatting);
		this.editor.getActionManager().getBullet().setEnabled(formatting);
	}

	private void
	setFontFormattingEnabled(boolean enabled)
	{
        this.editor.getActionManager().getFontBold().setEnabled(enabled);
		this.editor.getActionManager().getFontItalic().setEnabled(enabled);
		this.editor.getActionManager().getFontUnderline().setEnabled(enabled);
	}

	private void
	setIndentingEnabled(boolean enabled)
	{
		this.editor.getActionManager().getLeftIndent().setEnabled(enabled);
		this.editor.getActionManager().getRightIndent().setEnabled(enabled);
	}

	private void
	setNumberingEnabled(boolean enabled)
	{
		this.editor.getActionManager().getNumbering().setEnabled(enabled);
		this.editor.getEditorMenuManager().setMoreNumberingButtonEnabled(enabled);
	}

	private void
	setFontColoringEnabled(boolean enabled)
	{
		EditorMenuManager emm = this.editor.getEditorMenuManager();
		emm.setFontColorButtonEnabled(enabled);
		emm.setMoreFontColorButtonEnabled(enabled);
	}
    
	public void
	setFontsEnabled(boolean fonts)
	{
		this.editor.getActionManager().getOpenFontDialogAction().setEnabled(fonts);
		this.editor.getActionManager().getOpenParagraphDialogAction().setEnabled(fonts);

        EditorMenuManager emm = this.editor.getEditorMenuManager();
		emm.setFontSizeComboEnabled(fonts);
		emm.setFontNameComboEnabled(fonts);
	}

	public void
	setOrderingEnabled(boolean ordering)
	{
		ActionsManager actionManager = this.editor.getActionManager();
		// The order menu and the four stacking actions (forward, front, backward, back) share one
		// flag.
		this.editor.getEditorMenuManager().setMenuOrderEnabled(ordering);
		actionManager.getForwardAction().setEnabled(ordering);
		actionManager.getFrontAction().setEnabled(ordering);
		actionManager.getBackwardAction().setEnabled(ordering);
		actionManager.getBackAction().setEnabled(ordering);
	}

	/**
	* Sets enabled state of the insert object, delete page and insert page actions.
	*/
	public void
	setInsertDeleteObjectsEnabled(boolean state)
	{
		// Combines the insert object, delete page and insert page setters under one flag.
		this.setInsertObjectsEnabled(state);
		this.setDeletePageEnabled(state);
		this.setInsertPageEnabled(state);
	}
}
