package sb.exim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.ui.SplashScreen;
import sb.util.Platform;

/**
 * The migration from the previous database version as the start runs it: the child process exports
 * the old database's books, the program imports them into its own.
 */
public class LegacyDatabaseHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** lib/ under the working folder, laid out as the README says: the library jars and lib/massexim */
    private final File lib = new File(System.getProperty("user.dir"), "lib");
    private boolean madeLib;

    @After
    public void close() throws Exception {
        DaoManager.close();
        // a previous version's folder would make every later start offer the migration
        delete(Platform.getInstalledDBDir(14));
        if (madeLib)
            delete(lib);
    }

    private static void delete(File dir) throws Exception {
        if (!dir.exists())
            return;
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private void layOutLib() throws Exception {
        madeLib = lib.mkdir();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : classPath.split(File.pathSeparator)) {
            Path jar = new File(entry).toPath();
            if (entry.endsWith(".jar"))
                Files.copy(jar, new File(lib, jar.getFileName().toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Path classes = new File(LegacyDatabaseHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(lib, "massexim")));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
            }
        }
    }

    @Test
    public void migrateBringsTheOldBooksIntoTheNewDatabase() throws Exception {
        System.setProperty("selnovik.db.path", Platform.getInstalledDBPath(14).getAbsolutePath());
        DaoManager.startTransaction();
        DaoManager.getBookDao().makePersistent(SEFReaderTest.newBook("Old Garden"));
        DaoManager.getBookDao().makePersistent(SEFReaderTest.newBook("Old River"));
        DaoManager.commitTransaction();
        DaoManager.close();
        layOutLib();

        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);
        LegacyDatabaseHandler.importLegacyBooks(splash);
        splash.dispose();
        // the progress window went with the splash
        Window[] owned = splash.getOwnedWindows();
        assertEquals(1, owned.length);
        assertFalse(owned[0].isDisplayable());

        DaoManager.startTransaction();
        TreeSet<String> titles = new TreeSet<String>();
        List<Selnovik> books = DaoManager.getBookDao().findAll();
        for (Selnovik book : books)
            titles.add(book.getTitle());
        DaoManager.commitTransaction();
        assertEquals("[Old Garden, Old River]", titles.toString());
    }
}
