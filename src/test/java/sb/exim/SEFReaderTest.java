/*
 * Tests SEF export and import against throwaway databases in a temporary folder. Most tests store
 * a two-page book holding a text thingy and a picture thingy in one database and write it to an
 * archive with SEFWriter. They then switch to another database and read the archive back with
 * SEFReader, SEFReader.main or MassImportTask. After the import they compare titles, page order,
 * access level and the thingy bytes looked up by data hash. useDatabase must run before any DAO
 * use, and the @After method closes whatever database was opened.
 */
package sb.exim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.impl.LiteralImpl;

import sb.biz.BookCreator;
import sb.dao.DaoManager;
import sb.exim.mass.MassImportTask;
import sb.model.ImageThingy;
import sb.model.LanguageInfo;
import sb.model.Layout;
import sb.model.Level;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.util.HashCache;
import sb.util.IdGen;

public class SEFReaderTest {
    /**
     * The text thingy's data, which must come back byte for byte.
     */
    private static final byte[] TEXT = "<p>Hello from page one</p>".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once a database has been named, so DaoManager is closed only when one was in use.
     */
    private boolean opened;

    /**
     * The connection in use is closed first, and the property then names a fresh file in the
     * test's temporary folder, so export and import use different files.
     */
    private void useDatabase(String name) {
        if (opened)
            DaoManager.close();
        opened = true;
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), name).getAbsolutePath());
    }

    /**
     * Runs after every test, even a failing one.
     */
    @After
    public void close() {
        if (opened)
            DaoManager.close();
    }

    /**
     * An 8 by 6 PNG with one red pixel at (3,2), giving the picture thingy non-trivial bytes.
     */
    private static byte[] picture() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 2, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void addThingy(Page page, Thingy thingy, byte[] data) {
        thingy.setX(10);
        thingy.setY(20);
        thingy.setWidth(100);
        thingy.setHeight(50);
        page.addThingy(thingy);
        thingy.setData(data);
        // The hash is taken from the data just set; thingyData later finds the bytes through it in
        // HashCache.
        thingy.setDataHash(thingy.getThingyData().getCurrentHash());
    }

    /** Stores a book of two content pages (text on the first, a picture on the second) and exports it. */
    private Selnovik exportBook(String title, File sef) throws Exception {
        // Exported at BOOK_LICENSE unless a level is given.
        return exportBook(title, sef, Level.BOOK_LICENSE);
    }

    /** A new two-page book by AUTHOR01, not yet stored; call inside a transaction. */
    static Selnovik newBook(String title) {
        Layout layout = DaoManager.getLayoutDao().getStandard("Booklet");
        // AUTHOR01 is reused when found and created otherwise; either way its defaults and layout
        // are reset before it is stored.
        SelnovikUser user = DaoManager.getUserDao().findByUserCode("AUTHOR01") == null
                ? new SelnovikUser("AUTHOR01") : (SelnovikUser) DaoManager.getUserDao().findByUserCode("AUTHOR01");
        user.defaultUserParms();
        user.setLayout(layout);
        DaoManager.getUserDao().makePersistent(user);
        Selnovik book = new BookCreator(user, "1.5").create(Locale.US, 2, null, layout);
        book.getBookMetadata().setTitle(title);
        return book;
    }

    /**
     * The first transaction stores the book. The second reloads it by book code and writes it, so
     * the archive reflects the stored state; validate runs only after close.
     */
    private Selnovik exportBook(String title, File sef, Level accessLevel) throws Exception {
        DaoManager.startTransaction();
        Selnovik book = newBook(title);
        book.getBookMetadata().setAccessLevel(accessLevel);
        List<Page> pages = book.getContent().getContentTypePages();
        addThingy(pages.get(0), new TextThingy(IdGen.thingy()), TEXT);
        addThingy(pages.get(1), new ImageThingy(IdGen.thingy()), picture());
        DaoManager.getBookDao().makePersistent(book);
        DaoManager.commitTransaction();

        DaoManager.startTransaction();
        SEFWriter writer = new SEFWriter(sef.getAbsolutePath());
        writer.addBook(DaoManager.getBookDao().findByBookCodeInitialized(book.getBookCode()));
        writer.close();
        writer.validate();
        DaoManager.commitTransaction();
        return book;
    }

    /**
     * Codes in the book's page order, so lists can be compared for order.
     */
    private static List<String> pageCodes(Selnovik book) {
        List<String> codes = new ArrayList<String>();
        for (Page page : book.getContent().getPages()) {
            codes.add(page.getPageCode());
        }
        return codes;
    }

    /**
     * Maps each thingy code to the bytes HashCache holds for its data hash.
     */
    private static Map<String, byte[]> thingyData(Selnovik book) {
        Map<String, byte[]> data = new HashMap<String, byte[]>();
        for (Thingy thingy : book.getAllThingies()) {
            data.put(thingy.getPageItemCode(), HashCache.getData(thingy.getDataHash()));
        }
        return data;
    }

    @Test
    public void exportedBookImportsIntoFreshDatabase() throws Exception {
        useDatabase("export");
        File sef = tmp.newFile("book.sef");
        Selnovik book = exportBook("Round Trip", sef);

        useDatabase("import");
        DaoManager.startTransaction();
        SEFReader reader = new SEFReader(sef);
        assertEquals(1, reader.getBookCodes().size());
        reader.importBook(book.getBookCode());
        reader.close();
        DaoManager.commitTransaction();

        DaoManager.startTransaction();
        Selnovik imported = DaoManager.getBookDao().findByBookCodeInitialized(book.getBookCode());
        assertNotNull(imported);
        assertEquals("Round Trip", imported.getTitle());
        // the book's pages come back in order; an unpublished saddle-bound book then gets copies of
        // its last content page up to a multiple of 4 pages
        List<String> codes = pageCodes(book);
        List<String> importedCodes = pageCodes(imported);
        assertEquals(0, importedCodes.size() % 4);
        // retainAll keeps only the original codes in their imported order. Imported [A, B, C, X]
        // against [A, B, C] leaves [A, B, C], so the equality checks order without the added
        // copies.
        importedCodes.retainAll(codes);
        assertEquals(codes, importedCodes);
        Map<String, byte[]> expected = thingyData(book);
        Map<String, byte[]> found = thingyData(imported);
        assertEquals(2, expected.size());
        for (String code : expected.keySet()) {
            assertArrayEquals(expected.get(code), found.get(code));
        }
        // Makes sure the text bytes themselves arrived, not only that the two maps agree.
        assertTrue(found.values().stream().anyMatch(bytes -> java.util.Arrays.equals(TEXT, bytes)));
        DaoManager.commitTransaction();
    }

    @Test
    public void lockedBookIsWrittenEncryptedAndReadBack() throws Exception {
        useDatabase("export");
        File sef = tmp.newFile("locked.sef");
        Selnovik book = exportBook("Locked", sef, Level.BOOK_READ);
        ZipFile zip = new ZipFile(sef);
        byte[] xml = HashCache.streamToBytes(zip.getInputStream(zip.getEntry(book.getBookCode() + ".xml")));
        zip.close();
        // Read as ISO-8859-1 so any byte maps to a character; the marker must not appear in
        // readable form.
        assertFalse(new String(xml, StandardCharsets.ISO_8859_1).contains("bookexport"));

        useDatabase("import");
        DaoManager.startTransaction();
        SEFReader reader = new SEFReader(sef);
        reader.importBook(book.getBookCode());
        reader.close();
        DaoManager.commitTransaction();
        DaoManager.startTransaction();
        Selnovik imported = DaoManager.getBookDao().findByBookCodeInitialized(book.getBookCode());
        // The access level survives the import.
        assertEquals(Level.BOOK_READ, imported.getBookMetadata().getAccessLevel());
        Map<String, byte[]> found = thingyData(imported);
        for (Map.Entry<String, byte[]> entry : thingyData(book).entrySet()) {
            assertArrayEquals(entry.getValue(), found.get(entry.getKey()));
        }
        DaoManager.commitTransaction();
    }

    @Test(expected = ImportException.class)
    public void fileThatIsNoSefIsRefused() throws Exception {
        File notSef = tmp.newFile("notes.sef");
        Files.write(notSef.toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        // The constructor itself refuses a file that is only plain text.
        new SEFReader(notSef);
    }

    @Test
    public void mainImportsEverySefOfAFolder() throws Exception {
        useDatabase("export");
        File folder = tmp.newFolder("sefs");
        Selnovik first = exportBook("First", new File(folder, "first.sef"));
        Selnovik second = exportBook("Second", new File(folder, "second.sef"));

        useDatabase("import");
        // Both archives in the folder are imported by the one call.
        SEFReader.main(new String[] { folder.getAbsolutePath() });

        DaoManager.startTransaction();
        assertEquals("First", DaoManager.getBookDao().findByBookCodeInitialized(first.getBookCode()).getTitle());
        assertEquals("Second", DaoManager.getBookDao().findByBookCodeInitialized(second.getBookCode()).getTitle());
        DaoManager.commitTransaction();
    }

    @Test
    public void massImportKeepsTheArchiveWhenABookFailsToImport() throws Exception {
        useDatabase("export");
        File sef = tmp.newFile("all.sef");
        Selnovik book = exportBook("Torn", sef);
        // The archive stays a valid zip, but the book's XML entry is gone, so importing it fails.
        try (FileSystem zip = FileSystems.newFileSystem(sef.toPath())) {
            Files.delete(zip.getPath(book.getBookCode() + ".xml"));
        }

        useDatabase("import");
        // The failed book must not cause the archive file to be deleted.
        new MassImportTask(sef, null).run();
        assertTrue("the archive was deleted", sef.exists());
    }

    @Test
    public void massImportKeepsABookWhoseReplacementFailsToImport() throws Exception {
        // Export and import share this database, so the import tries to replace a book that is
        // already stored.
        useDatabase("library");
        File sef = tmp.newFile("all.sef");
        Selnovik book = exportBook("Kept", sef);
        // a book made in the program has its language
        DaoManager.startTransaction();
        LanguageInfo language = new LanguageInfo();
        DaoManager.getLanguageInfoDao().makePersistent(language);
        DaoManager.getBookMetadataDao().findByBookCode(book.getBookCode()).setLanguageInfo(language);
        DaoManager.commitTransaction();
        try (FileSystem zip = FileSystems.newFileSystem(sef.toPath())) {
            Files.delete(zip.getPath(book.getBookCode() + ".xml"));
        }

        // The replacement fails because of the missing XML, and the stored book must still be
        // found afterwards.
        new MassImportTask(sef, null).run();
        DaoManager.startTransaction();
        assertNotNull("the book was deleted", DaoManager.getBookDao().findByBookCode(book.getBookCode()));
        DaoManager.commitTransaction();
    }

    @Test
    public void oldLayoutWithUnknownPaperAtTwoPagesPerSheetMatchesNoLayout() {
        useDatabase("layout");
        DaoManager.startTransaction();
        // This old layout string matches no layout; parseLayout returns null rather than throwing.
        assertNull(MetadataStatementHandler12.parseLayout(new LiteralImpl("B5-P-2")));
        DaoManager.commitTransaction();
    }
}
