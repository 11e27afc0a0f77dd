/*
 * Swaps an idea's name, description and table-of-contents flag between two states. The old state
 * is passed to the constructor, and the new state is read from the idea at that moment. The edit
 * must therefore be created after the change has been applied. Redo writes the new values back and
 * undo writes the old ones.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Idea;
import sb.util.bundle.LocaleBundle;

public class IdeaChangeEdit extends SBAbstractEdit {

    protected Idea idea;

    protected String oldName;

    protected String newName;

    protected boolean newTOC;

    protected String oldDescription;

    protected String newDescription;

    protected boolean oldTOC;

    /**
     * The new name, description and table-of-contents flag are read from the idea at construction.
     */
    public IdeaChangeEdit(Idea idea, String oldName, String oldDescription, boolean oldTOC) {
        this.idea = idea;
        this.oldName = oldName;
        this.oldDescription = oldDescription;
        this.oldTOC = oldTOC;

        this.newName = idea.getName();
        this.newDescription = idea.getDescription();
        this.newTOC = idea.isShowInToc();
    }

    @Override
    public void redo() throws CannotRedoException {
        this.idea.setName(this.newName);
        this.idea.setDescription(this.newDescription);
        this.idea.setShowInToc(this.newTOC);
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        this.idea.setName(this.oldName);
        this.idea.setDescription(this.oldDescription);
        this.idea.setShowInToc(this.oldTOC);
        super.undo();
    }

    /**
     * The text is built on every call from the idea's current name, so it shows whichever name the
     * last undo or redo applied.
     */
    public String getPresentationName() {
        return MessageFormat.format(LocaleBundle.getText("sb.ui.undo.edits.IdeaChangeEdit.IdeaChanged"), this.idea.getName());
    }

}
