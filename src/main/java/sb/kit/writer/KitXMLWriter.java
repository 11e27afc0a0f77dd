/*
 * Converts a range of a Swing styled document into the program's XML and reads attribute values
 * back from it. The static block fills a table once, through key, that ties each supported
 * attribute to its XML name and a type code. encode and decode switch on that code to turn values
 * into text and back. write walks the root's paragraphs that overlap the range and writes each
 * paragraph's attributes. It then writes that paragraph's character runs, clipped to the range,
 * through writeRun and writeAttributes, and escape is applied to all text and attribute values.
 * addAttribute and decode are static, so reading needs no writer instance.
 */
package sb.kit.writer;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import sb.kit.XMLStyledDocument;
import sb.model.LineStyle;
import sb.util.PageNumber;
import sb.util.PageNumberType;

/**
 * Writes the styled text of a document as the program's XML:
 * <pre>
 * &lt;document&gt;
 *   &lt;p Alignment="1"&gt;&lt;c family="Arial" size="12" bold="true"&gt;text&lt;/c&gt;...&lt;/p&gt;
 *   ...
 * &lt;/document&gt;
 * </pre>
 * One <code>p</code> per paragraph with its paragraph attributes, one <code>c</code> per run of
 * characters with its character attributes. Only the attributes named in this class are kept;
 * {@link #decode(String, String)} reads a value back.
 */
public class KitXMLWriter {

    public static final String DOCUMENT = "document";
    public static final String PARAGRAPH = "p";
    public static final String CONTENT = "c";

    /**
     * Type codes held in TYPES. encode handles BOOLEAN, INTEGER and FLOAT in its default branch;
     * decode handles STRING in its default branch.
     */
    private static final int STRING = 0, BOOLEAN = 1, INTEGER = 2, FLOAT = 3, COLOR = 4,
            LINE_STYLE = 5, PAGE_NUMBER = 6, BN = 7, TABS = 8;

    /** XML name -> attribute key */
    private static final Map<String, Object> KEYS = new LinkedHashMap<String, Object>();
    /** XML name -> value type */
    private static final Map<String, Integer> TYPES = new LinkedHashMap<String, Integer>();
    /** attribute key -> XML name */
    private static final Map<Object, String> NAMES = new LinkedHashMap<Object, String>();

    static {
        key("family", StyleConstants.FontFamily, STRING);
        key("size", StyleConstants.FontSize, INTEGER);
        key("bold", StyleConstants.Bold, BOOLEAN);
        key("italic", StyleConstants.Italic, BOOLEAN);
        key("underline", StyleConstants.Underline, BOOLEAN);
        key("strikethrough", StyleConstants.StrikeThrough, BOOLEAN);
        key("superscript", StyleConstants.Superscript, BOOLEAN);
        key("subscript", StyleConstants.Subscript, BOOLEAN);
        key("foreground", StyleConstants.Foreground, COLOR);
        key("background", StyleConstants.Background, COLOR);
        key("UnderlineLineStyle", "UnderlineLineStyle", LINE_STYLE);
        key("UnderlineLineColor", "UnderlineLineColor", COLOR);
        key("DoubleStrikeThrough", "DoubleStrikeThrough", BOOLEAN);
        key("sbkw", "sbkw", STRING);
        key("sbwl", "sbwl", STRING);
        key("id", "id", STRING);
        key("word", "word", STRING);
        key("sbpgnm", "sbpgnm", PAGE_NUMBER);
        key("sbpgref", "sbpgref", STRING);
        key("Alignment", StyleConstants.Alignment, INTEGER);
        key("FirstLineIndent", StyleConstants.FirstLineIndent, FLOAT);
        key("LeftIndent", StyleConstants.LeftIndent, FLOAT);
        key("RightIndent", StyleConstants.RightIndent, FLOAT);
        key("LineSpacing", StyleConstants.LineSpacing, FLOAT);
        key("SpaceAbove", StyleConstants.SpaceAbove, FLOAT);
        key("SpaceBelow", StyleConstants.SpaceBelow, FLOAT);
        key("TabSet", StyleConstants.TabSet, TABS);
        key("DefaultTabStopWidth", "DefaultTabStopWidth", FLOAT);
        key(XMLStyledDocument.BN_ATTRIBUTE, XMLStyledDocument.BN_ATTRIBUTE, BN);
    }

