/*
 * Compound edit for page-number insertion. After all child edits are undone or redone, it
 * refreshes the editor's text edits manager context, passing true.
 */
package sb.ui.undo.edits;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import sb.ui.editor.Editor;

public class CompoundInsertPageNumEdit extends CompoundEdit {

    protected final Editor editor;

    public CompoundInsertPageNumEdit(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void undo() throws CannotUndoException {
        // The children are reverted first, so the context refresh sees the restored text.
        super.undo();

        editor.getTextEditsManager().updateContext(true);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        editor.getTextEditsManager().updateContext(true);
    }

}
