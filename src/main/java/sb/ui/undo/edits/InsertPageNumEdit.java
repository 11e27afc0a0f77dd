/*
 * Undoes and redoes inserting a page-number field into a text thingy at a stored text position.
 * Both directions turn to the content, look up its rendered Textbox and act only if it sits on a
 * surface. Around each text change they raise the static TextEditsManager ignore flags and clear
 * them after the context update, so the change itself is not recorded as new text edits. Redo
 * moves the caret and inserts the field; undo deletes the field at the stored position and updates
 * the repeated copies.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.editor.comp.AbstractPageItemComponent;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.bundle.LocaleBundle;

public class InsertPageNumEdit extends SBAbstractEdit {

    protected final Editor editor;
    protected TextThingy content;
    protected int insertPosition;

    /**
     * Constructor for undoable edit allowing redo and undo of textbox insert page number action.
     *
     * @param textThingy     - the textbox where the page number was added.
     * @param _insertPosition - the text position where the page number was added.
     */
    public InsertPageNumEdit(Editor editor, TextThingy textThingy, int _insertPosition) {
        this.editor = editor;
        // For a linked thingy the edit targets the chain top rather than the box passed in, and
        // all later turning and component lookup use that thingy.
        this.content = textThingy.isLinked() ? textThingy.getChainTop() : textThingy;
        this.insertPosition = _insertPosition;
    }

    @Override
    public void redo() throws CannotRedoException {
        editor.getPagesHandler().turn(content);
        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(content);
        if (comp != null) {
            Surface surface = comp.getSurface();
            if (surface != null) {
                Textbox textbox = (Textbox) comp;
                // Redo also suppresses delete edits, which undo leaves enabled; the three flags
                // are cleared only after updateContext has run.
                TextEditsManager.ignoreTextEdits = true;
                TextEditsManager.ignoreComplexTextEdits = true;
                TextEditsManager.ignoreDeleteEdits = true;
                // The caret is clamped to the document length; position 50 in a 20-character
                // document puts the caret at 20.
                textbox.setCaretPosition(Math.min(insertPosition, textbox.getDocument().getLength()));
                textbox.insertPageNumber();
                editor.getTextEditsManager().updateContext(true);
                TextEditsManager.ignoreComplexTextEdits = false;
                TextEditsManager.ignoreTextEdits = false;
                TextEditsManager.ignoreDeleteEdits = false;
            }
        }
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        editor.getPagesHandler().turn(content);
        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(content);
        if (comp != null) {
            Surface surface = comp.getSurface();
            if (surface != null) {
                TextEditsManager.ignoreTextEdits = true;
                TextEditsManager.ignoreComplexTextEdits = true;
                ((Textbox) comp).deletePageNumber(insertPosition);
                ((Textbox) comp).updateRepeating();
                // The context update runs while the ignore flags are still set, so it is not
                // captured as an edit either.
                editor.getTextEditsManager().updateContext(true);
                TextEditsManager.ignoreComplexTextEdits = false;
                TextEditsManager.ignoreTextEdits = false;
            }
        }
        super.undo();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());
        nameParams[0] = this.content.getName();
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            this.nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.InsertPageNumEdit.PresentName"));
            nameParams = new Object[1];
        }
    }
}