    /**
     * Fills all three maps together, so a registered name and its key always map to each other.
     */
    private static void key(String name, Object key, int type) {
        KEYS.put(name, key);
        TYPES.put(name, type);
        NAMES.put(key, name);
    }

    private final Writer out;
    private final StyledDocument doc;
    private final int pos;
    private final int len;

    /**
     * pos is used as given; len may reach past the document's end because write clamps the range
     * end to the document length.
     */
    public KitXMLWriter(Writer out, StyledDocument doc, int pos, int len) {
        this.out = out;
        this.doc = doc;
        this.pos = pos;
        this.len = len;
    }

    /**
     * Writes the paragraphs that overlap the range, with the part of their text inside it.
     */
    public void write() throws IOException, BadLocationException {
        // end is exclusive for text but is also passed to getElementIndex, so a paragraph that
        // starts exactly at end is included. For example, paragraphs 0..5 and 5..10 with pos 0 and
        // len 5 give first 0 and last 1, and the second paragraph has no text in range, so it
        // comes out as an empty p.
        int end = Math.min(pos + len, doc.getLength());
        out.write('<' + DOCUMENT + '>');
        Element root = doc.getDefaultRootElement();
        int first = root.getElementIndex(pos);
        int last = root.getElementIndex(end);
        for (int i = first; i <= last; i++) {
            Element par = root.getElement(i);
            out.write('<' + PARAGRAPH);
            writeAttributes(par.getAttributes());
            out.write('>');
            boolean written = false;
            for (int j = 0; j < par.getElementCount(); j++) {
                Element run = par.getElement(j);
                // Clips the run to the range: a run 0..5 with pos 2 gives s 2 and e 5; a run
                // wholly outside gives e <= s and is skipped.
                int s = Math.max(run.getStartOffset(), pos);
                int e = Math.min(run.getEndOffset(), end);
                if (e > s) {
                    String text = doc.getText(s, e - s);
                    // The closing p tag stands for the paragraph's newline, so the newline is cut
                    // from the run text; a run holding only the newline becomes empty and is not
                    // written as text.
                    if (text.endsWith("\n")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    if (text.length() > 0) {
                        writeRun(run.getAttributes(), text);
                        written = true;
                    }
                }
            }
            if (!written) {
                // an empty paragraph keeps the attributes of its line end
                writeRun(par.getElement(par.getElementCount() - 1).getAttributes(), "");
            }
            out.write("</" + PARAGRAPH + '>');
        }
        out.write("</" + DOCUMENT + '>');
        // The writer is flushed but left open; closing it stays with the caller.
        out.flush();
    }

    private void writeRun(AttributeSet attrs, String text) throws IOException {
        out.write('<' + CONTENT);
        writeAttributes(attrs);
        // An empty run becomes a self-closing c element, which keeps its attributes without text.
        if (text.length() == 0) {
            out.write("/>");
            return;
        }
        out.write('>');
        out.write(escape(text));
        out.write("</" + CONTENT + '>');
    }

    private void writeAttributes(AttributeSet attrs) throws IOException {
        // An attribute is written only if its key was registered and encode accepts its value's
        // class; other keys and mistyped values are skipped silently.
        Enumeration<?> names = attrs.getAttributeNames();
        while (names.hasMoreElements()) {
            Object key = names.nextElement();
            String name = NAMES.get(key);
            String value = name == null ? null : encode(name, attrs.getAttribute(key));
            if (value != null) {
                // The value sits inside double quotes, which escape turns into &quot;.
                out.write(' ' + name + "=\"" + escape(value) + '"');
            }
        }
    }

    /**
     * Adds the attributes named in an element of the XML to a set; unknown ones are ignored.
     */
    public static void addAttribute(MutableAttributeSet attrs, String name, String value) {
        // An unknown name gives a null key and is ignored; a value decode cannot read comes back
        // null and is not added, so a bad attribute leaves the set unchanged.
        Object key = KEYS.get(name);
        if (key != null) {
            Object v = decode(name, value);
            if (v != null) {
                attrs.addAttribute(key, v);
            }
        }
    }

    /**
     * name always comes from NAMES here, so TYPES has an entry for it. Each branch returns null
     * when the value is not of the class its type expects, which tells writeAttributes to skip it.
     */
    private static String encode(String name, Object value) {
        switch (TYPES.get(name)) {
            case COLOR:
                return value instanceof Color ? colorToHex((Color) value) : null;
            case LINE_STYLE:
                return value instanceof LineStyle ? ((LineStyle) value).name() : null;
            case PAGE_NUMBER:
                if (value instanceof PageNumber) {
                    PageNumber pn = (PageNumber) value;
                    return pn.getType() + ":" + pn.getId();
                }
                return null;
            case TABS:
                if (!(value instanceof TabSet)) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                TabSet tabs = (TabSet) value;
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    TabStop t = tabs.getTab(i);
                    // Each stop becomes position:alignment:leader, and stops are joined by
                    // semicolons. For example, stops at 36 and 72 with alignment and leader 0 give
                    // "36.0:0:0;72.0:0:0".
                    sb.append(i > 0 ? ";" : "").append(t.getPosition()).append(':')
                            .append(t.getAlignment()).append(':').append(t.getLeader());
                }
                return sb.toString();
            case BN:
                return value instanceof XMLStyledDocument.BNInfo ? value.toString() : null;
            case STRING:
                return value instanceof String ? (String) value : null;
            default:
                return value instanceof Boolean || value instanceof Number ? value.toString() : null;
        }
    }

