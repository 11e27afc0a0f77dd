/*
 * Exercises the page handler on a book of four content pages between a cover and inside cover at
 * each end. Inserting, deleting and restoring content pages must keep their order and number them
 * from 1 up. A delete that would leave one content page of four is refused, and a repeat pattern
 * whose last page is deleted is pulled back onto the page before. The refresh hook is overridden
 * empty so no editor is needed.
 */
package sb.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.Page;
import sb.model.PageType;
import sb.model.RepeatType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.UnableDeletePageException;

public class PagesHandlerTest {
    private Booklet content;
    private List<Page> original;
    /** A handler whose editor views are not there to refresh. */
    private final PagesHandler handler = new PagesHandler(null) {
        @Override
        protected void refresh(Booklet booklet, Page page) {
        }
    };

    @Before
    public void createBook() {
        Selnovik book = new Selnovik(new BookMetadata("B1"));
        content = new Booklet(book, BookletType.BOOK);
        content.addPage(new Page("FC", PageType.FRONT_COVER, -1));
        content.addPage(new Page("IFC", PageType.INSIDE_FRONT_COVER, 0));
        for (int i = 1; i <= 4; i++) {
            content.addPage(new Page("P" + i, PageType.CONTENT_PAGE, i));
        }
        content.addPage(new Page("IBC", PageType.INSIDE_BACK_COVER, 0));
        content.addPage(new Page("BC", PageType.BACK_COVER, -1));
        book.setContent(content);
        original = content.getContentTypePages();
    }

    /**
     * Checks the content pages against the expected list, that they are numbered 1 to n in that
     * order, and that the four cover pages still make up the rest of the total.
     */
    private void assertContent(Page... expected) {
        assertEquals(Arrays.asList(expected), content.getContentTypePages());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(i + 1, expected[i].getPageNumber());
        }
        assertEquals(expected.length + 4, content.getPages().size());
    }

    @Test
    public void insertDeleteAndRestoreKeepOrderAndNumbers() {
        // Two pages inserted at position 2 land between P1 and P2.
        List<Page> added = handler.insert(content, 2, 2, false);
        Page p1 = original.get(0), p2 = original.get(1), p3 = original.get(2), p4 = original.get(3);
        assertContent(p1, added.get(0), added.get(1), p2, p3, p4);

        // Deleting two pages from position 3 removes the second inserted page and P2, returned in
        // book order.
        List<Page> deleted = handler.delete(content, 3, 2, false);
        assertEquals(Arrays.asList(added.get(1), p2), deleted);
        assertContent(p1, added.get(0), p3, p4);

        // Restore puts the deleted pages back at their old places, and their numbers follow again.
        handler.restore(deleted);
        assertContent(p1, added.get(0), added.get(1), p2, p3, p4);

        // Position 7 is one past the six content pages, so the new page is appended at the end.
        List<Page> appended = handler.insert(content, 7, 1, false);
        assertContent(p1, added.get(0), added.get(1), p2, p3, p4, appended.get(0));
    }

    @Test(expected = UnableDeletePageException.class)
    public void bookKeepsTwoPages() {
        // Deleting three of the four content pages from page 1 would leave one content page.
        handler.delete(content, 1, 3, false);
    }

    @Test
    public void deletingPagesKeepsARepeatPatternEndingInsideThemOnThePageBefore() {
        // The box repeats on pages 1 to 3; deleting pages 3 and 4 removes the pattern's last page,
        // so its end moves to 2 and it still covers P2.
        ThingyRepeatPattern pattern = content.repeatThingy(new TextThingy("T1"), 1, 3, RepeatType.ALL)
                .getThingyRepeatPattern();
        handler.delete(content, 3, 2, false);
        assertEquals(2, pattern.getRepeatEnd());
        assertTrue(pattern.getPages().contains(original.get(1)));
    }
}
