/*
 * Removes the background (highlight) attribute from the active textbox's selected text and from
 * its input attributes, and resets the highlight stripe icon to no color. Pending text edits are
 * accepted both before and after the change.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.ui.ColorDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SBDocument;
import sb.widget.ColorStripeIcon;

public class NoHighlightListener implements ActionListener {

    private final Editor editor;
    private ColorDialog swatch;
    private ColorStripeIcon icn;

    public NoHighlightListener(Editor editor, ColorDialog swatch, ColorStripeIcon icn) {
        this.editor = editor;
        this.swatch = swatch;
        this.icn = icn;
    }

    public void actionPerformed(ActionEvent e) {
        swatch.setVisible(false);
        icn.setColor(null);
        editor.getDrawingToolBar().repaint();
        editor.getFormattingToolBar().repaint();

        editor.getTextEditsManager().acceptChanges();

        Textbox textBox = editor.getActiveTextbox();
        if (textBox != null) {
            String text = textBox.getSelectedText();
            // With nothing selected the document is left alone, but the input attributes below are
            // still cleared.
            if (text == null || text.length() == 0) {
                // do nothing
            } else {
                SBDocument doc = textBox.getDocument();
                int selStart = textBox.getSelectionStart();
                int selEnd = textBox.getSelectionEnd();
                if (selStart != selEnd) {
                    // The operation is registered with the text edits manager before the document
                    // changes.
                    editor.getTextEditsManager().addOperation(StyleConstants.Background);
                    doc.removeCharacterAttribute(selStart, selEnd - selStart, StyleConstants.Background);
                    // Moving the selection start to its end collapses the selection; for example,
                    // a selection from 4 to 10 becomes a caret at 10.
                    textBox.setSelectionStart(selEnd);
                }
            }
            MutableAttributeSet attrs = ((StyledEditorKit) textBox.getTextPane().getEditorKit()).getInputAttributes();
            attrs.removeAttribute(StyleConstants.Background);
            editor.getTextEditsManager().acceptChanges();
        }

    }

}
