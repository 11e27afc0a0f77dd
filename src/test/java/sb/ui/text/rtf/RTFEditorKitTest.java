/*
 * Reads a short RTF string with the program's RTFEditorKit into an SBDocument. It then checks the
 * plain text, the bold run, and the font family and size of the first character.
 */
package sb.ui.text.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.swing.text.StyleConstants;

import org.junit.Test;

import sb.util.SBDocument;

public class RTFEditorKitTest {

    /**
     * RTF gives fs in half-points, so fs24 is the 12-point size asserted below. The group around
     * "bold" makes only that word bold.
     */
    private static final String RTF = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}"
            + "\\f0\\fs24 Hello {\\b bold} world.\\par\n"
            + "Second line\\par\n}";

    @Test
    public void readsTextAndStyleIntoTheProgramsDocument() throws Exception {
        SBDocument doc = new SBDocument();
        new RTFEditorKit().read(new StringReader(RTF), doc, 0);

        // The final par is expected to leave no trailing newline in getText.
        assertEquals("Hello bold world.\nSecond line", doc.getText());
        int b = doc.getText().indexOf("bold");
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(b).getAttributes()));
        assertFalse(StyleConstants.isBold(doc.getCharacterElement(0).getAttributes()));
        assertEquals(12, StyleConstants.getFontSize(doc.getCharacterElement(0).getAttributes()));
        assertEquals("Helvetica", StyleConstants.getFontFamily(doc.getCharacterElement(0).getAttributes()));
    }
}
