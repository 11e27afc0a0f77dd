/*
 * Text edit for bullets and numbering, tracked under a fixed attribute name. It also keeps the
 * selection from before the change, so undo restores the old selection and redo restores the new
 * one.
 */
package sb.ui.undo.edits;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledEditorKit;

import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SBDocument;

public class BulletsNumberingEdit extends TextEdit {

    protected int oldOffset;
    protected int oldLength;

    public BulletsNumberingEdit(Editor editor, TextThingy content, String original, String changed, int offset, int length) {
        super(editor, content, "bn-attribute-name", original, changed, offset, length);
    }

    /**
     * Undo uses the stored old selection and redo uses the edit's own offset and length. The caret
     * is clamped to the document length, so offset 40 in a 30-character document puts the caret at
     * 30.
     */
    protected void restoreSelection(Textbox textbox, boolean undo) {
        int _offset = undo ? oldOffset : offset;
        int _length = undo ? oldLength : length;

        SBDocument doc = textbox.getDocument();
        textbox.setCaretPosition(Math.min(_offset, doc.getLength()));
        StyledEditorKit kit = (StyledEditorKit) textbox.getEditorKit();
        MutableAttributeSet inpAttrs = kit.getInputAttributes();
        // Empty input attributes get the default font attributes, so text typed right after undo
        // or redo still has a font.
        if (inpAttrs.getAttributeCount() == 0) {
            inpAttrs.addAttributes(Textbox.defaultFontAttrs);
        }

        // A zero length leaves only the caret and no selection.
        if (_length > 0) {
            textbox.setSelectionStart(_offset);
            textbox.setSelectionEnd(_offset + _length);
        }
    }

    /**
     * Must be called before undo; otherwise the old selection stays 0 and 0, which puts the caret
     * at the start with nothing selected.
     */
    public void setOldSelection(int _offset, int _length) {
        oldOffset = _offset;
        oldLength = _length;
    }

}
