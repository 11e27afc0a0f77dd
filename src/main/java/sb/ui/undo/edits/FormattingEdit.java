/*
 * Base for undoable formatting changes on a single thingy. Subclasses store the before and after
 * values in oldValue and newValue and implement applyFormatting. Undo applies oldValue and redo
 * applies newValue. doEdit applies the new value for the first time with navigation switched off,
 * after accepting pending text changes. The presentation name is the bundle text for nameId,
 * formatted with the target's name.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.bundle.LocaleBundle;

/**
 * Undo edit allowing undo and redo some formatting attributes to any Thingy object.
 */
public abstract class FormattingEdit extends SBAbstractEdit {

    protected final Editor editor;
    protected Thingy target;
    /**
     * applyFormatting implementations read this flag; doEdit clears it only while the first
     * application runs and sets it back afterwards.
     */
    protected boolean navigation = true;
    protected String nameId;
    protected Object oldValue;
    protected Object newValue;

    protected FormattingEdit(Editor editor, Thingy thingy, String nameId) {
        this.editor = editor;
        this.target = thingy;
        this.nameId = nameId;
    }

    public void doEdit() {
        navigation = false;
        // Pending text changes are accepted before the new value is applied, so the formatting
        // works on the committed text.
        editor.getTextEditsManager().acceptChanges();
        applyFormatting(newValue);
        navigation = true;
    }

    @Override
    public void redo() throws CannotRedoException {
        applyFormatting(newValue);
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        applyFormatting(oldValue);
        super.undo();
    }

    protected abstract void applyFormatting(Object value);

    protected abstract void handleRepeated(Surface surface, Object value);

    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());

        nameParams[0] = this.target.getName();
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            // The bundle key comes from the subclass through the constructor, so one formatter per
            // edit serves every subclass.
            this.nameFormatter = new MessageFormat(LocaleBundle.loadText(this.nameId));
            nameParams = new Object[1];
        }
    }
}
