/*
 * Deletes the editor's selected page items (Thingy objects and Ideas) and records each deletion as
 * an undoable edit in the shared deeds list. actionPerformed checks editing permission and the
 * book's DRM state, then walks the selection. For each item it either deletes only the selected
 * text (menu or popup only), skips it, or passes it to deleteThingy or deleteIdea, both of which
 * append to deeds and may remove the item from contentToDelete. Afterwards the collected edits go
 * to the undo manager as one batch, updateEditorUI refreshes the views whose page kinds were
 * touched, an optional background text-items rebuild is started, and the active user is persisted.
 */
package sb.ui.surface.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dialog.EducatingDialog;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.TextItemWatchDog;
import sb.ui.action.IdeasHandler;
import sb.ui.action.SBAction;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.Editor;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.ui.text.view.Chain;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.ui.undo.edits.link.UnlinkByDelete;
import sb.util.bundle.LocaleBundle;

public class DeleteSelectedComponentAction extends SBAction {

   private final Editor editor;
   /**
    * Edits built during a single actionPerformed run; cleared at its start, filled by deleteThingy
    * and deleteIdea, then handed as one batch to the undo manager.
    */
   protected List<UndoableEdit> deeds = new ArrayList<UndoableEdit>(0);

   public DeleteSelectedComponentAction(Editor editor) {
      this.editor = editor;
   }

   @Override
   public String getActionKey() {
      return "mit.Editor.Edit.Delete";
   }

   @Override
   public String getShortDescriptionKey() {
      // The short description reuses the action key, so both resolve to the same bundle entry.
      return getActionKey();
   }

