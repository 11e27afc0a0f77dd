/*
 * Checks whole-book replacement on a six-page book whose first content page holds two text boxes
 * and one idea. With the all-in-book flag off, only text box text changes; with it on, idea names
 * change too, and matching ignores case in both modes. The processor is subclassed with empty
 * refresh and repaint hooks so it runs without any editor views.
 */
package sb.biz;

import static org.junit.Assert.assertEquals;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;

import org.junit.Before;
import org.junit.Test;

import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.util.SBDocument;
import sb.util.XmlMarkupUtil;

public class FindReplaceProcessorTest {
    private Selnovik book;
    private TextThingy first;
    private TextThingy second;
    private Idea idea;
    /** A processor without editor views to refresh. */
    private final FindReplaceProcessor processor = new FindReplaceProcessor(null) {
        @Override
        protected void refreshTextbox(TextThingy thingy) {
        }

        @Override
        protected void repaint(Idea idea) {
        }
    };

    @Before
    public void createBook() throws BadLocationException {
        book = new Selnovik(new BookMetadata("B1"));
        Booklet content = new Booklet(book, BookletType.BOOK);
        content.addPage(new Page("FC", PageType.FRONT_COVER, -1));
        content.addPage(new Page("IFC", PageType.INSIDE_FRONT_COVER, 0));
        Page page = new Page("P1", PageType.CONTENT_PAGE, 1);
        content.addPage(page);
        content.addPage(new Page("P2", PageType.CONTENT_PAGE, 2));
        content.addPage(new Page("IBC", PageType.INSIDE_BACK_COVER, 0));
        content.addPage(new Page("BC", PageType.BACK_COVER, -1));
        book.setContent(content);

        first = textbox(page, "T1", "Cat and cat");
        second = textbox(page, "T2", "A cow, a cat.");
        idea = new Idea("I1");
        idea.setName("cat idea");
        page.addIdea(idea);
    }

    private static TextThingy textbox(Page page, String code, String text) throws BadLocationException {
        // The box's data is built by inserting plain text into a parsed empty document and writing
        // that back as markup, so the stored data is markup rather than raw text.
        SBDocument doc = XmlMarkupUtil.parseDocument("");
        doc.insertString(0, text, SimpleAttributeSet.EMPTY);
        TextThingy thingy = new TextThingy(code);
        thingy.setData(XmlMarkupUtil.writeMarkup(doc));
        page.addThingy(thingy);
        return thingy;
    }

    @Test
    public void textboxesOnlyLeavesIdeas() {
        processor.setAllInBook(false);
        // Three matches: "Cat" and "cat" in the first box and "cat" in the second; the idea's
        // "cat" is not counted.
        assertEquals(3, processor.replaceAll(book, "cat", "dog", null));
        assertEquals("dog and dog", processor.getText(first).trim());
        assertEquals("A cow, a dog.", processor.getText(second).trim());
        assertEquals("cat idea", idea.getName());
    }

    @Test
    public void allInBookReplacesIdeasToo() {
        processor.setAllInBook(true);
        // Four matches: the three in the boxes plus the idea name, all found by an upper-case
        // search of lower- and mixed-case text.
        assertEquals(4, processor.replaceAll(book, "CAT", "dog", null));
        assertEquals("dog idea", idea.getName());
        assertEquals("A cow, a dog.", processor.getText(second).trim());
        // A second pass finds nothing, since every match was already replaced.
        assertEquals(0, processor.replaceAll(book, "cat", "dog", null));
    }
}
