/*
 * Runs the library browser end to end against a new database in a temporary directory. It creates
 * and activates a user, stores two books, and then, on the event thread, opens the editor's
 * browser, searches for one title and opens that book. store needs the user field set first,
 * because it hands the user to BookCreator. The user, editor and browser fields are shared between
 * the test method, store and the Runnables run on the event thread. Opening finishes on its own,
 * so the test polls the editor's active book until it appears or the wait runs out.
 */
package sb.ui.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sb.Selnovik;
import sb.biz.BookCreator;
import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Layout;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.util.LocaleManager;

public class LibraryBrowserTest {
    /**
     * Set by the test before store is first called, since store builds each book with it.
     */
    private SelnovikUser user;
    private Editor editor;
    private LibraryBrowser browser;

    /** Stores a new book with the title in the library; @return its code */
    private String store(String title) {
        // Each book is created and persisted in its own transaction. The transaction is committed
        // before returning, so the browser opened later can list the book.
        DaoManager.startTransaction();
        Layout layout = DaoManager.getLayoutDao().getStandard("Letter");
        sb.model.Selnovik book = new BookCreator(user, Selnovik.VERSION_AND_BUILD).create(Locale.US, 4, null, layout);
        book.getBookMetadata().setTitle(title);
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();
        // The code is read after the commit, and the test uses it to identify the book in the
        // result model.
        return book.getBookMetadata().getBookCode();
    }

    /**
     * Depth-first search that returns the first JTextField in component order, or null if there is
     * none. The test takes the browser's first text field to be its search box.
     */
    private static JTextField findTextField(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField) {
                return (JTextField) component;
            }
            // Every JComponent is a Container, so this recurses into all Swing children, not only
            // panels.
            if (component instanceof Container) {
                JTextField field = findTextField((Container) component);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    @Test
    public void searchFindsOneOfTwoBooksAndOpensItInTheEditor() throws Exception {
        // Must be set before setupDatabase so the database is created in a fresh, empty directory.
        System.setProperty("selnovik.db.path", Files.createTempDirectory("sbdb").toString());
        Selnovik.setupDatabase(null);
        DaoManager.startTransaction();
        user = UserManager.createUser("Ann", "Author", null, "LBTESTAUTHOR", "pw", LocaleManager.getActiveLocalization());
        UserManager.setActiveUser(user);
        DrmManager.setUser(user);
        DaoManager.commitTransaction();
        final String keepers = store("Lighthouse Keepers");
        final String foxes = store("Desert Foxes");

        // invokeAndWait blocks until run finishes on the event thread. An assertion error thrown
        // inside comes back wrapped in InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor = new Editor();
                editor.displayEditor();
                browser = editor.getLibraryBrowser();
                browser.display();
                ResultPaneModel results = browser.getResultPane().getResultPaneModel();
                // The test JVM may share its database with other tests, so other books may be listed.
                assertTrue(results.indexOf(keepers) >= 0 && results.indexOf(foxes) >= 0);

                // Setting the text does not search by itself, so the search action is fired
                // directly with a null event.
                findTextField(browser.getContentPane()).setText("lighthouse");
                browser.getActionManager().getSearchAction().actionPerformed(null);
                // The query is lower case while the title is capitalised, so exactly one row is
                // expected only if the search ignores case.
                assertEquals(1, results.getRowCount());
                assertEquals(keepers, results.getBookCode(0));

                browser.getResultPane().selectBooks(Collections.singleton(keepers));
                browser.getActionManager().getOpenAction().actionPerformed(null);
                // The browser is expected to hide as soon as Open runs, before the book has
                // finished loading.
                assertFalse(browser.isVisible());
            }
        });

        // The book loads on its own thread and opens on the event thread.
        final String[] active = new String[1];
        // Polls up to 300 times with 100 ms between tries, about 30 seconds in all. Each check
        // reads the editor on the event thread, and the one-element array lets the anonymous
        // Runnable hand the code back.
        for (int i = 0; i < 300 && active[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if (editor.getActiveBook() != null) {
                        active[0] = editor.getActiveBook().getBookMetadata().getBookCode();
                    }
                }
            });
        }
        // active[0] is still null if the wait ran out, and the test then fails here.
        assertEquals(keepers, active[0]);
    }
}