   @Override
   public void actionPerformed(ActionEvent e) {

      // Without book-editing permission the action returns before touching deeds or the selection.
      if (!Permissions.isBookEditingAllowed()) {
         return;
      }

      SelnovikUser user = UserManager.getActiveUser();
      Selnovik selnovik = editor.getActiveBook();
      // need to treat dragged objects on tabletop differently
      boolean selectionOnTabletop = editor.getSelectionModel().isSelectionOnTabletop();
      // A non-editable book blocks deletion unless the selection is on the tabletop; an editable
      // book, or a tabletop selection in a restricted book, proceeds.
      if (!DrmManager.isEditable(selnovik) && !selectionOnTabletop) {
         // book is restricted; don't allow deletion of any content
         return;
      }

      // Clearing here prevents edits left from an earlier invocation from being submitted again
      // with this one.
      deeds.clear();

      // any objects selected?
      List<PageItem> selection = editor.getCutCopyHandler().gatherSelection();
      // An empty selection does nothing at all, not even the formatting toolbar reset below.
      if (selection.size() > 0) {
         // build up set of surfaces upon which objects were deleted
         Collection<Surface> surfaces = new ArrayList<Surface>(0);
         // keep track of the page on which each pageItem resides
         Map<PageItem, Page> contentToDelete = new HashMap<PageItem, Page>();
         try {
            boolean needRefreshTextItems = false;
            // contentToDelete starts with every processed item; failed, refused or canceled
            // deletions are later removed, so after the loop it holds only items actually deleted,
            // each mapped to its page.
            for (int i = 0; i < selection.size(); i++) {
               PageItem data = selection.get(i);
               // Only the menu bar's or popup's Delete item can delete just the selected text
               // inside a textbox; any other source deletes whole objects. This runs before the
               // Pattern view check, so selected text is still deleted in Pattern view.
               if (e.getSource().equals(editor.getEditorMenuBar().getDeleteMenuItem())
                     || e.getSource().equals(editor.getPopupManager().getMitDelete())) {
                  if (isTextSelected(data)) {
                     if (handleDeleteTextFromMenu(data)) {
                        continue;
                     }
                  }
               }
               if (editor.isPatternView()) {
                  // nothing gets deleted in the Pattern view
                  continue;
               }
               if (data instanceof Thingy && data.isRestricted(user)) {
                  // restricted objects are skipped
                  continue;
               }
               // The component is null when the item isn't currently rendered; surface is then
               // null too, and deleteThingy builds its edit from the Thingy instead.
               PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(data);
               Surface surface = component == null ? null : component.getSurface();
               // keep track of any surfaces that are displaying content that will get deleted
               if (surface != null && !surfaces.contains(surface)) {
                  surfaces.add(surface);
                  ((Component) surface).requestFocus();
               }

               // The page is looked up before deletion because updateEditorUI needs it afterward
               // to pick which views to refresh and which surface to focus.
               Page selPage = editor.getPagesHandler().getPageFor(data);
               contentToDelete.put(data, selPage);
               editor.getStudyLinkManager().checkTool(data);
               if (data instanceof Thingy) {
                  Thingy thingy = (Thingy) data;
                  if (thingy.isRestricted(UserManager.getActiveUser())) {
                     // cannot do delete on a restricted Object
                     String message = LocaleBundle.getText("lbl.AlteringMustUseObjectsAboutDialog.Message");
                     EducatingDialog.showMessage(editor, "lbl.AlteringMustUseObjectsAboutDialog.Title", message,
                           "Restrictions.htm", SelnovikUser.Education.MUST_USE_OBJECT_UPDATING);
                     contentToDelete.remove(data);
                  } else {
                     // The OR accumulates across the loop: if any one deleted Thingy held text
                     // items, a single refresh runs after the loop.
                     needRefreshTextItems |= deleteThingy(surface, thingy, component);
                  }
                  editor.setActiveTool(null);
               } else if (data instanceof Idea) {
                  deleteIdea(selection, contentToDelete, data);
               } else {
                  // The selection is expected to hold only Thingy or Idea items; with assertions
                  // disabled any other item stays in contentToDelete with no edit recorded.
                  assert false;
               }
               // This runs for every item that reaches this point, whether or not its deletion
               // succeeded.
               if (data.getStudyLink() != null) {
                  editor.getStudyLinkManager().breakLink(data);
               }
            } // end for

            // did any deed get done?
            if (contentToDelete.size() > 0) {
               // Tabletop deletions are not registered with the undo manager; their edits are
               // simply dropped on the next clear.
               if (!selectionOnTabletop) {
                  // save the edits
                  editor.getEditorUndoManager().handleUndo(deeds, 0);
               }
               // The UI refresh runs only when at least one item was actually deleted.
               updateEditorUI(contentToDelete);
            }
            if (needRefreshTextItems) {
               // update the text items list in a separate thread
               TextItemWatchDog watchDog = editor.getTextItemWatchDog();
               watchDog.setBook(selnovik);
               Page page = null;
               watchDog.setPage(page);
               // The rebuild runs on its own thread, so it does not hold up the thread that
               // handled the action.
               new Thread(watchDog, "TextItemsWatchDog").start();
            }
            // persist the current user
            DaoManager.startTransaction();
            DaoManager.getUserDao().makePersistent(user);
            DaoManager.commitTransaction();
         } catch (InterruptedException e1) {
            Logger.getLogger(this.getClass()).info("Delete canceled");
         }
         // force the character attributes back to default
         editor.getFormattingToolBar().setCharacterAttributes(null);
      }

   }

