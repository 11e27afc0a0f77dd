package sb.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain text model of a field that holds at most a given number of characters; the part of an
 * insert that doesn't fit is dropped with a beep.
 */
public class MaxLengthDocument extends PlainDocument {

    private final int maxLength;

    public MaxLengthDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        // With 8 of 10 characters used, a 5-character paste keeps its first 2 and beeps.
        int room = maxLength - getLength();
        if (str.length() > room) {
            Toolkit.getDefaultToolkit().beep();
            // Math.max keeps substring from failing when room is negative.
            str = str.substring(0, Math.max(0, room));
        }
        // Nothing is inserted when no room is left.
        if (str.length() > 0) {
            super.insertString(offset, str, a);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }
}
