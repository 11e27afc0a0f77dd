/*
 * Reads and writes Swing styled documents as XML under its own content type, with byte streams
 * always decoded and encoded as UTF-8. Reading buffers the whole input first. Input that doesn't
 * start with '<' after trimming goes in as plain text. Otherwise a SAX Handler inserts each run as
 * its element closes and records where each paragraph starts, and the paragraph attributes are
 * applied only after the parse has finished. Writing is left entirely to KitXMLWriter.
 */
package sb.kit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sb.kit.writer.KitXMLWriter;

/**
 * Editor kit that reads and writes styled text as the XML of {@link KitXMLWriter}.
 * Text that isn't XML is read as plain text.
 */
public class XMLStyledEditorKit extends StyledEditorKit {

    public static final String CONTENT_TYPE = "text/sbml";

    public String getContentType() {
        return CONTENT_TYPE;
    }

    public Document createDefaultDocument() {
        return new XMLStyledDocument();
    }

    /**
     * The byte stream is decoded as UTF-8 whatever the platform default is, so files read the same
     * on every machine.
     */
    public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
        read(new InputStreamReader(in, "UTF-8"), doc, pos);
    }

    public void write(OutputStream out, Document doc, int pos, int len) throws IOException, BadLocationException {
        write(new OutputStreamWriter(out, "UTF-8"), doc, pos, len);
    }

    /**
     * Inserts the text read at pos. Into an {@link XMLStyledDocument} the text goes in
     * without the checks its subclasses make on typing.
     */
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        // The whole input is buffered so it can be tested for a leading '<' and then parsed again
        // from a StringReader.
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        String content = sb.toString();
        // Leading whitespace is ignored, so "  <p>" counts as markup. "Hello" or empty input goes
        // in unchanged at pos with no attributes.
        if (!content.trim().startsWith("<")) {
            insert(doc, pos, content, null);
            return;
        }
        Reader reader = new StringReader(content);
        Handler handler = new Handler(doc, pos);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The markup has no DTD; refusing one keeps external entities from being read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new InputSource(reader), handler);
        } catch (SAXException e) {
            // insertText wraps a BadLocationException in a SAXException; it is unwrapped here so
            // callers get it as if it came from a plain insert. Any other parse error becomes an
            // IOException.
            if (e.getException() instanceof BadLocationException) {
                throw (BadLocationException) e.getException();
            }
            throw new IOException(e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        }
        // This is not reached if the parse fails, so text already inserted keeps no paragraph
        // attributes.
        handler.applyParagraphs();
    }

    public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
        // The cast means a Document that isn't a StyledDocument fails with ClassCastException.
        new KitXMLWriter(out, (StyledDocument) doc, pos, len).write();
    }

    private static void insert(Document doc, int pos, String text, AttributeSet attrs) throws BadLocationException {
        // Other documents get an ordinary insertString.
        if (doc instanceof XMLStyledDocument) {
            ((XMLStyledDocument) doc).superInsertString(pos, text, attrs);
        } else {
            doc.insertString(pos, text, attrs);
        }
    }

    /**
     * Inserts the runs as they are parsed and sets the paragraph attributes at the end, once
     * the paragraphs exist.
     */
    private static class Handler extends DefaultHandler {
        /**
         * Handled like KitXMLWriter.CONTENT, except that its text is cut at its end up to the
         * first '_'.
         */
        private static final String TEXT = "t";
        private final Document doc;
        /**
         * The offset for the next insert, advanced by the length of each string inserted.
         */
        private int pos;
        /**
         * Parallel lists: index i holds the start offset and the attributes of the i-th paragraph
         * element.
         */
        private final List<Integer> parStarts = new ArrayList<Integer>();
        private final List<AttributeSet> parAttrs = new ArrayList<AttributeSet>();
        /**
         * Also used for the line end between paragraphs, because insertText always inserts with
         * these attributes.
         */
        private MutableAttributeSet runAttrs = new SimpleAttributeSet();
        private final StringBuilder text = new StringBuilder();
        /**
         * Characters are kept only while inside a run, so whitespace between elements is dropped.
         */
        private boolean inRun;

        Handler(Document doc, int pos) {
            this.doc = doc;
            this.pos = pos;
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (KitXMLWriter.PARAGRAPH.equals(qName)) {
                // Two paragraphs holding "ab" and "cd", read at 0, give "ab" at 0, then "\n" at 2
                // with the attributes of "ab", then "cd" at 3. No line end follows the last
                // paragraph.
                if (!parStarts.isEmpty()) {
                    // the line end of the previous paragraph, with the attributes of its last run
                    insertText("\n");
                }
                // Recorded after the line end, so the start is the first offset of the new
                // paragraph (3 in the example).
                parStarts.add(pos);
                parAttrs.add(read(atts));
            } else if (KitXMLWriter.CONTENT.equals(qName) || TEXT.equals(qName)) {
                // Each run starts from attributes built only from its own XML attributes.
                runAttrs = read(atts);
                text.setLength(0);
                inRun = true;
            }
        }

        public void characters(char[] ch, int start, int length) {
            if (inRun) {
                // One run's text may arrive over several calls, so it is appended.
                text.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (TEXT.equals(qName)) {
                // a plain run the dialogs write: the text follows the first '_'
                text.delete(0, text.indexOf("_") + 1);
            }
            if (KitXMLWriter.CONTENT.equals(qName) || TEXT.equals(qName)) {
                inRun = false;
                // An empty run inserts nothing. At the document's end, its attributes replace
                // those of the character at pos, which is the closing line end.
                if (text.length() > 0) {
                    insertText(text.toString());
                } else if (doc instanceof StyledDocument && pos == doc.getLength()) {
                    // an empty run at the end: the attributes of the closing line end
                    ((StyledDocument) doc).setCharacterAttributes(pos, 1, runAttrs, true);
                }
            }
        }

        private void insertText(String s) throws SAXException {
            try {
                insert(doc, pos, s, runAttrs);
                // pos moves only after a successful insert, and the exception is wrapped because
                // SAX callbacks may throw only SAXException.
                pos += s.length();
            } catch (BadLocationException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Each XML attribute goes to KitXMLWriter.addAttribute by qualified name and value; an
         * element with no attributes gives an empty set.
         */
        private static MutableAttributeSet read(Attributes atts) {
            MutableAttributeSet set = new SimpleAttributeSet();
            for (int i = 0; i < atts.getLength(); i++) {
                KitXMLWriter.addAttribute(set, atts.getQName(i), atts.getValue(i));
            }
            return set;
        }

        /**
         * A plain Document gets no paragraph attributes. Each set is copied and given the default
         * style as its resolve parent, so anything it leaves out resolves there. Length 0 touches
         * only the paragraph holding the start, and replace=true drops its earlier paragraph
         * attributes.
         */
        void applyParagraphs() {
            if (!(doc instanceof StyledDocument)) {
                return;
            }
            StyledDocument sdoc = (StyledDocument) doc;
            for (int i = 0; i < parStarts.size(); i++) {
                MutableAttributeSet a = new SimpleAttributeSet(parAttrs.get(i));
                a.setResolveParent(sdoc.getStyle(StyleContext.DEFAULT_STYLE));
                sdoc.setParagraphAttributes(parStarts.get(i), 0, a, true);
            }
        }
    }
}
