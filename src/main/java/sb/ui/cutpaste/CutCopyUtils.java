package sb.ui.cutpaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.GroupThingy;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.FocusManagedTextEdit;

/**
 * Helper methods for Cut and Copy. 
 */
public class CutCopyUtils {

  /**
   * Create a selection consisting of expanded version of a current selection. I.e. if the
   * selection contains a Thingy that belongs to a GroupThingy, substitute that Thingy with its
   * topmost GroupThingy parent <i>in the Thingy hierarchy</i>.
   * <p/>
   * @param selection current selection of page items.
   * @return List with top GroupThingy elements substituted for grouped Thingy elements if
   *         any.
   */
  public static List<PageItem> handleGroupedThingies(Collection<PageItem> selection) {
    // The result keeps the order of the selection. Grouped members are swapped for their top
    // group, and a group already in the result is not added again.
    List<PageItem> _newSelection = new ArrayList<PageItem>(selection.size());
    for (PageItem pageItem : selection) {
      if (pageItem instanceof Thingy) {
        if (((Thingy) pageItem).getGroupThingy() == null) {
          _newSelection.add(pageItem);
        } else {
          Thingy groupThingy = ((Thingy) pageItem).getTopGroupThingy();
          if (!_newSelection.contains(groupThingy)) {
            _newSelection.add(groupThingy);
          }
        }
      } else {
        _newSelection.add(pageItem);
      }
    }
    return _newSelection;
  }

