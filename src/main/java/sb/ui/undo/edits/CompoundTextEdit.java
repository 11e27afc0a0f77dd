/*
 * Compound text edit that, before each undo or redo, checks which page classes its child edits
 * touch. When children span more than one page class, every add/delete component child is told to
 * update all scopes. It also forwards added and removed text items to its TextEdit children.
 */
package sb.ui.undo.edits;

import java.util.Collection;
import java.util.HashSet;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextItem;
import sb.model.Thingy;
import sb.ui.editor.Editor;

public class CompoundTextEdit extends FocusManagedTextEdit {

    public CompoundTextEdit(Editor editor) {
        super(editor);
    }

    @Override
    public void redo() throws CannotRedoException {
        processUpdatedPage();

        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        processUpdatedPage();

        super.undo();
    }

    protected void processUpdatedPage() {
        // The HashSet removes duplicates, so one entry remains per distinct page class.
        Collection<Class> updatedScopes = new HashSet(0);
        for (UndoableEdit edit : edits) {
            Class scope = getScope(edit);
            if (scope != null) {
                updatedScopes.add(scope);
            }
        }
        // For example, one child on a booklet page and another on a study guide page of a
        // different page class give two scopes, which sets the flag.
        if (!isSameScope(updatedScopes)) {
            for (UndoableEdit edit : edits) {
                if (edit instanceof AddDeleteComponentEdit) {
                    ((AddDeleteComponentEdit) edit).setUpdateAllScopes(true);
                }
            }
        }
    }

    /**
     * Returns false at the first class that differs from the one before it. An empty or
     * single-entry collection gives true.
     */
    protected static boolean isSameScope(Iterable<Class> updatedScopes) {
        boolean sameScope = true;
        Object prevScope = null;
        for (Class scope : updatedScopes) {
            if (prevScope != null && !scope.equals(prevScope)) {
                sameScope = false;
                break;
            }
            prevScope = scope;
        }
        return sameScope;
    }

    /**
     * Takes the page item from the three known edit kinds, using the item's page or, for a Thingy,
     * getPageSafe. It returns null for other edit kinds or when no page is found, and such edits
     * are left out of the scope set.
     */
    protected static Class getScope(UndoableEdit edit) {
        Class scope = null;
        PageItem pageItem;
        if (edit instanceof AddDeleteComponentEdit) {
            pageItem = ((AddDeleteComponentEdit) edit).getPageItem();
        } else if (edit instanceof TextEdit) {
            pageItem = ((TextEdit) edit).getContent();
        } else if (edit instanceof TextItemEdit) {
            pageItem = ((TextItemEdit) edit).getThingy();
        } else {
            pageItem = null;
        }
        if (pageItem != null) {
            if (pageItem.getPage() != null) {
                scope = pageItem.getPage().getClass();
            } else if (pageItem instanceof Thingy) {
                Page page = ((Thingy) pageItem).getPageSafe();
                if (page != null) {
                    scope = page.getClass();
                }
            }
        }
        return scope;
    }

    /**
     * Only TextEdit children receive the collection; all other children are skipped.
     */
    public void setAddedTextItems(Collection<TextItem> textItems) {
        for (UndoableEdit edit : edits) {
            if (edit instanceof TextEdit) {
                ((TextEdit)edit).setAddedTextItems(textItems);
            }
        }
    }

    public void setRemovedTextItems(Collection<TextItem> textItems) {
        for (UndoableEdit edit : edits) {
            if (edit instanceof TextEdit) {
                ((TextEdit)edit).setRemovedTextItems(textItems);
            }
        }
    }

}
