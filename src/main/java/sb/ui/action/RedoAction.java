/*
 * Redoes the next edit of the active book's undo manager and keeps the toolbar's redo-level button
 * enabled in step with the action.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.undo.BookUndoManager;

public class RedoAction extends SBAction {
    private final Editor editor;

    public RedoAction(final Editor editor) {
        super(false, false);
        this.editor = editor;
    }


    public void actionPerformed(ActionEvent e) {
        // Both undo and redo history popups are hidden before anything else happens.
        editor.getStandardToolBar().getRedoWindow().hide();
        editor.getStandardToolBar().getUndoWindow().hide();
        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        // A redo happens only when the manager reports canRedo. Without an active manager, both
        // the undo and redo actions are disabled instead.
        if (undoManager != null) {
            if (undoManager.canRedo()) {
                undoManager.redo();
            }
        } else {
            editor.getActionManager().getUndo().setEnabled(false);
            editor.getActionManager().getRedo().setEnabled(false);
        }
    }

    public String getActionKey() {
        return "mit.Editor.Edit.Redo";
    }

    public String getIconKey() {
        return "tbr.btn.Redo";
    }

    @Override
    public String getAcceleratorKey() {
        return getActionKey();
    }

    public String getShortDescriptionKey() {
        return getActionKey();
    }

    /**
     * Every enabled change is mirrored onto the redo-level button, so the button always matches
     * this action.
     */
    public void setEnabled(final boolean newValue) {
        super.setEnabled(newValue);
        editor.getStandardToolBar().getRedoLevelButton().setEnabled(newValue);
    }
}
