/*
 * Adds 18 points to the left indent of the paragraphs covered by the active textbox's selection.
 * It accepts pending text edits before and after, refreshes the formatting toolbar from the
 * caret's paragraph, and logs the change with the text edits manager.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

/**
 * Makes right indent of current/selected paragraphs
 */
public class RightIndentAction extends SBAction {

    private final Editor editor;

    public RightIndentAction(Editor editor) {
        // Passing false for skipInit fills in the name and icon during this call, before editor is
        // set; the key getters below return constants, so they work that early.
        super(false, false);
        this.editor = editor;
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e the event that caused the action to occur.
     */
    public void actionPerformed(ActionEvent e) {
        Textbox textBox = editor.getActiveTextbox();
        if (textBox != null) {
            editor.getTextEditsManager().acceptChanges();
            int selStart = textBox.getSelectionStart();
            int selEnd = textBox.getSelectionEnd();
            int pos = textBox.getCaretPosition();

            StyledDocument doc = textBox.getDocument();
            Element par = doc.getParagraphElement(pos);
            AttributeSet oldAttrs = par.getAttributes();
            // The base indent is read only from the caret's paragraph, so every selected paragraph
            // gets that value plus 18: with the caret paragraph at 0 and another selected
            // paragraph at 36, both end at 18.
            float leftIndent = StyleConstants.getLeftIndent(oldAttrs);

            MutableAttributeSet newAttrs = new SimpleAttributeSet();
            StyleConstants.setLeftIndent(newAttrs, leftIndent + 18);

            // With replace set to false, only the left indent is merged and each paragraph keeps
            // its other attributes; an empty selection still changes the paragraph that holds
            // selStart.
            doc.setParagraphAttributes(selStart, selEnd - selStart, newAttrs, false);
            editor.getFormattingToolBar().setParagraphAttributes(doc.getParagraphElement(textBox.getCaretPosition()).getAttributes());
            textBox.repaint();
            editor.getTextEditsManager().addOperation(StyleConstants.RightIndent);
            editor.getTextEditsManager().acceptChanges();
        }
    }

    @Override
    public String getActionKey() {
        return "action.RightIndentAction";
    }

    @Override
    public String getIconKey() {
        return "tbr.btn.RightIndent";
    }

}
