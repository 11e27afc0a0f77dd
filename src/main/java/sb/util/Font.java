package sb.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * The default font of a book, held as text attributes (family, size, style, colours).
 */
public class Font {

    private final SimpleAttributeSet attrs;

    public Font(AttributeSet attrs) {
        // Takes a copy of the attributes, so later edits to the caller's set don't change this
        // font.
        this.attrs = new SimpleAttributeSet(attrs);
    }

    public AttributeSet getFontAttributeSet() {
        return attrs;
    }
}
