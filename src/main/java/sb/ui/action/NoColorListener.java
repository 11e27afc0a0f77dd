/*
 * Clears the fill color of every selected item by applying a FillColorEdit with a null color to
 * each one and collecting those edits for undo. It then resets the color stripe icon and repaints
 * the toolbars. A group is recorded as one compound edit built from its nested members, while the
 * group itself gets a separate applied edit. Undo is recorded only when the selection is not on
 * the tabletop.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.ObjectPropertyClearer;
import sb.editor.comp.PageItemComponent;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Thingy;
import sb.ui.ColorDialog;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.FillColorEdit;
import sb.ui.undo.edits.FormattingEdit;
import sb.ui.undo.edits.group.GroupFormattingEdit;
import sb.widget.ColorStripeIcon;

/**
 * ColorListener for the "No Color" option. Not well-named,
 * the color "No Color" represents "clear background".
 */

public class NoColorListener extends Formatting {

    private ColorDialog swatch;
    private ColorStripeIcon icn;

    /**
     * Constructor.
     *
     * @param editor the Editor
     * @param swatch the set of button swatches pulled up for ColorDialog
     * @param icn    the revised color icon to be updated.
     */

    public NoColorListener(Editor editor, ColorDialog swatch, ColorStripeIcon icn) {
        super(editor);
        this.swatch = swatch;
        this.icn = icn;
    }

    public void actionPerformed(ActionEvent e) {
        swatch.setVisible(false);
        boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();


        List<Thingy> selection = editor.getSelectionModel().getThingies();
        List<UndoableEdit> deeds = new ArrayList<>(selection.size());
        boolean warningDisplayed = false;
        PageItemComponent focusComp = null;

        for (Thingy pageItem : selection) {

            if (pageItem instanceof GraphicsThingy) {
                // The result of each warning check is passed on, negated, to the next graphics
                // item's check.
                warningDisplayed = ObjectPropertyClearer.checkToClearProperties(editor, pageItem, !warningDisplayed);
            }
            if (pageItem instanceof GroupThingy) {
                GroupThingy groupThingy = (GroupThingy) pageItem;
                CompoundEdit fillColorEdits = new GroupFormattingEdit(groupThingy,
                        "sb.ui.undo.edits.FillColorEdit.PresentName");
                // Passing null as the color makes every member edit a clear-fill edit; the
                // compound is ended before it is added, because CompoundEdit cannot undo while
                // still in progress.
                gatherFillColorEdits(groupThingy, fillColorEdits, null);
                fillColorEdits.end();
                deeds.add(fillColorEdits);
                // The group's own fill is cleared by a separate edit that is applied here but not
                // added to deeds.
                new FillColorEdit(editor, groupThingy, null).doEdit();
            } else {
                FormattingEdit bgColorEdit = new FillColorEdit(editor, pageItem, null);
                bgColorEdit.doEdit();
                deeds.add(bgColorEdit);
            }
            // The first item with a rendered component becomes the focus target.
            PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (focusComp == null && pic != null)
                focusComp = pic;
        }
        handleSelectionFocus(selection, focusComp);
        icn.setColor(null);
        editor.getDrawingToolBar().repaint();
        editor.getFormattingToolBar().repaint();

        if (!tabletop)
            editor.getEditorUndoManager().handleUndo(deeds, 6);
    }


    /**
     * Collects a set of UndoableEdits from a GroupThingy.
     *
     * @param group the GroupThingy.
     * @param edits the CompoundEdit to collect to.
     * @param color the Color.
     */
    @Override
    protected void gatherFillColorEdits(GroupThingy group, CompoundEdit edits, Color color) {
        // Nested groups are flattened recursively, so the compound holds one edit per leaf member;
        // for example, a group holding a shape and a subgroup of two shapes yields three edits.
        // The edits are only added here, not applied.
        for (Thingy t : group.getGroupMembers()) {
            if (t instanceof GroupThingy) {
                GroupThingy thingy = ((GroupThingy) t);
                gatherFillColorEdits(thingy, edits, color);
            } else {
                edits.addEdit(new FillColorEdit(editor, t, color));
            }
        }
    }

}