   /**
    * Deletes one Idea through the shared IdeasHandler and records the resulting edit. A result of
    * -1 drops the item from contentToDelete without recording anything. When the delete also
    * unlinked study-guide items, all edits are wrapped in one UnlinkByDelete, so a single undo
    * restores the idea and its links together.
    */
   protected void deleteIdea(List<PageItem> selection, Map<PageItem, Page> contentToDelete, PageItem data)
         throws InterruptedException {
      IdeasHandler dia = editor.getIdeasHandler();
      dia.setIdea((Idea) data);
      dia.setOperation(1);
      try {
         dia.remove();
         // was there an error?
         if (dia.getOperationResult() == -1) {
            contentToDelete.remove(data);
         } else {
            AddDeleteIdeaEdit edit = dia.getDeleteEdit();
            // The delete edit goes in first and the unlink edits follow in their list order; end()
            // closes the compound so it undoes as one unit.
            if (edit.getUnlinkedSGEdits() != null && !edit.getUnlinkedSGEdits().isEmpty()) {
               // combine the delete edit with the unlink edits
               UnlinkByDelete unlinkByDelete = new UnlinkByDelete();
               unlinkByDelete.addEdit(edit);
               for (UndoableEdit currEdit : edit.getUnlinkedSGEdits()) {
                  unlinkByDelete.addEdit(currEdit);
               } // end for
               unlinkByDelete.end();
               deeds.add(unlinkByDelete);
            } else {
               deeds.add(edit); // to be processed by the UndoManager
            }
         }
      } catch (InterruptedException e1) {
         // delete was canceled
         contentToDelete.remove(data);
         // Cancelling aborts the whole action only for a one-item selection. With three selected
         // Ideas, cancelling the second removes just that one, and the loop goes on to the third.
         if (selection.size() == 1) {
            throw new InterruptedException();
         }
      }
   }

   /**
    * Removes one Thingy from its surface and its page or repeat pattern, then records an
    * AddDeleteComponentEdit, nested inside the text-chain unlink edit when there is one. It
    * returns whether the removed object held text items, which the caller ORs into its refresh
    * flag.
    */
   protected boolean deleteThingy(Surface surface, Thingy thingy, PageItemComponent component) {
      // If the temporary textbox is currently editing this Thingy, clearing the active tool closes
      // it before the object disappears.
      if (Textbox.getTemptextbox() != null && Textbox.getTemptextbox().getThingy().equals(thingy)) {
         editor.setActiveTool(null);
      }
      // Reordering is switched on only around the removal steps and switched off again before the
      // edit is built.
      editor.getTraversalPolicy().setReordering(true);
      // is the object linked?
      CompoundEdit unlinkEdit = null;
      if (thingy instanceof TextThingy) {
         // Unlinking happens before removal so the chain's neighbours are reconnected while this
         // textbox still exists; the link pointers are then cleared on the deleted object.
         unlinkEdit = Chain.unlinkTextbox(editor, (TextThingy) thingy);
         ((TextThingy) thingy).setLinkChild(null);
         ((TextThingy) thingy).setLinkParent(null);
      }
      // is the PageItem rendered on a surface?
      if (surface != null && component != null) {
         surface.removePageItemComponent(component);
      }
      // A repeating object is removed by dropping its repeat pattern from the book rather than by
      // removing it from a single page.
      if (thingy.isRepeating()) {
         handleRepeatPatternDelete(thingy);
      } else {
         thingy.getPage().removeThingy(thingy);
      }
      editor.getTraversalPolicy().setReordering(false);
      // check whether the removed object held text items
      boolean needRefreshTextItems = handleTextItems(component, thingy);
      AddDeleteComponentEdit del;
      if (component != null) {
         // pass in the Textbox
         del = new AddDeleteComponentEdit(editor, surface, component, null, 0);
      } else {
         // pass in the Thingy
         del = new AddDeleteComponentEdit(editor, thingy, 0);
      }
      // The repeat pattern is stored on the edit so an undo can bring it back.
      del.setRepeatPattern(thingy.getThingyRepeatPattern());
      del.setRefreshTextItems(needRefreshTextItems);

      // When a text chain was unlinked, the delete edit is nested inside that compound so one undo
      // relinks and restores together.
      if (unlinkEdit == null) {
         deeds.add(del);
      } else {
         unlinkEdit.addEdit(del);
         unlinkEdit.end();
         deeds.add(unlinkEdit);
      }
      return needRefreshTextItems;
   }

