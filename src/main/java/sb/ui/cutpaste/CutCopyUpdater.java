package sb.ui.cutpaste;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;

/**
 * Helper class used to update after cut.
 */
class CutCopyUpdater {

  /**
   * Handle to editor.
   */
  Editor editor;

  /**
   * Create CutCopyUpdater.
   *
   * @param _editor handle to editor.
   */
  CutCopyUpdater(Editor _editor) {
    editor = _editor;
  }

  /**
   * Update the underlying editor state in the way that depends on the type of cut or copy. This
   * method repaints corresponding surfaces depending on whether components were removed or repeated
   * cut occurred. Also does corresponding updates in outline.
   */
  protected synchronized void updateEditor(Collection<CutResult> results, boolean cut, boolean plainTextCut) {
    Selnovik selnovik = editor.getActiveBook();
    boolean refreshTextItems = false;
    boolean repeater = false;
    boolean repaintStudyGuide = false;
    boolean repaintContent = false;
    boolean repaintTableTop = false;

    // Sized for the worst case where every result was removed; only removed items are collected,
    // and this list later drives outline removal and study link breaking.
    Collection<PageItem> contentToDelete = new ArrayList<PageItem>(results.size());
    for (CutResult cutResult : results) {
      if (cutResult.isRemoved()) {
        contentToDelete.add(cutResult.getComponent().getPageItem());
      }
      if (cutResult.isRepeater()) {
        repeater = true;
      }
      if (cutResult.isRefreshTextItems()) {
        refreshTextItems = true;
      }
      // Flags are gathered from every result before anything is done, so one repaint per surface
      // kind covers the whole batch however many items were cut.
      Surface surface = cutResult.getComponent().getSurface();
      if (surface == null) {
        continue;
      }
      // A page with no booklet is taken to lie on the table top; otherwise the booklet decides
      // whether the book or the study guide is repainted.
      if (surface.getPage().getBooklet() == null) {
        repaintTableTop = true;
      } else if (surface.getPage().getBooklet().isBook()) {
        repaintContent = true;
      } else if (surface.getPage().getBooklet().isStudyGuide()) {
        repaintStudyGuide = true;
      }
    }

    // items on the table top belong to the active user, so persist the user
    if (repaintTableTop) {
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(UserManager.getActiveUser());
      DaoManager.commitTransaction();
    }

    // When a repeater was cut, the whole book or study guide is rendered again rather than
    // removing single components, because the same item shows on more than one page.
    if (repeater) {
      if (repaintContent) {
        TableTopSurface tableTop = null;
        if (editor.isFullScreen()) {
          tableTop = editor.getSurfaceManager().getBookTableTopSurfaceFS();
        }  else {
          tableTop = editor.getSurfaceManager().getBookTableTopSurface();
        }
        editor.getRenderer().render(selnovik.getContent(), editor.getContentState(selnovik), tableTop);
      } else if (repaintStudyGuide) {
        // A double sided study guide is rendered as a whole onto its table top, while a single
        // sided one only needs its active page rendered again.
        if (editor.getSurfaceManager().isSGDoubleSided()) {
          TableTopSurface tableTop = null;
          if (editor.isFullScreen()) {
            tableTop = editor.getSurfaceManager().getSgTableTopSurfaceFS();
          }  else {
            tableTop = editor.getSurfaceManager().getSgTableTopSurface();
          }
          editor.getRenderer().render(selnovik.getStudyGuide(), editor.getStudyGuideState(selnovik), tableTop);
        } else {
          if (editor.isFullScreen()) {
            editor.getRenderer().renderPage(editor.getActiveSgPage(), editor.getSurfaceManager()
                    .getStudyGuideSurfaceFS());
          } else {
            editor.getRenderer().renderPage(editor.getActiveSgPage(), editor.getSurfaceManager()
                    .getStudyGuideSurface());
          }
        }
      }
    } else {
      // Without a repeater, each removed component is taken off its own surface; components with
      // no surface are skipped, as in the loop above.
      for (CutResult cutResult : results) {
        if (cutResult.isRemoved()) {
          Surface surface = cutResult.getComponent().getSurface();
          if (surface != null) {
            surface.removePageItemComponent(cutResult.getComponent());
          }
        }
      }
    }

    // repaint surfaces depending on where the component or components were cut from
    if (repaintContent) {
      // revalidate and repaint both the east and the west page surfaces
      if (editor.isFullScreen()) {
        // Either page surface may be null, for example when only one page is shown, so each one is
        // checked before revalidation.
        if (editor.getSurfaceManager().getEastBookPageSurfaceFS() != null) {
          editor.getSurfaceManager().getEastBookPageSurfaceFS().revalidate();
          editor.getSurfaceManager().getEastBookPageSurfaceFS().repaint();
        }
        if (editor.getSurfaceManager().getWestBookPageSurfaceFS() != null) {
          editor.getSurfaceManager().getWestBookPageSurfaceFS().revalidate();
          editor.getSurfaceManager().getWestBookPageSurfaceFS().repaint();
        }
      } else {
        if (editor.getSurfaceManager().getEastBookPageSurface() != null) {
          editor.getSurfaceManager().getEastBookPageSurface().revalidate();
          editor.getSurfaceManager().getEastBookPageSurface().repaint();
        }
        if (editor.getSurfaceManager().getWestBookPageSurface() != null) {
          editor.getSurfaceManager().getWestBookPageSurface().revalidate();
          editor.getSurfaceManager().getWestBookPageSurface().repaint(); 
        }
      }
    }
    if (repaintStudyGuide) {
      if (editor.isFullScreen()) {
        editor.getFullScreenWindow().repaint();
      } else {
        editor.getSurfaceManager().getStudyGuideSurface().repaint();
      }
    }
    if (repaintTableTop) {
      if (editor.isFullScreen()) {
        editor.getSurfaceManager().getBookTableTopSurfaceFS().repaint();
      } else {
        editor.getSurfaceManager().getBookTableTopSurface().repaint();
      }
    }

    // cleanup rulers
    editor.getVerticalRuler().setShadow(null);
    editor.getVerticalRuler().repaint();
    editor.getHorizontalRuler().setShadow(null);
    editor.getHorizontalRuler().repaint();

    if (selnovik != null) {

      // remove items from outline
      editor.getEditorTabPane().deleteFromOutline(contentToDelete, true);
      editor.getEditorTabPane().deleteFromOutline(contentToDelete, false);

      // if a Thingy has been added or deleted, refresh the outline text items (content and
      // studyguide), the keyword pane, and the weblink pane
      if (refreshTextItems) {
        // A text item refresh is skipped while the handler is already running, so two updates do
        // not overlap.
        if (repaintContent && !selnovik.getTextItemHandler().isRunning()) {
          selnovik.getTextItemHandler().updateContentTextItems(true);
        }
        if (repaintStudyGuide && !selnovik.getTextItemHandler().isRunning()) {
          selnovik.getTextItemHandler().updateStudyguideTextItems(true);
        }

        // update keyword pane and weblink pane based on new data
        editor.getEditorTabPane().getWeblinkPane().showWeblinks();
        editor.getEditorTabPane().getKeywordPane().showKeywords();
        editor.getEditorTabPane().repaint();
      }
    }

    // break any study link occurred in copied or cut object
    updateStudyLinks(contentToDelete);

    // Deselection is left to a later event dispatch so that it comes after the current event has
    // finished; a plain text cut keeps the selection.
    if (cut && !plainTextCut) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          editor.getSelectionModel().deselectAll();
        }
      });
    }
    // The active textbox is always cleared, whether the operation was a cut or a copy.
    editor.setActiveTextbox(null);
  }

  /**
   * Do study link update after cut or copy.
   *
   * @param components page items that are removed from editor surfaces.
   */
  protected void updateStudyLinks(Iterable<PageItem> components) {
    for (PageItem _pageItem : components) {
      if (_pageItem.getStudyLink() != null) {
        editor.getStudyLinkManager().breakLink(_pageItem);
      }
    }
  }

}
