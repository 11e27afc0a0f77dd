package sb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.text.SimpleAttributeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.BookCreator;
import sb.biz.BookSetupHandler;
import sb.dao.DaoManager;
import sb.util.IdGen;
import sb.util.SBDocument;
import sb.util.SBEditorKit;

/**
 * A two-page book made by BookCreator, with a text box and a picture.
 */
public class BookModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Selnovik book;
    private Booklet content;
    private TextThingy text;
    private ImageThingy image;

    @Before
    public void createBook() {
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        DaoManager.startTransaction();
        Layout layout = DaoManager.getLayoutDao().getStandard("Booklet");
        DaoManager.commitTransaction();
        SelnovikUser user = new SelnovikUser("TESTUSER01");
        user.defaultUserParms();
        user.setLayout(layout);
        book = new BookCreator(user, "1.5").create(Locale.US, 2, null, layout);
        content = book.getContent();

        Page first = content.getContentTypePage(1);
        text = new TextThingy(IdGen.thingy());
        text.setY(2f);
        first.addThingy(text);
        image = new ImageThingy(IdGen.thingy());
        image.setY(1f);
        first.addThingy(image);
    }

    @After
    public void close() {
        DaoManager.close();
    }

    private List<PageType> types() {
        List<PageType> types = new ArrayList<PageType>();
        for (Page page : content.getPages()) {
            types.add(page.getPageType());
        }
        return types;
    }

    private List<Integer> numbers() {
        List<Integer> numbers = new ArrayList<Integer>();
        for (Page page : content.getPages()) {
            numbers.add(page.getPageNumber());
        }
        return numbers;
    }

    @Test
    public void pagesRunBetweenTheCoversAndAreRenumbered() {
        assertEquals(Arrays.asList(PageType.FRONT_COVER, PageType.INSIDE_FRONT_COVER, PageType.CONTENT_PAGE,
                PageType.CONTENT_PAGE, PageType.INSIDE_BACK_COVER, PageType.BACK_COVER), types());
        assertEquals(Arrays.asList(-1, 0, 1, 2, 0, -1), numbers());

        Page first = content.getContentTypePage(1);
        content.addPageAfter(new Page(IdGen.page(), PageType.CONTENT_PAGE, 0), content.getPages().get(1));
        assertEquals(Arrays.asList(-1, 0, 1, 2, 3, 0, -1), numbers());
        assertEquals(2, first.getPageNumber());
        assertSame(first, text.getPage());

        assertTrue(content.makePageCountEven());
        assertEquals(4, content.getContentTypePages().size());
        assertFalse(content.makePageCountEven());

        try {
            content.addPageAfter(new Page(IdGen.page(), PageType.CONTENT_PAGE, 0), content.getPagesByType(PageType.INSIDE_BACK_COVER).get(0));
            fail("no page after the inside back cover");
        } catch (IllegalArgumentException expected) {
        }
        try {
            content.removePage(content.getPages().get(0));
            fail("covers stay");
        } catch (IllegalArgumentException expected) {
        }
        content.removePage(first);
        assertEquals(Arrays.asList(-1, 0, 1, 2, 3, 0, -1), numbers());
    }

    @Test
    public void itemsBelongToTheirPageBookletAndIdea() {
        Page first = content.getContentTypePage(1);
        assertSame(book, text.getBook());
        assertTrue(text.isContent());
        assertEquals(Arrays.asList(image, text), first.getSortedThingies());

        Idea idea = new Idea(IdGen.idea());
        idea.setY(1.5f);
        first.addIdea(idea);
        assertSame(idea, text.getParentIdea());
        assertEquals(null, image.getParentIdea());
        assertEquals(Arrays.asList(text), content.getThingiesUnderIdea(idea));
        try {
            content.getPages().get(0).addIdea(new Idea(IdGen.idea()));
            fail("ideas go on content pages only");
        } catch (IllegalArgumentException expected) {
        }

        Thingy repeated = content.repeatThingy(image, 1, 2, RepeatType.EVEN);
        assertTrue(repeated.isRepeating());
        assertFalse(first.getThingies().contains(image));
        assertEquals(Arrays.asList(content.getContentTypePage(2)), new ArrayList<Page>(image.getThingyRepeatPattern().getPages()));
        assertTrue(content.getContentTypePage(2).getAllPageThingiesAndRepeatingThingies().contains(image));
    }

    @Test
    public void keywordKnowsThePagesWhereItIsMarked() throws Exception {
        SBEditorKit kit = new SBEditorKit();
        SBDocument doc = (SBDocument) kit.createDefaultDocument();
        doc.insertString(0, "an apple a day", new SimpleAttributeSet());
        doc.markKeyword(3, 5);
        StringWriter xml = new StringWriter();
        kit.write(xml, doc, 0, doc.getLength());
        text.setData(xml.toString());

        Keyword apple = new Keyword(book, "apple");
        apple.setText("apple");
        book.addKeyword(apple);
        Keyword pear = new Keyword(book, "pear");
        book.addKeyword(pear);
        apple.refreshPages();
        pear.refreshPages();
        assertEquals(Arrays.asList(content.getContentTypePage(1)), apple.getContentPages());
        assertEquals("1", apple.getBookPageNumbers());
        assertTrue(apple.isReferenced());
        assertFalse(pear.isReferenced());
        assertTrue(text.hasTextItems());
    }

    @Test
    public void changesMakeTheBookDirtyAndSaveAndLoad() {
        book.setClean();
        text.setX(1f);
        assertTrue(book.isDirty());

        DaoManager.startTransaction();
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();
        assertFalse(book.isDirty());
        DaoManager.close();

        DaoManager.startTransaction();
        Selnovik found = DaoManager.getBookDao().findByBookCodeInitialized(book.getBookCode());
        DaoManager.commitTransaction();
        assertNotNull(found);
        assertEquals(6, found.getContent().getPages().size());
        Page first = found.getContent().getContentTypePage(1);
        assertEquals(Arrays.asList(image, text), first.getSortedThingies());
        assertEquals(1f, first.getSortedThingies().get(1).getX(), 0f);
    }

    @Test
    public void aUserWithoutALayoutMakesABookWithTheGivenLayoutAndItsMargins() {
        SelnovikUser user = new SelnovikUser("TESTUSER02");
        user.defaultUserParms();
        Layout layout = book.getBookMetadata().getLayout();
        Selnovik made = new BookCreator(user, "1.5").create(Locale.US, 2, null, layout);
        assertSame(layout, made.getBookMetadata().getLayout());
        assertEquals(layout.getDefaultTopMargin(), made.getContent().getTopMargin(), 0.0001);
    }

    @Test
    public void shrinkingThePageMovesItemsOnEveryPageAboveTheNewBottom() {
        DaoManager.startTransaction();
        Layout smaller = DaoManager.getLayoutDao().getStandard("A5");
        DaoManager.commitTransaction();
        TextThingy low = new TextThingy(IdGen.thingy());
        content.getContentTypePage(2).addThingy(low);
        for (Thingy thingy : Arrays.asList(text, image, low)) {
            thingy.setY(8f);
            thingy.setHeight(0.4f);
        }
        BookSetupHandler.doMove(book, smaller, book.getBookMetadata().getLayout());
        for (Thingy thingy : Arrays.asList(text, image, low)) {
            assertTrue(thingy.getY() + thingy.getHeight() <= smaller.getHeight());
        }
    }

    @Test
    public void stoppingTheRepeatThroughAGroupMemberStopsTheGroup() {
        GroupThingy group = new GroupThingy(IdGen.thingy());
        content.getContentTypePage(1).removeThingy(text);
        group.addGroupMember(text);
        content.repeatThingy(group, 1, 2, RepeatType.ALL);
        assertSame(content, text.getDefaultContent());

        text.stopRepeating();
        assertFalse(group.isRepeating());
        assertTrue(content.getThingyRepeatPatterns().isEmpty());
    }
}
