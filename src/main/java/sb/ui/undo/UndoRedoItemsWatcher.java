/*
 * Relabels the editor's undo and redo menu items whenever a BookUndoManager fires a change. Each
 * item shows the presentation name of the top edit on that manager's undo or redo stack, or the
 * undo or redo action's own name when that stack is empty.
 */
package sb.ui.undo;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.UndoableEdit;

import sb.ui.editor.Editor;

/**
 * Listens to undo manager actions and updates menu items for undo and redo.
 */
public class UndoRedoItemsWatcher implements ChangeListener {

    protected Editor editor;

    public UndoRedoItemsWatcher(Editor editor) {
        this.editor = editor;
    }

    /**
     * Watches undo redo items.
     * @param e Event from UndoManager
     */
    public void stateChanged(ChangeEvent e) {
        // Null events and events from other sources are ignored.
        if (e != null && e.getSource() instanceof BookUndoManager) {
            BookUndoManager manager = (BookUndoManager)e.getSource();
            JMenuItem undoMenuItem = editor.getEditorMenuBar().getUndoMenuItem();
            JMenuItem redoMenuItem = editor.getEditorMenuBar().getRedoMenuItem();

            // Only the top of each stack is read; BookUndoManager's addEdit, undo and redo push to
            // and pop from these stacks.
            if (manager.getUndoList().size() > 0) {
                UndoableEdit undoEdit = manager.getUndoList().peek();
                undoMenuItem.setText(undoEdit.getUndoPresentationName());
            } else {
                undoMenuItem.setText((String)editor.getActionManager().getUndo().getValue(Action.NAME));
            }

            if (manager.getRedoList().size() > 0) {
                UndoableEdit undoEdit = manager.getRedoList().peek();
                redoMenuItem.setText(undoEdit.getRedoPresentationName());
            } else {
                redoMenuItem.setText((String)editor.getActionManager().getRedo().getValue(Action.NAME));
            }
        }
    }
}
