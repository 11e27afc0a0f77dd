/*
 * Moves the selected thingies forward or backward in z-order through the editor's z-order handler,
 * passing false as the third argument (the front/back action passes true). Before reordering it
 * records the z value of every thingy on the selection's page, repeating ones included, so a
 * ZOrderEdit can restore them. The edit is registered only when an active undo manager exists, the
 * selection is off the tabletop and is non-empty; otherwise the reorder still happens but cannot
 * be undone.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.ZOrderEdit;

public class ForwardBackwardAction extends SBAction {

    private final Editor editor;
    private final boolean foreward;

    public ForwardBackwardAction(Editor editor, boolean foreward) {
        this.editor = editor;
        this.foreward = foreward;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        List<Thingy> selection = editor.getSelectionModel().getThingies();
        // Must be filled before reorder runs, or it would hold the new z values; the linked map
        // keeps the page's own iteration order.
        Map<Thingy, Integer> originalOrdering = new LinkedHashMap<Thingy, Integer>();
        Page page = editor.getSelectionModel().getPage();
        for (Thingy thingy : page.getAllPageThingiesAndRepeatingThingies()) {
            originalOrdering.put(thingy, thingy.getZ());
        }

        editor.getzOrderHandler().reorder(selection, foreward, false);

        if (editor.getEditorUndoManager().getActiveManager() != null
                && !editor.getSelectionModel().isSelectionOnTabletop() && selection.size() > 0) {
            ZOrderEdit edit = new ZOrderEdit(editor, selection, originalOrdering, foreward, false);
            editor.getEditorUndoManager().getActiveManager().addEdit(edit);
        }
    }

}