    /**
     * The value of an attribute as written by this class; null if it can't be read.
     */
    public static Object decode(String name, String value) {
        try {
            // An unknown name makes TYPES.get return null, and unboxing that throws
            // NullPointerException. That case is caught below and turned into null, as are a null
            // value, a bad number, an unknown enum constant and a missing colon.
            switch (TYPES.get(name)) {
                case BOOLEAN:
                    // Boolean.valueOf never fails: any text other than "true", ignoring case,
                    // reads as false.
                    return Boolean.valueOf(value);
                case INTEGER:
                    return Integer.valueOf(value.trim());
                case FLOAT:
                    return Float.valueOf(value.trim());
                case COLOR:
                    return hexToColor(value);
                case LINE_STYLE:
                    return LineStyle.valueOf(value);
                case PAGE_NUMBER:
                    // Splits at the first colon: the part before it is read as a PageNumberType
                    // constant name and the rest as a long id. Without a colon, i is -1 and
                    // substring throws, which gives null.
                    int i = value.indexOf(':');
                    return new PageNumber(PageNumberType.valueOf(value.substring(0, i)),
                            Long.parseLong(value.substring(i + 1)));
                case TABS:
                    // An empty string would split into one empty part that cannot be parsed. It is
                    // therefore read as a tab set with no stops, the form encode writes for an
                    // empty set.
                    if (value.length() == 0) {
                        return new TabSet(new TabStop[0]);
                    }
                    String[] parts = value.split(";");
                    TabStop[] stops = new TabStop[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        // A part with fewer than three fields throws, and the whole tab set then
                        // decodes to null.
                        String[] t = parts[j].split(":");
                        stops[j] = new TabStop(Float.parseFloat(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
                    }
                    return new TabSet(stops);
                case BN:
                    return XMLStyledDocument.BNInfo.valueOf(value);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * "#rrggbb" for a colour.
     */
    public static String colorToHex(Color color) {
        // Two lowercase hex digits per channel, with alpha dropped; red 255, green 0 and blue 128
        // give "#ff0080".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * The colour of "#rrggbb" (or "rrggbb").
     */
    public static Color hexToColor(String hex) {
        String s = hex.startsWith("#") ? hex.substring(1) : hex;
        // new Color(int) uses only the low 24 bits and makes the colour opaque.
        return new Color(Integer.parseInt(s, 16));
    }

    /**
     * XML escapes; characters XML can't hold (controls other than tab) are left out.
     */
    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\t':
                    // A tab is written as a character reference because XML parsers turn a literal
                    // tab in an attribute value into a space.
                    sb.append("&#9;");
                    break;
                default:
                    // Other control characters, including newline and carriage return, are
                    // dropped, as are U+FFFE and U+FFFF; surrogate halves pass through unchanged.
                    if (ch >= 0x20 && ch != 0xfffe && ch != 0xffff) {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
