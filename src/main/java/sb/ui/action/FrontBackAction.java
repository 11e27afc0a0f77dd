/*
 * Sends the selected thingies to the front or back of the z-order through the editor's z-order
 * handler, passing true as the third argument. Before that, every thingy on the selection's page,
 * repeating ones included, has its z value recorded so a ZOrderEdit can put them back. The edit is
 * registered only with an active undo manager, a selection off the tabletop and at least one
 * selected thingy.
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

public class FrontBackAction extends SBAction {

    private final Editor editor;
    private final boolean toFront;

    public FrontBackAction(Editor editor, boolean toFront) {
        this.editor = editor;
        this.toFront = toFront;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        List<Thingy> selection = editor.getSelectionModel().getThingies();
        Map<Thingy, Integer> originalOrdering = new LinkedHashMap<Thingy, Integer>();
        Page page = editor.getSelectionModel().getPage();
        // This capture has to come before reorder, otherwise the snapshot would already hold the
        // reordered values.
        for (Thingy thingy : page.getAllPageThingiesAndRepeatingThingies()) {
            originalOrdering.put(thingy, thingy.getZ());
        }
        editor.getzOrderHandler().reorder(selection, toFront, true);

        if (editor.getEditorUndoManager().getActiveManager() != null
                && !editor.getSelectionModel().isSelectionOnTabletop() && selection.size() > 0) {
            ZOrderEdit edit = new ZOrderEdit(editor, selection, originalOrdering, toFront, true);
            editor.getEditorUndoManager().getActiveManager().addEdit(edit);
        }
    }

}
