package sb.biz.publish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.BookCreator;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.util.SelnovikConstants;
import standin.PublishServer;

public class BookPublisherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PublishServer server;

    @After
    public void close() {
        if (server != null) server.stop();
        DaoManager.close();
    }

    private Selnovik storedBook(String title) {
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        DaoManager.startTransaction();
        Layout layout = DaoManager.getLayoutDao().getStandard("Booklet");
        SelnovikUser user = new SelnovikUser("PUBLISHER01");
        user.defaultUserParms();
        user.setEmail("author@localhost");
        user.setLanguage("en");
        user.setCountry("US");
        user.setLayout(layout);
        DaoManager.getUserDao().makePersistent(user);
        UserManager.setActiveUser(user);
        Selnovik book = new BookCreator(user, "1.5").create(Locale.US, 2, null, layout);
        book.getBookMetadata().setTitle(title);
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();
        return book;
    }

    @Test
    public void publishedBookArrivesOnTheServer() throws Exception {
        Selnovik book = storedBook("Harbour Lights");
        File received = tmp.newFolder("published");
        server = new PublishServer(received);
        server.start(new URL(SelnovikConstants.SETTINGS.getString("url.publish")).getPort());

        DaoManager.startTransaction();
        BookPublisher.publish(book);
        DaoManager.commitTransaction();

        File sef = new File(received, book.getBookCode() + ".sef");
        assertTrue(sef.isFile());
        ZipFile zip = new ZipFile(sef);
        assertTrue(zip.size() > 0);
        zip.close();
        assertNotNull(book.getBookMetadata().getPublishedDate());
    }

    @Test
    public void bookWithoutTitleOrServerIsNotPublished() throws Exception {
        Selnovik book = storedBook("Untitled");
        book.getBookMetadata().setTitle(" ");
        try {
            BookPublisher.publish(book);
            fail("a book without a title was published");
        } catch (ValidationException e) {
            assertTrue(e.invalidField() == ValidationException.BOOK_TITLE);
        }
        book.getBookMetadata().setTitle("No Server");
        DaoManager.startTransaction();
        try {
            BookPublisher.publish(book);
            fail("published without a server");
        } catch (ValidationException e) {
            assertTrue(e.invalidField() == ValidationException.NONE);
            assertTrue(book.getBookMetadata().getPublishedDate() == null);
        } finally {
            DaoManager.commitTransaction();
        }
    }
}