   /**
    * Deletes the text selection inside the target textbox through the pane's standard delete-next
    * action instead of deleting the object. The text is then saved back to the Thingy and the
    * change accepted. Returns true so the caller skips whole-object deletion, or false when no
    * textbox has selected text. The caller reaches this only after isTextSelected returned true.
    */
   protected boolean handleDeleteTextFromMenu(PageItem data) {
      Textbox tb = getTargetTextBox((Thingy) data);
      if (tb != null) {
         BaseTextboxEditorPane textPane = tb.getTextPane();
         Action delAction = textPane.getActionMap().get("delete-next");
         delAction.actionPerformed(new ActionEvent(textPane, 0, ""));
         tb.saveTextToThingy();
         editor.getTextEditsManager().acceptChanges();
         // A repeating group also shows a copy on the opposing page, so that copy's text is
         // refreshed to match.
         if (data instanceof GroupThingy && ((Thingy) data).isRepeating()) {
            handleRepeated(tb);
         }
         return true;
      }
      return false;
   }

   /**
    * Returns the textbox holding selected text: a GroupBox's active textbox, the component itself
    * otherwise, or null when no text is selected.
    */
   protected Textbox getTargetTextBox(Thingy data) {
      Textbox tb = null;
      PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(data);

      if (CutCopyUtils.isTextSelected(editor, pic)) {
         if (pic instanceof GroupBox) {
            tb = ((GroupBox) pic).getActiveTextbox();
         } else {
            tb = (Textbox) pic;
         }
      }
      return tb;
   }

   /**
    * Group items are tested by their page item and other text items by their rendered component;
    * any other item type never counts as having selected text.
    */
   protected boolean isTextSelected(PageItem data) {
      boolean textSelected;
      if (data instanceof TextThingy || data instanceof GroupThingy) {
         PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(data);
         if (pic instanceof GroupBox) {
            textSelected = CutCopyUtils.isTextSelected(editor, data);
         } else {
            textSelected = CutCopyUtils.isTextSelected(editor, pic);
         }
      } else {
         textSelected = false;
      }
      return textSelected;
   }

   /**
    * Returns whether the object contains text items, using the live component when rendered. A
    * rendered Textbox also has its Idea anchors cleared. For an unrendered object a throwaway
    * component is built from the data, and a TextThingy has its text refreshed first so
    * hasTextItems sees the content. Any other case returns false.
    */
   protected static boolean handleTextItems(PageItemComponent component, Thingy data) {
      boolean needRefreshTextItems = false;
      if (component != null) {
         if (component instanceof Textbox) {
            Textbox textbox = (Textbox) component;
            // clear any embedded Idea "anchor points"
            textbox.clearLinksInfo();
            needRefreshTextItems = textbox.hasTextItems();
         } else if (component instanceof GroupBox) {
            needRefreshTextItems = ((GroupBox) component).hasTextItems();
         }
      } else if (data instanceof TextThingy) {
         // fake the textbox as if it were on its surface
         Textbox textbox = CompFactory.getTextBox((TextThingy) data, false);
         textbox.refreshText();
         needRefreshTextItems = textbox.hasTextItems();
      } else if (data instanceof GroupThingy) {
         // fake the groupbox
         GroupBox groupBox = (GroupBox) CompFactory.getComponentByPageItem((GroupThingy) data);
         needRefreshTextItems = groupBox.hasTextItems();
      }
      return needRefreshTextItems;
   }

   private void handleRepeatPatternDelete(Thingy thingy) {
      SurfaceManager surfaceManager = editor.getSurfaceManager();
      PageItemComponent pic = surfaceManager.getRenderedComponent(thingy);
      if (pic != null) {
         // The rendered copy is removed here only for content items, or for study-guide items when
         // the study guide is double-sided; in single-sided study-guide view it is left alone.
         if (thingy.isContent()) {
            BookletPageSurface surface = (BookletPageSurface) pic.getSurface();
            if (surface != null) {
               surface.removePageItemComponent(pic);
               surface.repaint();
            }
         } else if (thingy.isStudyGuide() && surfaceManager.isSGDoubleSided()) {
            BookletPageSurface surface = (BookletPageSurface) pic.getSurface();
            if (surface != null) {
               surface.removePageItemComponent(pic);
               surface.repaint();
            }
         }
      }
      // The pattern is removed from the book in every case, whether or not a component was
      // rendered.
      ThingyRepeatPattern repeatPattern = thingy.getThingyRepeatPattern();
      repeatPattern.getBook().removeThingyRepeatPattern(repeatPattern);
   }

