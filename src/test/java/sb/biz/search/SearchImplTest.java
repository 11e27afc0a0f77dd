/*
 * Stores two books with distinct titles in a temporary database and checks browsing by title. A
 * plain search finds a word inside a title whatever its case. A BEGIN match finds only titles that
 * start with the given text.
 */
package sb.biz.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.util.IdGen;

public class SearchImplTest {

    @BeforeClass
    public static void useTemporaryDatabase() throws IOException {
        // Created once for the class and set as the database path before any test opens the
        // database.
        System.setProperty("selnovik.db.path", Files.createTempDirectory("sbdb").toString());
    }

    /** Stores a book with the title in the library; @return its code */
    private static String store(String title) {
        // Generated codes for the book and each page keep repeated stores from sharing codes.
        BookMetadata metadata = new BookMetadata(IdGen.book());
        metadata.setTitle(title);
        metadata.setPrimeBookMetadata(metadata);
        Selnovik book = new Selnovik(metadata);
        Booklet content = new Booklet(book, BookletType.BOOK);
        content.addPage(new Page(IdGen.page(), PageType.FRONT_COVER, -1));
        content.addPage(new Page(IdGen.page(), PageType.INSIDE_FRONT_COVER, 0));
        content.addPage(new Page(IdGen.page(), PageType.CONTENT_PAGE, 1));
        content.addPage(new Page(IdGen.page(), PageType.CONTENT_PAGE, 2));
        content.addPage(new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0));
        content.addPage(new Page(IdGen.page(), PageType.BACK_COVER, -1));
        book.setContent(content);
        // Each book is committed in its own transaction, so it is stored before any search runs.
        DaoManager.startTransaction();
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();
        return metadata.getBookCode();
    }

    @Test
    public void titleWordFindsOnlyThatBook() {
        String birds = store("Garden Birds of Spring");
        String fish = store("Ocean Fish");
        Search search = new SearchImpl();

        // The searches share one transaction, committed in finally even when an assertion fails.
        DaoManager.startTransaction();
        try {
            List<String> found = search.browseByTitle("birds");
            assertTrue(found.contains(birds));
            assertFalse(found.contains(fish));
            // BEGIN matches from the start of the title: "Oce" finds the ocean book, but "Fish",
            // which comes later in that title, does not.
            found = search.browseByTitle("Oce", MatchType.BEGIN);
            assertTrue(found.contains(fish));
            assertFalse(found.contains(birds));
            assertFalse(search.browseByTitle("Fish", MatchType.BEGIN).contains(fish));
        } finally {
            DaoManager.commitTransaction();
        }
    }
}
