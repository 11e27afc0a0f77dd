package sb.ui.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.dao.DaoManager;
import sb.ui.editor.Editor;

/**
 * Custom undo manager.
 * Holds the policy of adding, undoing and redoing edits in the editor.
 */
public class BookUndoManager extends UndoManager {

    protected List<ChangeListener> undoRedoListeners = new ArrayList<ChangeListener>(0);

    /**
     * Mirrors the inherited edit list so callers can peek at the next undo and redo edit for menu
     * labels.
     */
    private Stack<UndoableEdit> undoStack = new Stack<UndoableEdit>();
    private Stack<UndoableEdit> redoStack = new Stack<UndoableEdit>();
    /**
     * Edits held back to be merged into the next text edit; see TextEditsManager.acceptChanges.
     */
    private Stack<UndoableEdit> cachedStack = new Stack<UndoableEdit>();
    private Editor editor;

    public BookUndoManager(Editor editor) {
        this.editor = editor;
    }

    /**
     * Returns stack of edits to be undone.
     * @return Stack of edits to be undone
     */
    public synchronized Stack<UndoableEdit> getUndoList() {
        return undoStack;
    }

    /**
     * Returns stack of edits to be redone.
     * @return Stack of edits to be redone
     */
    public synchronized Stack<UndoableEdit> getRedoList() {
        return redoStack;
    }

    /**
     * Adds undoable edit to the list of cached edits.
     * @param edit - cached edit.
     */
    public void addCached(UndoableEdit edit) {
        if (edit != null) {
            // A cached edit is replaced in the inherited list by an empty placeholder so it is undone
            // only as part of the compound that later contains it.
            int index = edits.indexOf(edit);
            if (index >= 0) {
                edits.set(index, new AbstractUndoableEdit() {
                    @Override
                    public boolean isSignificant() {
                        return false;
                    }
                });
                undoStack.remove(edit);
            }
            cachedStack.push(edit);
        }
    }

    /**
     * @return The list of cached edits.
     */
    public List<UndoableEdit> getCache() {
        return Collections.unmodifiableList(cachedStack);
    }

    /**
     * Clears cached edits.
     */
    public void clearCache() {
        cachedStack.clear();
    }

    public void addUndoRedoListener(ChangeListener listener) {
        if (!undoRedoListeners.contains(listener))
            undoRedoListeners.add(listener);
    }

    public void removeUndoRedoListener(ChangeListener listener) {
        undoRedoListeners.remove(listener);
    }

    /**
     * Dispatches ChangeEvent from UndoManager.
     */
    protected void fireUndoRedoEvent() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener undoRedoListener : undoRedoListeners) {
            undoRedoListener.stateChanged(event);
        }
    }

    /**
     * Add an edit to UndoManager and clear redoes.
     */
    @Override
    public synchronized boolean addEdit(UndoableEdit edit) {
        boolean result = false;
        if (edit != null) {
            // The inherited list may merge the edit, but it is pushed onto undoStack anyway, so
            // the two lists can differ in length.
            result = super.addEdit(edit);
            editor.getActionManager().getUndo().setEnabled(canUndo());
            editor.getActionManager().getRedo().setEnabled(canRedo());
            undoStack.push(edit);
            // Any new edit invalidates the redo history, matching what the inherited manager does.
            redoStack.clear();

            fireUndoRedoEvent();
        }

        return result;
    }

    /**
     * Clear both undos and redoes.
     */
    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        editor.getStandardToolBar().clearUndoRedoLists();
        undoStack.clear();
        redoStack.clear();

        fireUndoRedoEvent();
    }

    /**
     * Removes all edits that could still be redone.
     */
    public synchronized void discardRedoEdits() {
        // Index of the first redoable edit; -1 when nothing can be redone, which leaves everything
        // untouched.
        int from = edits.indexOf(editToBeRedone());
        int to = edits.size() - 1;
        if (from < 0 || to < 0) return;

        trimEdits(from, to);

        editor.getActionManager().getUndo().setEnabled(canUndo());
        editor.getActionManager().getRedo().setEnabled(canRedo());
        redoStack.clear();
        fireUndoRedoEvent();
    }

    /**
     * Undoes an edit and swaps it to the redo stack.
     */
    @Override
    public synchronized void undo() throws CannotUndoException {
        
        // Undo runs inside a persistence transaction so model changes are committed or rolled back
        // as one.
        DaoManager.startTransaction();
        try{
            
            super.undo();
            // Move the edit only after super.undo succeeds, so a failed undo leaves both stacks
            // unchanged.
            redoStack.push(undoStack.pop());
            fireUndoRedoEvent();

            editor.getActionManager().getUndo().setEnabled(canUndo());
            editor.getActionManager().getRedo().setEnabled(canRedo());
            DaoManager.commitTransaction();
        } catch (CannotUndoException ex) {
            DaoManager.rollbackTransaction();
            Logger.getLogger(getClass()).debug("", ex);
            // A failed undo disables the action rather than propagating, because the edit cannot
            // be undone again.
            editor.getActionManager().getUndo().setEnabled(false);
        } catch (Exception ex){
            DaoManager.rollbackTransaction();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Redoes an edit and swaps it to the undo stack.
     */
    @Override
    public synchronized void redo() throws CannotRedoException {
        DaoManager.startTransaction();
        try{
            // Same transaction and stack rules as undo, in reverse.
            super.redo();
            undoStack.push(redoStack.pop());
            fireUndoRedoEvent();

            editor.getActionManager().getUndo().setEnabled(canUndo());
            editor.getActionManager().getRedo().setEnabled(canRedo());
            DaoManager.commitTransaction();
        } catch (CannotRedoException ex) {
            DaoManager.rollbackTransaction();
            Logger.getLogger(getClass()).debug("", ex);
            editor.getActionManager().getRedo().setEnabled(false);
        } catch (Exception ex){
            DaoManager.rollbackTransaction();
            throw new RuntimeException(ex);
        }
    }

}