   /** updates the UI components for affected surface(s) **/
   protected void updateEditorUI(Map<PageItem, Page> contentToDelete) {
      // kill selection
      editor.getSelectionModel().deselectAll();
      // was anything deleted on book pages or surfaces?
      final SurfaceManager surfaceManager = editor.getSurfaceManager();
      boolean updateBook = checkBookUpdate(contentToDelete);
      boolean updateSG = checkSGUpdate(contentToDelete);
      boolean updateTabletop = checkTabletopUpdate(contentToDelete);
      // The book, study-guide and tabletop checks are independent, so items on both a book page
      // and a tabletop page trigger both refreshes. Each branch picks the full-screen or the
      // normal window variant.
      if (updateBook) {
         // The boolean selects the book outline here and the study-guide outline in the second
         // call.
         editor.getEditorTabPane().deleteFromOutline(contentToDelete.keySet(), true);
         if (editor.isFullScreen()) {
            editor.getFullScreenWindow().getVerticalRuler().setShadow(null);
            editor.getFullScreenWindow().getVerticalRuler().repaint();
            editor.getFullScreenWindow().getHorizontalRuler().setShadow(null);
            editor.getFullScreenWindow().getHorizontalRuler().repaint();
            surfaceManager.getTabletopOverlayPanelFS().repaint();
         } else {
            editor.getVerticalRuler().setShadow(null);
            editor.getVerticalRuler().repaint();
            editor.getHorizontalRuler().setShadow(null);
            editor.getHorizontalRuler().repaint();
            surfaceManager.getTabletopOverlayPanel().repaint();
         }
      }
      if (updateSG) {
         editor.getEditorTabPane().deleteFromOutline(contentToDelete.keySet(), false);
         if (editor.isFullScreen()) {
            StudyGuidePanel studyGuidePanel = editor.getFullScreenWindow().getStudyGuidePanel();
            studyGuidePanel.getVerticalRuler().setShadow(null);
            studyGuidePanel.getVerticalRuler().repaint();
            studyGuidePanel.getHorizontalRuler().setShadow(null);
            studyGuidePanel.getHorizontalRuler().repaint();
            // A double-sided study guide shows west and east page surfaces, either of which may be
            // absent, instead of one study-guide surface.
            if (surfaceManager.isSGDoubleSided()) {
               if (surfaceManager.getSgTableTopSurfaceFS().getWestBookPageSurface() != null) {
                  surfaceManager.getSgTableTopSurfaceFS().getWestBookPageSurface().repaint();
               }
               if (surfaceManager.getSgTableTopSurfaceFS().getEastBookPageSurface() != null) {
                  surfaceManager.getSgTableTopSurfaceFS().getEastBookPageSurface().repaint();
               }
            } else {
               surfaceManager.getStudyGuideSurfaceFS().repaint();
            }
         } else {
            StudyGuidePanel studyGuidePanel = editor.getStudyGuidePanel();
            studyGuidePanel.getHorizontalRuler().setShadow(null);
            studyGuidePanel.getHorizontalRuler().repaint();
            studyGuidePanel.getVerticalRuler().setShadow(null);
            studyGuidePanel.getVerticalRuler().repaint();
            if (surfaceManager.isSGDoubleSided()) {
               if (surfaceManager.getSgTableTopSurface().getWestBookPageSurface() != null) {
                  surfaceManager.getSgTableTopSurface().getWestBookPageSurface().repaint();
               }
               if (surfaceManager.getSgTableTopSurface().getEastBookPageSurface() != null) {
                  surfaceManager.getSgTableTopSurface().getEastBookPageSurface().repaint();
               }
            } else {
               surfaceManager.getStudyGuideSurface().repaint();
            }
         }
      }
      if (updateTabletop) {
         if (editor.isFullScreen()) {
            editor.getFullScreenWindow().getVerticalRuler().setShadow(null);
            editor.getFullScreenWindow().getVerticalRuler().repaint();
            editor.getFullScreenWindow().getHorizontalRuler().setShadow(null);
            editor.getFullScreenWindow().getHorizontalRuler().repaint();
            if (surfaceManager.getBookTableTopSurfaceFS() != null) {
               surfaceManager.getBookTableTopSurfaceFS().repaint();
            }
            if (surfaceManager.getSgTableTopSurfaceFS() != null) {
               surfaceManager.getSgTableTopSurfaceFS().repaint();
            }
         } else {
            editor.getVerticalRuler().setShadow(null);
            editor.getVerticalRuler().repaint();
            editor.getHorizontalRuler().setShadow(null);
            editor.getHorizontalRuler().repaint();
            if (surfaceManager.getBookTableTopSurface() != null) {
               surfaceManager.getBookTableTopSurface().repaint();
            }
            if (surfaceManager.getSgTableTopSurface() != null) {
               surfaceManager.getSgTableTopSurface().repaint();
            }
         }
      }
      // give one of the deleting surface(s) the focus
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // Only the first page in the map's iteration order is used, since the loop always
            // breaks after one pass; with a HashMap that order is unspecified.
            for (Iterator<Page> iterator = contentToDelete.values().iterator(); iterator.hasNext();) {
               Page page = (Page) iterator.next();
               Surface surface;
               if (editor.isFullScreen()) {
                  surface = surfaceManager.getSurfaceForPageFS(page);
               } else {
                  surface = surfaceManager.getSurfaceForPage(page);
               }
               if (surface != null) {
                  ((Component) surface).requestFocus();
               }
               break;
            }
         }
      });
   }

   /**
    * Returns true on the first book page found; an empty map returns false. The two checks below
    * follow the same pattern.
    */
   protected static boolean checkBookUpdate(Map<PageItem, Page> content) {
      for (Iterator iterator = content.values().iterator(); iterator.hasNext();) {
         Page page = (Page) iterator.next();
         if (page.isBookPage()) {
            return true;
         }
      }
      return false;
   }

   protected static boolean checkSGUpdate(Map<PageItem, Page> content) {
      for (Iterator iterator = content.values().iterator(); iterator.hasNext();) {
         Page page = (Page) iterator.next();
         if (page.isStudyGuidePage()) {
            return true;
         }
      }
      return false;
   }

   protected static boolean checkTabletopUpdate(Map<PageItem, Page> content) {
      for (Iterator iterator = content.values().iterator(); iterator.hasNext();) {
         Page page = (Page) iterator.next();
         // A page with no booklet is treated as a tabletop page.
         if (page.getBooklet() == null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Refreshes the text of the repeated copy of this object on the opposing page.
    */
   protected static void handleRepeated(Textbox comp) {
      // Nothing happens unless the object repeats and sits on a booklet page surface. The opposing
      // surface is found through that surface's table top, and a missing copy there is skipped.
      if (comp.getPageItem() instanceof Thingy) {
         Thingy thingy = (Thingy) comp.getPageItem();
         if (thingy.isRepeating()) {
            Surface surface = comp.getSurface();
            if (surface instanceof BookletPageSurface) {
               TableTopSurface tableTop = ((BookletPageSurface) surface).getTableTopSurface();
               Surface opposingSurface =
                     tableTop.getOpposingSurface((BookletPageSurface) comp.getSurface());
               Textbox component = (Textbox) opposingSurface.getPageItemComponent(thingy);
               if (component != null) {
                  component.refreshText();
               }
            }
         }
      }
   }
}
