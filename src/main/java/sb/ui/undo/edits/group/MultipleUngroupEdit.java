/*
 * Batches several group edits so they undo and redo as one step while only one edit per booklet
 * side redraws. Before the inherited undo or redo runs, updateImmediately is turned off on every
 * group edit. It is then turned back on for the book-page edit and the study-guide-page edit that
 * run last. Afterwards, if any edit removed a repeat pattern, a TextItemWatchDog is started on its
 * own thread.
 */
package sb.ui.undo.edits.group;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import sb.model.Page;
import sb.ui.TextItemWatchDog;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.MultiObjectsEdit;

public class MultipleUngroupEdit extends MultiObjectsEdit {
    protected Editor editor;

    public MultipleUngroupEdit(Editor editor) {
        super(11);
        this.editor = editor;
    }

    public void redo() throws CannotRedoException {
        if (edits.size() > 0) {
            List<UndoableEdit> bookEdits = getBookletEdits(true);
            List<UndoableEdit> sgEdits = getBookletEdits(false);

            // only the last edit per booklet refreshes the surfaces
            for (UndoableEdit edit : edits) {
                if (edit instanceof BaseGroupEdit) {
                    ((BaseGroupEdit) edit).setUpdateImmediately(false);
                }
            }
            // Example: with book edits e1, e2 and study-guide edit s1, redo leaves
            // updateImmediately on only for e2 and s1.
            UnGroupEdit lastEdit = (UnGroupEdit) findEdit(bookEdits, false);
            if (lastEdit != null) {
                lastEdit.setUpdateImmediately(true);
            }
            lastEdit = (UnGroupEdit) findEdit(sgEdits, false);
            if (lastEdit != null) {
                lastEdit.setUpdateImmediately(true);
            }
        }

        super.redo();
        updateTextItems();
    }

    public void undo() throws CannotUndoException {
        if (edits.size() > 0) {
            List<UndoableEdit> bookEdits = getBookletEdits(true);
            List<UndoableEdit> sgEdits = getBookletEdits(false);
            // undo runs in reverse order, so the first edit per booklet refreshes the surfaces
            for (UndoableEdit edit : edits) {
                if (edit instanceof BaseGroupEdit) {
                    ((BaseGroupEdit) edit).setUpdateImmediately(false);
                }
            }
            // For the same edits, undo leaves it on for e1 and s1.
            UnGroupEdit firstEdit = (UnGroupEdit) findEdit(bookEdits, true);
            if (firstEdit != null) {
                firstEdit.setUpdateImmediately(true);
            }
            firstEdit = (UnGroupEdit) findEdit(sgEdits, true);
            if (firstEdit != null) {
                firstEdit.setUpdateImmediately(true);
            }
        }

        super.undo();
        updateTextItems();
    }

    /**
     * true collects edits on book pages and false those on study-guide pages. An edit whose page
     * is neither falls in no list, so it never gets updateImmediately back.
     */
    private List<UndoableEdit> getBookletEdits(boolean scope) {
        List<UndoableEdit> bookletEdits = new LinkedList<UndoableEdit>();
        for (UndoableEdit edit : edits) {
            if (edit instanceof BaseGroupEdit) {
                if (scope) {
                    if (((BaseGroupEdit) edit).getPage().isBookPage()) {
                        bookletEdits.add(edit);
                    }
                } else {
                    if (((BaseGroupEdit) edit).getPage().isStudyGuidePage()) {
                        bookletEdits.add(edit);
                    }
                }
            }
        }
        return bookletEdits;
    }

    /**
     * Redraws each side once, using the first edit found for book pages and the first for
     * study-guide pages.
     */
    public void updateSurfaces() {
        if (edits.size() > 0) {
            List<UndoableEdit> bookEdits = getBookletEdits(true);
            List<UndoableEdit> sgEdits = getBookletEdits(false);
            UnGroupEdit unGroupEdit = (UnGroupEdit) findEdit(bookEdits, true);
            if (unGroupEdit != null) {
                unGroupEdit.setUpdateImmediately(true);
                unGroupEdit.updateSurfaces();
            }
            unGroupEdit = (UnGroupEdit) findEdit(sgEdits, true);
            if (unGroupEdit != null) {
                unGroupEdit.setUpdateImmediately(true);
                unGroupEdit.updateSurfaces();
            }
        }
    }

    /**
     * Runs only when some edit removed a repeat pattern. The watchdog gets the active book and the
     * first non-null page among the group edits. It runs on a new thread, so undo and redo return
     * without waiting for it.
     */
    public void updateTextItems() {
        boolean needRefreshPageNumbers = false;

        for (UndoableEdit edit : edits) {
            if (edit instanceof BaseGroupEdit) {
                if (((BaseGroupEdit) edit).isRepeatChanged()) {
                    needRefreshPageNumbers = true;
                    break;
                }
            }
        }

        if (needRefreshPageNumbers) {
            TextItemWatchDog watchDog = editor.getTextItemWatchDog();
            watchDog.setBook(editor.getActiveBook());

            Page page = null;
            for (UndoableEdit edit : edits) {
                if (!(edit instanceof BaseGroupEdit))
                    continue;
                page = ((BaseGroupEdit) edit).getPage();
                if (page != null)
                    break;
            }
            watchDog.setPage(page);
            new Thread(watchDog, "TextItemsWatchDog").start();
        }
    }

    /**
     * Returns the first BaseGroupEdit when first is true, otherwise the last one, found by
     * scanning back from the end. Returns null when the list holds none.
     */
    protected static BaseGroupEdit findEdit(List<UndoableEdit> bookletEdits, boolean first) {
        if (first) {
            for (UndoableEdit edit : bookletEdits) {
                if (edit instanceof BaseGroupEdit)
                    return (BaseGroupEdit) edit;
            }
        } else {
            for (ListIterator<UndoableEdit> iterator = bookletEdits.listIterator(bookletEdits.size()); iterator.hasPrevious();) {
                UndoableEdit edit = iterator.previous();
                if (edit instanceof BaseGroupEdit)
                    return (BaseGroupEdit) edit;
            }
        }
        return null;
    }

    /**
     * More than one edit uses the inherited name, exactly one uses that edit's own name, and none
     * gives null.
     */
    public String getPresentationName() {
        if (edits.size() > 1) {
            return super.getPresentationName();
        }
        UnGroupEdit unGroupEdit = (UnGroupEdit) findEdit(edits, true);
        if (unGroupEdit != null) {
            return unGroupEdit.getPresentationName();
        }
        return null;
    }
}
