/*
 * Groups child edits and sets focus management on its TextEdit children before they are replayed,
 * with opposite settings for each direction. On undo, removal edits get it enabled and all other
 * text edits get it disabled; on redo the settings are reversed. After a redo whose two children
 * are one text edit and one component addition, the added item is reselected on its page. If that
 * item is a textbox, its text pane also gets focus. This selection work is queued on the Swing
 * event thread, so it runs after events already pending.
 */
package sb.ui.undo.edits;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.model.Page;
import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.surface.SelectionModel;
import sb.ui.textbox.Textbox;

public class FocusManagedTextEdit extends CompoundEdit {

    protected Editor editor;

    public FocusManagedTextEdit(Editor editor) {
        this.editor = editor;
    }

    /**
     * enabled goes unchanged to REMOVE text edits and inverted to every other TextEdit; for
     * example, undo passes true, so removals get true and insertions get false. Non-text children
     * are not touched.
     */
    protected void handleFocusManagement(boolean enabled) {
        for (UndoableEdit edit : edits) {
            if (edit instanceof TextEdit) {
                TextEdit target = (TextEdit) edit;
                if (target.getEditType().equals(DocumentEvent.EventType.REMOVE)) {
                    target.setFocusManagementEnabled(enabled);
                } else {
                    target.setFocusManagementEnabled(!enabled);
                }
            }
        }

    }

    @Override
    public void redo() throws CannotRedoException {
        handleFocusManagement(false);
        super.redo();
        // The selection is corrected only after super.redo has replayed the children, so the added
        // item exists when it is selected.
        if (isCompAddAfterTextDrag()) {
            correctSelection();
        }
    }

    private boolean isCompAddAfterTextDrag() {
        // Only a compound of exactly two children matches; two TextEdits, for instance, give false
        // because addEdit never becomes true.
        if (edits.size() == 2) {
            boolean addEdit = false;
            boolean textEdit = false;
            for (UndoableEdit edit : edits) {
                if (edit instanceof TextEdit) {
                    textEdit = true;
                } else if (edit instanceof AddDeleteComponentEdit) {
                    addEdit = true;
                }
            }
            return addEdit && textEdit;
        }
        return false;
    }

    private void correctSelection() {
        // invokeLater defers the work until events already queued on the Swing event thread have
        // been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // isCompAddAfterTextDrag has already confirmed that an AddDeleteComponentEdit is
                // present, so getAddEdit finds one here.
                AddDeleteComponentEdit addEdit = getAddEdit();
                PageItem pageItem = addEdit.getPageItem();
                Page page = editor.getPagesHandler().getPageFor(pageItem);
                SelectionModel selectionModel = editor.getSelectionModel();
                selectionModel.setDisableEvents(true);
                selectionModel.deselectAll();
                selectionModel.select(pageItem, page);
                selectionModel.setDisableEvents(false);

                if (addEdit.getInteractiveComponent() instanceof Textbox) {
                    ((Textbox) addEdit.getInteractiveComponent()).getTextPane().requestFocus();
                }
            }
        });
    }

    private AddDeleteComponentEdit getAddEdit() {
        for (UndoableEdit edit : edits) {
            if (edit instanceof AddDeleteComponentEdit) {
                return (AddDeleteComponentEdit) edit;
            }
        }
        return null;
    }

    @Override
    public void undo() throws CannotUndoException {
        handleFocusManagement(true);
        super.undo();
    }
}