  /**
   * Check if any text selection exists for the given object. Text selection can occur only on text
   * items.
   *
   * @param editor handle to editor.
   * @param content page item or page item content object (like GroupBox or Textbox).
   * @return true if text selection exists; false, otherwise.
   */
  public static boolean isTextSelected(Editor editor, Object content) {
    if (content instanceof Textbox) {
      Textbox tb = (Textbox) content;
      if (tb.getSelectedText() != null && tb.getSelectedText().length() > 0) {
        return true;
      }
    } else if (content instanceof GroupBox) {
      GroupBox gb = (GroupBox) content;
      Textbox activeTb = gb.getActiveTextbox();
      if (activeTb != null && activeTb.getSelectedText() != null && activeTb.getSelectedText().length() > 0) {
        return true;
      }
    } else if (content instanceof TextThingy) {
      // A repeating item can show on several surfaces, so the focused copy is looked up first;
      // otherwise the single rendered component is used.
      Thingy textItem = (Thingy) content;
      Textbox tb = null;
      if (textItem.isRepeating()) {
        tb = (Textbox) CutCopyUtils.getRepeatingComponent(editor, textItem);
      } else {
        tb = (Textbox) editor.getSurfaceManager().getRenderedComponent(textItem);
      }
      if (tb != null && tb.getSelectedText() != null && tb.getSelectedText().length() > 0) {
        return true;
      }
    } else if (content instanceof GroupThingy) {
      Thingy groupThingy = (Thingy) content;
      // A group counts as having selected text only when its active textbox has a selection that
      // is not empty.
      GroupBox _gb;
      if (groupThingy.isRepeating()) {
        _gb = (GroupBox) CutCopyUtils.getRepeatingComponent(editor, groupThingy);
      } else {
        _gb = (GroupBox) editor.getSurfaceManager().getRenderedComponent(groupThingy);
      }
      if (_gb != null) {
        Textbox activeTb = _gb.getActiveTextbox();
        if (activeTb != null && activeTb.getSelectedText() != null && activeTb.getSelectedText().length() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Get Thingy component for given surface. If the focus belongs to this component then return the
   * component. Note that if the Thingy is a GroupBox, we only check that it has an active
   * Textbox.
   *
   * @param surface Surface
   * @param thingy PageItem
   * @return ThingyComponent
   */
  protected static ThingyComponent getFocused(Surface surface, PageItem thingy) {
    // The cast assumes that any component found for a Thingy is a ThingyComponent. A component
    // that is neither a Textbox nor a GroupBox never counts as focused.
    ThingyComponent tc = (ThingyComponent) surface.getPageItemComponent(thingy);
    if (tc instanceof Textbox) {
      if (((Textbox) tc).getTextPane().hasFocus()) {
        return tc;
      }
    } else if (tc instanceof GroupBox) {
      GroupBox gb = (GroupBox) tc;
      // a GroupBox counts as focused whenever it has an active Textbox
      if (gb.getActiveTextbox() != null) {
        return tc;
      }
    }
    return null;
  }

  /**
   * Gets the component depending upon current focus.
   *
   * @param editor handle to editor.
   * @param thingy repeating page item.
   * @return the focused component on one of the visible surfaces, or the rendered component.
   */
  public static ThingyComponent getRepeatingComponent(Editor editor, PageItem thingy) {
    SurfaceManager sm = editor.getSurfaceManager();
    Surface surface = null;
    ThingyComponent tc = null;
    // The west page is searched before the east page, so if both copies claim focus, the west copy
    // wins.
    if (thingy.getBooklet().isBook()) {
      surface = (editor.isFullScreen()) ? sm.getWestBookPageSurfaceFS() : sm.getWestBookPageSurface();
      if (surface != null) {
        tc = getFocused(surface, thingy);
        if (tc != null) {
          return tc;
        }
      }

      surface = (editor.isFullScreen()) ? sm.getEastBookPageSurfaceFS() : sm.getEastBookPageSurface();
      if (surface != null) {
        tc = getFocused(surface, thingy);
        if (tc != null) {
          return tc;
        }
      }
    } else {
      // For a double sided study guide the table top surface for the current mode is used without
      // a null check; only its page surfaces are checked.
      if (sm.isSGDoubleSided()) {
        surface = (editor.isFullScreen()) ? sm.getSgTableTopSurfaceFS().getWestBookPageSurface() : sm.getSgTableTopSurface().getWestBookPageSurface();
        if (surface != null) {
          tc = getFocused(surface, thingy);
          if (tc != null) {
            return tc;
          }
        }

        surface = (editor.isFullScreen()) ? sm.getSgTableTopSurfaceFS().getEastBookPageSurface() : sm.getSgTableTopSurface().getEastBookPageSurface();
        if (surface != null) {
          tc = getFocused(surface, thingy);
          if (tc != null) {
            return tc;
          }
        }
      } else {
        surface = (editor.isFullScreen()) ? sm.getStudyGuideSurfaceFS() : sm.getStudyGuideSurface();
        if (surface != null) {
          tc = getFocused(surface, thingy);
          if (tc != null) {
            return tc;
          }
        }
      }
    }

    // This is the fallback when no visible copy has focus; it may return null when nothing is
    // rendered.
    return (ThingyComponent) sm.getRenderedComponent(thingy);
  }

  /**
   * Check whether a Textbox holds a selection that contains a text item.
   *
   * @return boolean
   */
  public static boolean hasTextItemInSelection(Selnovik book, Textbox caller) {
    String s;
    if (book != null) {
      s = caller.getSelectedText();
      // A selection made only of whitespace is treated as no selection. The document check uses a
      // start offset and a length, worked out as end minus start, for example 5 and 3 for a
      // selection from 5 to 8.
      if (s != null && s.trim().length() > 0) {
        if (caller.getDocument().hasTextItem(caller.getSelectionStart(), caller.getSelectionEnd() - caller.getSelectionStart())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Handle compound text edits. All text component edits that have been already cached should be
   * combined into one event, making undo behave better.
   *
   * @param editor handle to editor.
   * @param currCut current cut result.
   * @param cachedEdits Collection of cached text undoable edits.
   */
  public static void handleCompoundTextEdits(Editor editor, CutResult currCut, Collection<UndoableEdit> cachedEdits) {
    // if there are cached text edits combine them into one event
    CompoundEdit compoundEdit = new FocusManagedTextEdit(editor);
    // The edit of the current cut goes first, so undo reverts the cached edits before it as one
    // step.
    UndoableEdit textEdit = currCut.getEdit();
    if (textEdit != null) {
      compoundEdit.addEdit(textEdit);
    }
    for (UndoableEdit edit : cachedEdits) {
      compoundEdit.addEdit(edit);
    }
    compoundEdit.end();
    // replace the current edit with the compound one
    currCut.setEdit(compoundEdit);
    // The caller's cache is emptied so the same edits cannot be merged into a second compound
    // edit.
    cachedEdits.clear();
  }

  /**
   * Check whether multiple items are cut or copied and at least one of them has selected text.
   *
   * @param editor handle to editor.
   * @param pageItems Collection of PageItem cut or copied.
   * @return true, if it is a compound text edit.
   */
  protected static boolean isCompoundTextCut(Editor editor, Collection<PageItem> pageItems) {
    // check whether multiple items cut or copied
    if (pageItems.size() > 1) {
      for (PageItem pageItem : pageItems) {
        if (isTextSelected(editor, pageItem)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Find surface containing copied or cut items. The search is performed among copied or cut
   * object's components.
   *
   * @param surfaceManager handle to SurfaceManager.
   * @param listToCopy copied or cut items.
   *
   * @return surface of the first rendered item, or null if none is found
   */
  protected static Surface detectCopySurface(SurfaceManager surfaceManager, Iterable<PageItem> listToCopy) {
    // find surface where copied object resides
    PageItemComponent itemComponent;
    Surface surface = null;
    for (PageItem currObject : listToCopy) {
      itemComponent = surfaceManager.getRenderedComponent(currObject);
      // A component with no surface leaves surface null and the search goes on; the first surface
      // found ends the loop.
      if (itemComponent != null) {
        surface = itemComponent.getSurface();
      }
      if (surface != null) {
        break;
      }
    }
    return surface;
  }

}
