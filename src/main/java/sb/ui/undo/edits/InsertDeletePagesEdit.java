/*
 * Undoes and redoes inserting or deleting a run of pageCount pages starting at index. The removed
 * Page objects are kept in deletedPages and handed back to the pages handler when they are
 * restored. For a delete they come from setDeletedPages; for an insert they are taken from the
 * first undo, which deletes the pages. Undoing a delete also resets each changed pattern's repeat
 * end from repeatEnds, so setRepeatEnds must have been called, with one entry per changed pattern
 * in the same order.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Page;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class InsertDeletePagesEdit extends BasePagesEdit {

    protected int index;
    protected int pageCount;
    protected boolean inContent;
    protected List<Page> deletedPages;
    /** Repeat pattern ends before a delete, in the order of the changed patterns. */
    protected List<Integer> repeatEnds;

    /**
     * @param changedPatterns see #{BasePagesEdit}
     */
    public InsertDeletePagesEdit(Editor editor, int index, int pageCount, boolean insert, boolean inContent, List changedPatterns) {
        super(editor, insert, changedPatterns);
        this.index = index;
        this.pageCount = pageCount;
        this.inContent = inContent;
    }

    @Override
    public void redo() throws CannotRedoException {
        if (insert) {
            // The pages inserted earlier are restored from the list the first undo kept, not
            // created again.
            restoreRepeatPatterns(pageCount);
            editor.getPagesHandler().restore(deletedPages);
        } else {
            editor.getPagesHandler().delete(index, pageCount, inContent, false);
        }
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        if (insert) {
            List<Page> deleted = editor.getPagesHandler().delete(index, pageCount, inContent, false);
            // Only the first undo's result is kept, so later undo and redo cycles keep reusing the
            // same Page objects.
            if (deletedPages == null) {
                deletedPages = deleted;
            }
        } else {
            // repeatEnds entry i belongs to changedPatterns entry i, and the ends are set before
            // the pages come back.
            for (int i = 0; i < repeatEnds.size(); i++) {
                changedPatterns.get(i).setRepeatEnd(repeatEnds.get(i));
            }
            editor.getPagesHandler().restore(deletedPages);
        }
        super.undo();
    }

    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());

        nameParams[0] = insert ? LocaleBundle.loadText("sb.ui.undo.edits.InsertDeletePagesEdit.Insert") : LocaleBundle.loadText("sb.ui.undo.edits.InsertDeletePagesEdit.Delete");
        nameParams[1] = Integer.toString(index);
        // The last page is inclusive: index 4 with pageCount 3 shows pages 4 to 6.
        nameParams[2] = Integer.toString(index + pageCount - 1);
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            this.nameFormatter = new MessageFormat(LocaleBundle.loadText(
                    "sb.ui.undo.edits.InsertDeletePagesEdit.PresentName"));
            this.nameParams = new Object[3];
        }
    }

    public void setDeletedPages(List<Page> deletedPages) {
        // The list is copied, so later changes to the caller's list do not change what is
        // restored.
        this.deletedPages = deletedPages == null ? null : new ArrayList<Page>(deletedPages);
    }

    public void setRepeatEnds(List<Integer> repeatEnds) {
        this.repeatEnds = repeatEnds;
    }

}
