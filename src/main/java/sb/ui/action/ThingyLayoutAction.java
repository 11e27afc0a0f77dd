/*
 * Opens the layout dialog for a thingy and, if the user accepts, selects the dialog's new thingy
 * and re-renders the surface that shows it. actionPerformed defers run() to the Swing event queue.
 * run() uses the thingy and page preset through the setters when present and otherwise takes them
 * from the selection, and reset() clears both at the end.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.model.Page;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.TextItemWatchDog;
import sb.ui.ThingyLayoutDialog;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class ThingyLayoutAction extends SBAction implements Runnable
{
  private Editor editor;
  private Thingy thingy;
  private Page page;


  public ThingyLayoutAction(Editor editor)
  {
    this.editor = editor;
  }

	@Override
  public void actionPerformed(ActionEvent e)
  {
    SwingUtilities.invokeLater(this);
  }

	@Override
  public void run()
  {
    if (thingy == null) {

			PageItem pageItem = editor.getSelectionModel().get(0);

			// Only a Thingy can be laid out; any other first selection ends the action without
			// showing anything.
			if (!(pageItem instanceof Thingy))
				return;
			thingy = (Thingy) pageItem;
		}

    editor.saveText();

    // A thingy inside a group is replaced by its top-level group, so the dialog edits the
    // outermost group.
    if (thingy.getTopGroupThingy() != null)
      thingy = thingy.getTopGroupThingy();

    if (page == null) {
      page = thingy.getPage();
    }

		// The page comes from the preset first, then from the thingy's own page, then from the
		// selection's page. Returning here skips reset(), so a preset or derived thingy stays set
		// for the next run.
		if (page == null)
			page = editor.getSelectionModel().getPage();

		if (page == null)
			return;


    ThingyLayoutDialog dialog = editor.getEditorDialogManager().getThingyLayoutDialog();
    dialog.setPage(page);
    dialog.setThingy(thingy);
    dialog.setVisible(true);

    // Only a result of 0 applies the dialog's new thingy; any other value goes straight to
    // reset().
    if (dialog.getModalResult() == 0) {
      Thingy newThingy = dialog.getNewThingy();

      // Selection events stay off from the deselect of the old thingy until after the new one is
      // selected.
      editor.getSelectionModel().setDisableEvents(true);
      editor.getSelectionModel().deselect(thingy);


      // In layout view, content redraws the book content on the full-screen or normal tabletop. A
      // study guide redraws its double-sided tabletop or its single page surface, and anything
      // else redraws only the tabletop. Other views re-render the pattern panel instead.
      if (editor.isLayoutView()) {

        if (newThingy.isContent()) {
          BookletState contentState = editor.getBookState().getContentState();
          if (editor.isFullScreen()) {
            editor.getRenderer().render(editor.getActiveBook().getContent(), contentState, editor.getSurfaceManager().getBookTableTopSurfaceFS());
            editor.getSurfaceManager().getBookTableTopSurfaceFS().repaint();
          } else {
            editor.getRenderer().render(editor.getActiveBook().getContent(), contentState, editor.getSurfaceManager().getBookTableTopSurface());
            editor.getSurfaceManager().getBookTableTopSurface().repaint();
          }
        } else if (newThingy.isStudyGuide()) {
			if (editor.isFullScreen()) {
				if (editor.getSurfaceManager().isSGDoubleSided()) {
					BookletState contentState = editor.getStudyGuideState(editor.getActiveBook());
					editor.getRenderer().render(editor.getActiveBook().getStudyGuide(), contentState,
							editor.getSurfaceManager().getSgTableTopSurfaceFS());
					editor.getSurfaceManager().getBookTableTopSurface().repaint();
				} else {
					StudyGuideSurface sgSurface = editor.getSurfaceManager().getStudyGuideSurfaceFS();
                editor.getRenderer().renderPage(sgSurface.getPage(), sgSurface);
                sgSurface.repaint();
              }
            } else {
				if (editor.getSurfaceManager().isSGDoubleSided()) {
					BookletState contentState = editor.getStudyGuideState(editor.getActiveBook());
					editor.getRenderer().render(editor.getActiveBook().getStudyGuide(), contentState,
							editor.getSurfaceManager().getSgTableTopSurface());
					editor.getSurfaceManager().getBookTableTopSurface().repaint();
				} else {
					StudyGuideSurface sgSurface = editor.getSurfaceManager().getStudyGuideSurface();
					editor.getRenderer().renderPage(sgSurface.getPage(), sgSurface);
					sgSurface.repaint();
				}
			}
		} else {
            if (editor.isFullScreen()) {
              editor.getRenderer().renderTableTop(editor.getSurfaceManager().getBookTableTopSurfaceFS());
              editor.getSurfaceManager().getBookTableTopSurfaceFS().repaint();
            } else {
              editor.getRenderer().renderTableTop(editor.getSurfaceManager().getBookTableTopSurface());
              editor.getSurfaceManager().getBookTableTopSurface().repaint();
            }
          }

      } else {
        editor.getPatternViewPanel().render();
      }


      editor.getSelectionModel().select(newThingy, page);


      // If repeating changed and there are text items, run the text item watchdog for the page.
      if (dialog.isRepeatingChanged() && dialog.hasTextItems()) {
        TextItemWatchDog watchDog = editor.getTextItemWatchDog();
        watchDog.setBook(page.getBook());
        watchDog.setPage(page);
        // The watchdog runs on a separate thread, so its pass over the page's text items does not
        // hold up the event thread.
        new Thread(watchDog, "TextItemsWatchDog").start();
      }

      editor.getSelectionModel().setDisableEvents(false);
    }

    reset();
  }


  /**
   * Clears the presets so a later run falls back to the selection.
   */
  private void reset()
  {
    thingy = null;
    page = null;
  }


	@Override
  public String getActionKey()
  {
    return "action.ObjectLayoutAction";
  }


  public Thingy getThingy()
  {
    return thingy;
  }


  public void setThingy(Thingy thingy)
  {
    this.thingy = thingy;
  }


  public Page getPage()
  {
    return page;
  }


  public void setPage(Page page)
  {
    this.page = page;
  }

}
