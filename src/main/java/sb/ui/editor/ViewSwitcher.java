/*
 * Switches the editor between the layout view (table-top panel, view 0) and the pattern view
 * (pattern-view panel, view 1). toggle starts a ChangeViewThread, which only reads the current
 * view and posts the opposite switch to the Swing event thread; switchToLayoutView can also be
 * called directly. Both directions swap the split pane's right-hand component, show or hide
 * toolbars and the status bar, and add or remove a temporary front-matter idea in each book while
 * keeping each book's dirty flag. Zoom, rendering and divider work is posted with another
 * invokeLater so it runs after the swap.
 */
package sb.ui.editor;

import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.dao.DaoManager;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.editor.patternview.PatternViewModel;
import sb.util.ExceptionHandler;

/**
 * Encapsulates the code necessary to switch from the book layout view
 * to the pattern view and vice versa.
 */
public class ViewSwitcher
{
	private final Editor editor;

	ViewSwitcher(Editor editor)
	{
		this.editor = editor;
	}

	/**
	 * Returns at once; the direction is chosen on a new thread, and the switch itself runs later
	 * on the event dispatch thread.
	 */
	public synchronized void toggle()
	{
		new ChangeViewThread().start();
	}

	public synchronized void switchToLayoutView()
	{
		// Calling this while already in layout view has no effect.
		if (editor.isLayoutView()) {
			return;
		}

		// The right panel holds the related resource book and the left panel the active book, as
		// switchToPatternView set them.
		PatternViewModel patternViewModel = editor.getPvModel();
		Selnovik resourceSelnovik = patternViewModel.getRightPanel().getBook();
		Selnovik activeSelnovik = patternViewModel.getLeftPanel().getBook();

		// Removes the "FMI" ideas that switchToPatternView added to both books.
		handleFrontMatterIdea(resourceSelnovik, false);
		handleFrontMatterIdea(activeSelnovik, false);

		editor.getEditorMenuBar().getPatternViewMenuItem().setSelected(false);
		editor.getEditorStateManager().configureUIState();

		editor.getSplitPane().remove(editor.getPatternViewPanel());
		editor.getSplitPane().add(editor.getTableTopPanel(), "right");
		editor.getStatusBar().setVisible(true);
		editor.setCurrentView(0);

		editor.getPatternViewPanel().setVisible(false);
		editor.getSelectionModel().deselectAll();

		editor.getBookNavigationToolBar().setVisible(true);
		editor.showToolbars(false);

		editor.getSelectionProcessor().processSelectionChange();

		if (editor.getActiveBook() != null) {
			editor.getBookSwitcher().renderBook(editor.getActiveBook());
		}

		editor.getBookSwitcher().refreshControls();
		editor.invalidate();
		editor.validate();
		editor.repaint();

		// Deferred until after validation: study guide visibility is restored from the menu
		// toggle, and the divider goes to the selected tab's stored location when it is expanded,
		// otherwise to 38.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				boolean visible = editor.getEditorMenuBar().getToggleStudyguide().isSelected();

				editor.getEditorStateManager().setStudyguideEnabled(visible);
				editor.getEditorStateManager().setStudyGuideVisible(visible);

				int index = editor.getSplitPane().getTabbedPane().getSelectedIndex();

				if (editor.getSplitPane().isExpanded(index)) {
					editor.getSplitPane().setDividerLocation(editor.getSplitPane().getDividerLocation(index));
				} else {
					editor.getSplitPane().setDividerLocation(38);
				}
			}
		});
	}

	private class ChangeViewThread extends Thread
	{
		ChangeViewThread()
		{
			super("ChangeView");
			// NORM_PRIORITY is 5, so this thread runs at priority 9, one step below the maximum of
			// 10.
			setPriority(NORM_PRIORITY+4);
		}

		@Override
		public void run()
		{
			// Throwable is caught so that even errors on this background thread reach
			// ExceptionHandler.
			try {
				switchView();
			}
			catch (Throwable e) {
				ExceptionHandler.handle(e);
			}
		}

		private void switchView()
		{
			assert (editor.isLayoutView() || editor.isPatternView());

			// The view is read on this thread, and only the resulting switch is posted to the
			// event thread.
			if (editor.isLayoutView()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						switchToPatternView();
					}});
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						switchToLayoutView();
					}});
			}
		}

		private void switchToPatternView()
		{
			// The menu item is checked before the early return, so it ends up selected even when
			// pattern view is already showing.
			editor.getEditorMenuBar().getPatternViewMenuItem().setSelected(true);

			if (editor.isPatternView()) {
				return;
			}

			Selnovik activeSelnovik = editor.getActiveBook();

			editor.getBookSwitcher().saveBookState(activeSelnovik);
			editor.getThingyToolBar().reset();
			editor.getDrawingToolBar().reset();

			if (Permissions.isPatternViewAllowed()) {
				editor.getActionManager().getPatternViewAction().setEnabled(true);
			}

			PatternViewModel patternViewModel = editor.getPvModel();

			editor.saveText();

			editor.getSplitPane().remove(editor.getTableTopPanel());
			editor.getSplitPane().add(editor.getPatternViewPanel(), "right");
			editor.getBookNavigationToolBar().setVisible(false);
			editor.getStatusBar().setVisible(false);
			editor.setCurrentView(1);

			// The active book's dirty flag is captured, and dirty checking stays off until the end
			// of this method; the deferred task below marks the book clean again only if it was
			// clean here.
			final boolean activeBookDirty = activeSelnovik.isDirty();

			activeSelnovik.setDirtyChecking(false);

			String shellCode = activeSelnovik.getBookMetadata().getShellCode();
			Selnovik resourceSelnovik = PatternViewModel.getRelatedBook(activeSelnovik.getBookMetadata());

			// An already open copy of the related book is reused by book code; otherwise a fully
			// initialized copy is loaded by id inside a DAO transaction and opened in the editor.
			if (editor.hasOpenBook(resourceSelnovik.getBookCode())) {
				resourceSelnovik = editor.getOpenBook(resourceSelnovik.getBookCode());
			} else {
				DaoManager.startTransaction();

				final Selnovik loadedSelnovik = DaoManager.getBookDao().findByIdInitialized(resourceSelnovik.getId());

				DaoManager.commitTransaction();
				editor.loadBook(loadedSelnovik);
				resourceSelnovik = loadedSelnovik;
			}

			final Selnovik rightSelnovik = resourceSelnovik;

			patternViewModel.setShellId(shellCode);
			patternViewModel.getRightPanel().setBook(resourceSelnovik);
			patternViewModel.getLeftPanel().setBook(activeSelnovik);

			Logger.getLogger("patternview").info("Opening Pattern View: Left-" + activeSelnovik.getTitle() + " Right-" + resourceSelnovik.getTitle());
			handleFrontMatterIdea(resourceSelnovik, true);
			handleFrontMatterIdea(activeSelnovik, true);

			Idea activeIdea = patternViewModel.getActiveIdea();

			// The model's active idea is kept only if an idea in the active book has the same
			// prime page item code; otherwise the book's first idea is used.
			if (activeIdea == null || !ideaInBook(activeIdea, activeSelnovik)) {
				activeIdea = activeSelnovik.getContent().getFirstIdea();
				patternViewModel.setActiveIdea(activeIdea);
			}

			PageItem pageItem = getSelectedObject();

			// The first selected page item becomes the active page item, but only if it belongs to
			// a book.
			if (pageItem != null) {
				if (pageItem.getBook() != null) {
					patternViewModel.setActivePageItem(pageItem);
				}
			}

			editor.getPatternViewPanel().getNavigationBar().refresh();
			editor.getPatternViewPanel().setVisible(true);

			// Runs after the panel swap: copies the table-top zoom to both pattern surfaces,
			// renders them, and marks the related book clean.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					double zoom = editor.getSurfaceManager().getBookTableTopSurface().getZoomFactor();

					editor.getPatternViewPanel().getLeftSurface().setZoomFactor(zoom);
					editor.getPatternViewPanel().getRightSurface().setZoomFactor(zoom);

					editor.getPatternViewPanel().render();

					rightSelnovik.setClean();

					if (!activeBookDirty)
						activeSelnovik.setClean();
				}
			});

			Logger.getLogger("patternview").info("Pattern View - Active Idea: " + patternViewModel.getActiveIdea());

			editor.showToolbars(true);
			editor.getEditorStateManager().setInsertDeleteObjectsEnabled(false);
			editor.getSelectionProcessor().processSelectionChange();

			activeSelnovik.setDirtyChecking(true);
		}

		private boolean ideaInBook(Idea idea, Selnovik selnovik)
		{
			for (Idea bookIdea : selnovik.getContent().getIdeas()) {
				if (bookIdea.getPrimePageItemCode().equals(idea.getPrimePageItemCode())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Returns the first selection, or null when nothing is selected.
		 */
		private PageItem getSelectedObject()
		{
			List<PageItem> selections = editor.getSelectionModel().getSelections();
			PageItem pageItem = null;

			if (!selections.isEmpty()) {
				pageItem = selections.get(0);
			}

			return pageItem;
		}
	}

	/**
	 * With add, a new idea coded "FMI" and named "Front Matter" is put on the first content-type
	 * page when any thingies lie above the first idea. Without add, the first idea is removed if
	 * its page item code is "FMI". A book with no first idea is left alone, and a book that was
	 * clean before is set clean again.
	 */
	protected static void handleFrontMatterIdea(Selnovik selnovik, boolean add)
	{
		Idea firstIdea = selnovik.getContent().getFirstIdea();

		if (firstIdea != null) {
			boolean dirty = selnovik.isDirty();

			if (add) {
				List<Thingy> thingies = selnovik.getContent().getAllThingiesAboveIdea(firstIdea);

				if (thingies.size() > 0) {
					Idea frontMatterIdea = new Idea("FMI");

					frontMatterIdea.setName("Front Matter");

					selnovik.getContent().getFirstContentTypePage().addIdea(frontMatterIdea);
				}
			} else {
				if (firstIdea.getPageItemCode().equals("FMI")) {
					//Remove the front matter idea.
					firstIdea.getPage().removeIdea(firstIdea);
				}
			}

			if (!dirty) {
				selnovik.setClean();
			}
		}
	}
}
