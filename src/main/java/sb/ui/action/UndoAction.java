/*
 * Undoes the last edit of the active undo manager. First it hides the undo and redo drop-down
 * windows and accepts any open text edit. It also stops cell editing in the keyword or weblink
 * table. When no manager is active, the undo and redo actions are disabled instead.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.KeywordTabPane;
import sb.ui.editor.tabpane.WeblinkTabPane;
import sb.ui.undo.BookUndoManager;

public class UndoAction extends SBAction {

    private final Editor editor;

    public UndoAction(Editor editor) {
        super(false, false);
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        editor.getStandardToolBar().getRedoWindow().setVisible(false);
        editor.getStandardToolBar().getUndoWindow().setVisible(false);

        // If any textobject are in text edit mode, end it
        editor.getTextEditsManager().acceptChanges();
        KeywordTabPane keywordTabPane = editor.getEditorTabPane().getKeywordPane();
        WeblinkTabPane webLinkTabPane = editor.getEditorTabPane().getWeblinkPane();
        // If both tables were editing, only the keyword table's cell editor would be stopped.
        if (keywordTabPane.isEditing()) {
            keywordTabPane.getCellEditor().stopCellEditing();
        } else if (webLinkTabPane.isEditing()) {
            webLinkTabPane.getCellEditor().stopCellEditing();
        }

        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        // With no active manager, both undo and redo are disabled rather than left clickable.
        if (undoManager != null) {
            if (undoManager.canUndo()) {
                undoManager.undo();
            }
        } else {
          editor.getActionManager().getUndo().setEnabled(false);
          editor.getActionManager().getRedo().setEnabled(false);
        }
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Edit.Undo";
    }

    @Override
    public String getIconKey() {
        return "tbr.btn.Undo";
    }

    @Override
    public String getAcceleratorKey() {
        // The accelerator and tooltip look up the same resource key as the action name.
        return getActionKey();
    }

    @Override
    public String getShortDescriptionKey() {
        return getActionKey();
    }
    
    /**
     * Keeps the toolbar's undo-level button enabled or disabled in step with this action.
     */
    @Override
    public void setEnabled( boolean newValue ) {
      super.setEnabled( newValue );
      editor.getStandardToolBar().getUndoLevelButton().setEnabled( newValue );
    }
    
}
