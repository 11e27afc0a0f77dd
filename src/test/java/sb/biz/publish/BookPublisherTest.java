/*
 * Publishes a stored book to a local test server and checks the outcome. A cancelled password
 * prompt or a blank title stops publishing with a validation exception, and so does a server that
 * is not listening, which also leaves the book without a published date. A successful upload
 * leaves a non-empty zip file named after the book code in the server's folder and sets the
 * published date. Password prompts are answered by a background thread that watches for the
 * dialog. Each test's book lives in a new database under the temporary folder, and the server and
 * database are closed after each test.
 */
package sb.biz.publish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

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

    /** Answers the next password prompt as the user would: types a password and presses OK, or cancels. */
    public static void answerPasswordPrompt(final boolean ok) {
        // Polls all windows up to 300 times, 100 ms apart, for about 30 seconds, looking for a
        // showing window that contains a password field; the first one found is answered and the
        // thread ends.
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    final JPasswordField field = window.isShowing() ? find(window, JPasswordField.class) : null;
                    if (field != null) {
                        final JOptionPane pane = find(window, JOptionPane.class);
                        // The field and option pane are changed on the event thread, as Swing
                        // components must be; setting the pane's value ends the prompt with that
                        // choice.
                        SwingUtilities.invokeLater(() -> {
                            field.setText("secret");
                            pane.setValue(ok ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon thread, a watcher whose prompt never appears does not keep the JVM running
        // after the tests.
        answer.setDaemon(true);
        answer.start();
    }

    /**
     * Depth-first search of the component tree; returns the first component of the type, or null
     * if there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A book of a new user, stored in a new database under the folder. */
    public static Selnovik storedBook(File folder, String title) {
        System.setProperty("selnovik.db.path", new File(folder, "data").getAbsolutePath());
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
        Selnovik book = storedBook(tmp.getRoot(), "Harbour Lights");
        File received = tmp.newFolder("published");
        server = new PublishServer(received);
        // The server listens on the port of the configured publish URL, so the publisher reaches
        // it without other setup.
        server.start(new URL(SelnovikConstants.SETTINGS.getString("url.publish")).getPort());
        // The upload expected on the server: the book code with a .sef extension, in the received
        // folder.
        File sef = new File(received, book.getBookCode() + ".sef");

        // a cancelled password prompt publishes nothing
        answerPasswordPrompt(false);
        try {
            BookPublisher.publish(book);
            fail("published without a password");
        } catch (ValidationException e) {
            // A cancelled prompt leaves nothing on the server.
            assertTrue(!sef.exists());
        }

        answerPasswordPrompt(true);
        DaoManager.startTransaction();
        BookPublisher.publish(book);
        DaoManager.commitTransaction();

        assertTrue(sef.isFile());
        ZipFile zip = new ZipFile(sef);
        assertTrue(zip.size() > 0);
        zip.close();
        assertNotNull(book.getBookMetadata().getPublishedDate());
    }

    @Test
    public void bookWithoutTitleOrServerIsNotPublished() throws Exception {
        Selnovik book = storedBook(tmp.getRoot(), "Untitled");
        // A title of only a space counts as blank and is rejected with the title named as the
        // invalid field.
        book.getBookMetadata().setTitle(" ");
        try {
            BookPublisher.publish(book);
            fail("a book without a title was published");
        } catch (ValidationException e) {
            assertTrue(e.invalidField() == ValidationException.BOOK_TITLE);
        }
        // No server is started in this test, so the upload fails; the exception names no field and
        // the book gets no published date.
        book.getBookMetadata().setTitle("No Server");
        answerPasswordPrompt(true);
        DaoManager.startTransaction();
        try {
            BookPublisher.publish(book);
            fail("published without a server");
        } catch (ValidationException e) {
            assertTrue(e.invalidField() == ValidationException.NONE);
            assertTrue(book.getBookMetadata().getPublishedDate() == null);
        } finally {
            // Committed in finally so the transaction is closed whether or not publishing throws.
            DaoManager.commitTransaction();
        }
    }
}
