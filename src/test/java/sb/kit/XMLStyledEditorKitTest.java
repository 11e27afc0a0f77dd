package sb.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import sb.util.SBDocument;
import sb.util.XmlMarkupUtil;

public class XMLStyledEditorKitTest {

    @Test
    public void styledTextSurvivesTheKitsXml() throws Exception {
        SBDocument doc = new SBDocument();
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        StyleConstants.setFontSize(bold, 18);
        SimpleAttributeSet red = new SimpleAttributeSet();
        StyleConstants.setForeground(red, Color.RED);
        StyleConstants.setFontFamily(red, "Serif");
        doc.insertString(0, "Bold title", bold);
        doc.insertString(doc.getLength(), "\nRed <second> & last", red);
        SimpleAttributeSet centered = new SimpleAttributeSet();
        StyleConstants.setAlignment(centered, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, 1, centered, false);

        String xml = XmlMarkupUtil.writeMarkup(doc);
        assertTrue(xml, xml.startsWith("<document>"));

        SBDocument back = XmlMarkupUtil.parseDocument(xml);
        assertEquals("Bold title\nRed <second> & last", back.getText());
        assertEquals(2, back.getDefaultRootElement().getElementCount());

        AttributeSet first = back.getCharacterElement(0).getAttributes();
        assertTrue(StyleConstants.isBold(first));
        assertEquals(18, StyleConstants.getFontSize(first));
        assertEquals(StyleConstants.ALIGN_CENTER,
                StyleConstants.getAlignment(back.getParagraphElement(0).getAttributes()));

        int second = back.getText().indexOf("Red");
        AttributeSet last = back.getCharacterElement(second).getAttributes();
        assertFalse(StyleConstants.isBold(last));
        assertEquals(Color.RED, StyleConstants.getForeground(last));
        assertEquals("Serif", StyleConstants.getFontFamily(last));
        assertEquals(StyleConstants.ALIGN_LEFT,
                StyleConstants.getAlignment(back.getParagraphElement(second).getAttributes()));
        // written again, the text gives the same XML
        assertEquals(xml, XmlMarkupUtil.writeMarkup(back));
    }

    @Test
    public void keywordMarkupAndEmptyParagraphsAreKept() throws Exception {
        SBDocument doc = new SBDocument();
        doc.insertString(0, "see the key word\n\nend", new SimpleAttributeSet());
        doc.markKeyword(8, 3);

        SBDocument back = XmlMarkupUtil.parseDocument(XmlMarkupUtil.writeMarkup(doc));
        assertEquals("see the key word\n\nend", back.getText());
        assertEquals(3, back.getDefaultRootElement().getElementCount());
        assertTrue(back.isInsideKeyword(9));
        assertFalse(back.isInsideKeyword(12));
        assertEquals(SBDocument.KEYWORD_COLOR, StyleConstants.getForeground(back.getCharacterElement(9).getAttributes()));
    }

    @Test
    public void bulletsAreParagraphTextThatCannotBeTypedInto() throws Exception {
        SBDocument doc = new SBDocument();
        doc.insertString(0, "one\ntwo", new SimpleAttributeSet());
        doc.setNumberings(0, doc.getLength(), true, 1);
        assertEquals("1.\tone\n2.\ttwo", doc.getText());
        assertTrue(doc.isInsideBN(1));
        doc.insertString(1, "x", new SimpleAttributeSet());
        assertEquals("1.\tone\n2.\ttwo", doc.getText());

        // a new line in a numbered paragraph gets the next number
        doc.insertString(doc.getText().indexOf("one") + 3, "\nthree", new SimpleAttributeSet());
        assertEquals("1.\tone\n2.\tthree\n3.\ttwo", doc.getText());

        SBDocument back = XmlMarkupUtil.parseDocument(XmlMarkupUtil.writeMarkup(doc));
        Element par = back.getParagraphElement(back.getText().indexOf("two"));
        XMLStyledDocument.BNInfo bn = (XMLStyledDocument.BNInfo) par.getAttributes().getAttribute(XMLStyledDocument.BN_ATTRIBUTE);
        assertEquals(3, bn.number);

        back.clearBN(0, back.getLength());
        assertEquals("one\nthree\ntwo", back.getText());
    }

    @Test
    public void theDialogsOneRunMarkupReadsAsItsWord() throws Exception {
        // KeywordDialog and WeblinkDialog show the selected word as one run after a '_'
        assertEquals("again", XmlMarkupUtil.parseDocument("<document><p><t>_again</t></p></document>").getText());
    }
}
