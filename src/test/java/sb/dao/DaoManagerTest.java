/*
 * Checks persistence through the DAO manager on a new database in a temporary folder for each
 * test. A book created and stored for a new user is found again by its code, with the same page
 * count, after the database is closed and reopened. Refreshing layouts from file neither adds
 * layouts nor changes the standard booklet's width.
 */
package sb.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.BookCreator;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.util.updates.LayoutsManager;

public class DaoManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshDatabase() {
        // Each test gets its own database path, set before its first transaction.
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
    }

    @After
    public void close() {
        DaoManager.close();
    }

    @Test
    public void savedBookIsFoundByItsCodeAfterClosing() {
        DaoManager.startTransaction();
        Layout booklet = DaoManager.getLayoutDao().getStandard("Booklet");
        SelnovikUser user = new SelnovikUser("TESTUSER01");
        user.defaultUserParms();
        user.setLayout(booklet);
        DaoManager.getUserDao().makePersistent(user);
        Selnovik book = new BookCreator(user, "1.5").create(Locale.US, 4, null, booklet);
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();
        // Code and page count are read before closing, to compare with what the reopened database
        // returns.
        String code = book.getBookCode();
        int pages = book.getContent().getPages().size();
        DaoManager.close();

        DaoManager.startTransaction();
        // An unknown code gives null rather than an exception.
        assertNull(DaoManager.getBookDao().findByBookCode("NO-SUCH-BOOK"));
        Selnovik found = DaoManager.getBookDao().findByBookCodeInitialized(code);
        assertNotNull(found);
        assertEquals(code, found.getBookCode());
        assertEquals(pages, found.getContent().getPages().size());
        assertEquals("TESTUSER01", DaoManager.getUserDao().findByUserCode("TESTUSER01").getUserCode());
        DaoManager.commitTransaction();
    }

    @Test
    public void refreshingLayoutsKeepsOneStandardBooklet() {
        DaoManager.startTransaction();
        // The count is taken before the refresh; an equal count afterwards means no layout was
        // added twice.
        int count = DaoManager.getLayoutDao().findAll().size();
        DaoManager.commitTransaction();

        LayoutsManager.updateLayoutsFromFile();

        DaoManager.startTransaction();
        assertEquals(count, DaoManager.getLayoutDao().findAll().size());
        // The standard booklet's width must stay exactly 5.5, since the delta is 0.
        assertEquals(5.5, DaoManager.getLayoutDao().getStandard("Booklet").getWidth(), 0);
        DaoManager.commitTransaction();
    }
}
