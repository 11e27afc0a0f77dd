/*
 * Undoes and redoes the insertion or deletion of one page, with the insert flag deciding which
 * direction deletes. Undoing an insert and redoing a delete both delete the page's surface.
 * Undoing a delete and redoing an insert restore the page, placed between restoreRepeatPatterns
 * and correctRepeatPatterns from the base class. Each step first turns the editor to the page and
 * takes the surface it returns.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Page;
import sb.ui.UnableDeletePageException;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.bundle.LocaleBundle;

public class InsertDeletePageEdit extends BasePagesEdit {

    protected Page page;

    /**
     * Constructor for undoable insert edit.
     *
     * @param page            the inserted or deleted page
     * @param insert          true for an insert, false for a delete
     * @param changedPatterns see #{BasePagesEdit}
     */
    public InsertDeletePageEdit(Editor editor, Page page, boolean insert, List changedPatterns) {
        super(editor, insert, changedPatterns);
        this.page = page;
    }

    @Override
    public void undo() throws CannotUndoException {
        Surface surface = editor.getPagesHandler().turn(page);
        if (insert) {
            try {
                editor.getPagesHandler().delete(surface, false);
            } catch (UnableDeletePageException ex) {
            }
        } else {
            // One page when the booklet is not a book and the surface manager is not double-sided,
            // otherwise two; any book always gives 2.
            int count = !page.getBooklet().isBook() && !editor.getSurfaceManager().isSGDoubleSided() ? 1 : 2;
            restoreRepeatPatterns(count);
            editor.getPagesHandler().restore(Arrays.asList(new Page[]{page}));
            correctRepeatPatterns();
        }
        super.undo();
    }

    @Override
    public void redo() throws CannotRedoException {
        Surface surface = editor.getPagesHandler().turn(page);
        if (insert) {
            int count = !page.getBooklet().isBook() && !editor.getSurfaceManager().isSGDoubleSided() ? 1 : 2;
            restoreRepeatPatterns(count);
            editor.getPagesHandler().restore(Arrays.asList(new Page[]{page}));
            correctRepeatPatterns();
        } else {
            try {
                editor.getPagesHandler().delete(surface, false);
            } catch (UnableDeletePageException ex) {
            }
        }
        super.redo();
    }

    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());

        // A null page gives an empty page number instead of a number in the message.
        nameParams[0] = page == null ? "" : Integer.toString(page.getPageNumber());
        nameParams[1] = insert ? LocaleBundle.loadText("sb.ui.undo.edits.InsertDeletePagesEdit.Insert") : LocaleBundle.loadText("sb.ui.undo.edits.InsertDeletePagesEdit.Delete");
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            this.nameFormatter = new MessageFormat(LocaleBundle.loadText(
                    "sb.ui.undo.edits.InsertDeletePageEdit.Message"));
            this.nameParams = new Object[2];
        }
    }

}
