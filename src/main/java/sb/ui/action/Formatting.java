/*
 * Abstract ActionListener base for color and line formatting commands, holding the editor plus the
 * string keys that name its buttons and their actions. Its three gather methods walk a group tree
 * depth first and add one undoable edit per non-group member to a caller-supplied CompoundEdit, so
 * nested groups are flattened and group objects themselves get no edit. handleSelectionFocus hands
 * keyboard focus to a rendered component, first selecting and displaying a thingy when no
 * component is given.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.undo.CompoundEdit;

import sb.editor.comp.PageItemComponent;
import sb.model.GroupThingy;
import sb.model.LineStyle;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.FillColorEdit;
import sb.ui.undo.edits.LineColorEdit;
import sb.ui.undo.edits.LineStyleEdit;

public abstract class Formatting implements ActionListener {
  // -- JButtons:
  public static final String FILL_COLOR = "FILL-COLOR";
  public static final String MORE_LINE_COLOR = "MORELINE-COLOR";
  // -- ToggleButtons:
  public static final String FONT_COLOR = "FONT-COLOR";
  public static final String HILIGHT = "HILIGHT";
  public static final String NOCOLOR = "NOCOLOR";
  public static final String NOLINE = "NOLINE";
  public static final String NONE = "NONE";
  public static final String AUTOMATIC = "AUTOMATIC";
  public static final String UNDERLINE_COLOR = "UNDERLINE-COLOR";
  public static final String BTN_COLOR = "btnColor";
  // -- ComboButtons:
  public static final String BTN_COLORING = "btnColoring";
  public static final String BTN_LINE_COLOR = "btnLineColor";
  public static final String TBR_BTN_HIGHLIGHT = "tbr.btn.Highlight";

  protected static final String SET_BACKGROUND = "set-background";
  protected static final String SET_FOREGROUND = "set-foreground";
  protected final Editor editor;

  protected Formatting(Editor editor) {
    this.editor = editor;
  }

  protected void gatherLineColorEdits(GroupThingy group, CompoundEdit edits, Color color) {
    List<Thingy> members = group.getGroupMembers();
    for (Thingy thingy : members) {
      if (thingy instanceof GroupThingy) {
        gatherLineColorEdits((GroupThingy) thingy, edits, color);
      } else {
        // The member's current foreground color goes into the edit as the old value, so each
        // member can get back its own color on undo even when members differed.
        edits.addEdit(new LineColorEdit(editor, thingy, thingy.getForegroundColor(), color));
      }
    }
  }

  protected void gatherFillColorEdits(GroupThingy group, CompoundEdit edits, Color color) {
    List<Thingy> members = group.getGroupMembers();
    for (Thingy thingy : members) {
      if (thingy instanceof GroupThingy) {
        gatherFillColorEdits((GroupThingy) thingy, edits, color);
      } else {
        // Only the new fill color is passed here, unlike the line color edits, which also take the
        // member's current color.
        edits.addEdit(new FillColorEdit(editor, thingy, color));
      }
    }
  }

  protected void gatherLineStyleEdits(GroupThingy group, CompoundEdit edits, LineStyle lineStyle) {
    for (Thingy member : group.getGroupMembers()) {
      if (member instanceof GroupThingy) {
        gatherLineStyleEdits((GroupThingy) member, edits, lineStyle);
      } else {
        edits.addEdit(new LineStyleEdit(editor, member, lineStyle));
      }
    }
  }

  /**
   * When focusComp is null the selection must hold at least one thingy, since its first element is
   * used. Layout view turns to that thingy's page and selects it there; pattern view makes it the
   * active object and renders, so that a rendered component can exist for the lookup that follows.
   * If none is found, focus is left unchanged.
   */
  protected void handleSelectionFocus(List<Thingy> selection, PageItemComponent focusComp) {
    if (focusComp == null) {
      Thingy thingy = selection.get(0); // Select anything, we have to provide focus to a
      // component.
      if (editor.isLayoutView()) {
        editor.getPagesHandler().turn(thingy);
        Page page = editor.getPagesHandler().getPageFor(thingy);
        editor.getSelectionModel().select(thingy, page);
      } else {
        editor.getPatternViewPanel().setActiveObject(thingy);
        editor.getPatternViewPanel().render();
      }
      focusComp = editor.getSurfaceManager().getRenderedComponent(thingy);
    }

    if (focusComp != null) {
      ((Component) focusComp).requestFocus();
    }
  }

}
