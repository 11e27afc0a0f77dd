package sb.ui.text.rtf;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import sb.kit.XMLStyledDocument;
import sb.util.FontConverter;

/**
 * Reads RTF with the JDK's RTF kit into a scratch document, then copies the text into the
 * target with the attributes the program's text keeps (font, size, style, colours, paragraph
 * layout). Into an {@link XMLStyledDocument} the text goes in without the typing checks.
 */
public class RTFEditorKit extends javax.swing.text.rtf.RTFEditorKit {

    private static final Object[] CHARACTER_KEYS = {
        StyleConstants.FontFamily, StyleConstants.FontSize, StyleConstants.Bold,
        StyleConstants.Italic, StyleConstants.Underline, StyleConstants.StrikeThrough,
        StyleConstants.Superscript, StyleConstants.Subscript, StyleConstants.Foreground,
        StyleConstants.Background
    };

    private static final Object[] PARAGRAPH_KEYS = {
        StyleConstants.Alignment, StyleConstants.FirstLineIndent, StyleConstants.LeftIndent,
        StyleConstants.RightIndent, StyleConstants.LineSpacing, StyleConstants.SpaceAbove,
        StyleConstants.SpaceBelow
    };

    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        // A plain document has nowhere to put the attributes, so the RTF is read straight into it
        // at pos.
        if (!(doc instanceof StyledDocument)) {
            super.read(in, doc, pos);
            return;
        }
        // Read from 0 so that offsets in the scratch document start at zero; copies into the
        // target are placed from pos.
        DefaultStyledDocument rtf = new DefaultStyledDocument();
        super.read(in, rtf, 0);
        StyledDocument target = (StyledDocument) doc;
        int length = rtf.getLength();
        // the RTF reader ends the text with the line end of the last \par
        if (length > 0 && rtf.getText(length - 1, 1).equals("\n")) {
            length--;
        }
        Element root = rtf.getDefaultRootElement();
        int offset = pos;
        for (int i = 0; i < root.getElementCount(); i++) {
            Element par = root.getElement(i);
            int parStart = offset;
            for (int j = 0; j < par.getElementCount(); j++) {
                Element run = par.getElement(j);
                // Runs are cut at the shortened length: with a length of 10, a run from 8 to 11
                // copies only 8 to 10.
                int end = Math.min(run.getEndOffset(), length);
                if (end > run.getStartOffset()) {
                    String text = rtf.getText(run.getStartOffset(), end - run.getStartOffset());
                    insert(target, offset, text, copy(run.getAttributes(), CHARACTER_KEYS));
                    // The target offset moves by what was inserted, so the next run follows it.
                    offset += text.length();
                }
            }
            // Paragraphs that added no text get no attributes; a zero-length range sets the
            // paragraph at parStart, and false merges rather than replaces.
            if (offset > parStart) {
                target.setParagraphAttributes(parStart, 0, copy(par.getAttributes(), PARAGRAPH_KEYS), false);
            }
        }
    }

    private static void insert(StyledDocument doc, int pos, String text, AttributeSet attrs)
            throws BadLocationException {
        if (doc instanceof XMLStyledDocument) {
            ((XMLStyledDocument) doc).superInsertString(pos, text, attrs);
        } else {
            doc.insertString(pos, text, attrs);
        }
    }

    /**
     * The given attributes of a set, its resolved values included; sizes are turned from
     * points into the sizes the program's text holds.
     */
    private static MutableAttributeSet copy(AttributeSet from, Object[] keys) {
        MutableAttributeSet to = new SimpleAttributeSet();
        for (Object key : keys) {
            Object value = from.getAttribute(key);
            if (value != null) {
                if (key == StyleConstants.FontSize) {
                    // intValue drops fractions, so a 10.5 point size is converted as 10.
                    value = FontConverter.getJavaSizeForRealSize(((Number) value).intValue());
                }
                to.addAttribute(key, value);
            }
        }
        return to;
    }
}
