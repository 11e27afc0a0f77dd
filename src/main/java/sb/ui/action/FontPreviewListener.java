package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

/**
 * Shows the font dialog's attributes in its preview pane: the font's name, written in that font.
 */
public class FontPreviewListener implements ActionListener {
    private final JEditorPane preview;
    private AttributeSet attributes = SimpleAttributeSet.EMPTY;

    public FontPreviewListener(JEditorPane preview) {
        this.preview = preview;
    }

    public void setAttributes(AttributeSet attributes) {
        this.attributes = attributes;
    }

    public void actionPerformed(ActionEvent e) {
        Document doc = preview.getDocument();
        try {
            doc.remove(0, doc.getLength());
            doc.insertString(0, StyleConstants.getFontFamily(attributes), attributes);
        } catch (BadLocationException ex) {
            Logger.getLogger(getClass()).debug("", ex);
        }
    }
}
