package sb.ui.undo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.MultiObjectsEdit;

/**
 * Undo management in the editor.
 * Manages undo and redo calls to all opened books in editor.
 */
public class EditorUndoManager {

    protected Editor editor;

    /**
     * One undo history per open book; synchronized because managers may be added or looked up from
     * several threads.
     */
    private final Map<Selnovik, BookUndoManager> undoManagers = Collections.synchronizedMap(new HashMap<Selnovik, BookUndoManager>(0));

    protected final ChangeListener undoRedoWatcher;

    public EditorUndoManager(Editor editor) {
        this.editor = editor;
        undoRedoWatcher = new UndoRedoItemsWatcher(editor);
    }

    /**
     * Checks a selnovik manager exists.
     * @param selnovik Selnovik to test for.
     * @return True if selnovik manager exists, false otherwise.
     */
    public boolean contains(Selnovik selnovik) {
        return undoManagers.containsKey(selnovik);
    }

    /**
     * Add new manager to the collection.
     * @param selnovik Selnovik to be associated with new manager.
     */
    public void addManager(Selnovik selnovik) {
        BookUndoManager undoManager = new BookUndoManager(editor);
        // Each book keeps at most 1000 edits; older ones are dropped by the inherited limit
        // handling.
        undoManager.setLimit(1000);
        undoManager.addUndoRedoListener(undoRedoWatcher);
        undoManagers.put(selnovik, undoManager);
    }

    /**
     * Remove manager from the collection.
     * @param selnovik Selnovik to remove the manager for.
     */
    public void removeManager(Selnovik selnovik) {
        undoManagers.remove(selnovik);
    }

    /**
     * Returns manager for a given selnovik
     * @param selnovik - the selnovik the manager is needed for.
     * @return Manager or null if non existing manager supplied.
     */
    public BookUndoManager getManager(Selnovik selnovik) {
        return undoManagers.get(selnovik);
    }

    /**
     * Returns the manager of the active book.
     * @return Active manager or null if the active book has no manager.
     */
    public BookUndoManager getActiveManager() {
        return undoManagers.get(editor.getActiveBook());
    }

    /**
     * Listens and dispatches events from BookUndoManager.
     * @param event Event from BookUndoManager.
     */
    public void stateChanged(ChangeEvent event) {
        undoRedoWatcher.stateChanged(event);
    }

    /**
     * Handling undo operations for items.
     *
     * @param deeds Collection of edits to be undone
     * @param operationType Integer of operation code from MultiObjectsEdit
     */
    public void handleUndo(Collection<UndoableEdit> deeds, int operationType) {
        // Edits always go to the active book's manager; with no active manager they are dropped
        // without clearing any cache.
        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        if (undoManager == null)
            return;

        if (!deeds.isEmpty()) {
            // Several edits are wrapped in one compound so a single undo reverts them together;
            // one edit is added as is.
            if (deeds.size() > 1) {
                CompoundEdit compountEdit = new MultiObjectsEdit(operationType);
                for (UndoableEdit edit : deeds)
                    compountEdit.addEdit(edit);

                compountEdit.end();
                undoManager.addEdit(compountEdit);
            } else {
                UndoableEdit edit = deeds.iterator().next();
                undoManager.addEdit(edit);
            }
        }

        // The cache is cleared even when deeds is empty, so cached edits never leak into a later
        // action.
        undoManager.clearCache();
    }

}
