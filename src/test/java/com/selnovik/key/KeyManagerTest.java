/*
 * Tests key handling against databases in a temporary folder. A book key is built and signed,
 * written to an .sbk file and imported into a second, fresh database. Expired keys, altered or
 * non-Base32 text, and registration keys are all refused. Content encryption is checked to
 * round-trip both through a DecryptionInputStream and through KeyManager.decrypt. Tests that open
 * a database set a flag so the @After method closes it.
 */
package com.selnovik.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.Registration;
import sb.dao.DaoManager;
import sb.dialog.KeyCreationDialog;
import sb.exim.security.DecryptionInputStream;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.SelnovikUser;
import sb.model.User;
import sb.util.DateUtil;
import sb.util.HashCache;

public class KeyManagerTest {
    /**
     * Milliseconds in one day, used to set end dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openDatabaseWithUser, so closeDatabase closes the DAO layer only in tests that opened
     * it. The encryption test never does.
     */
    private boolean opened;

    private User openDatabaseWithUser() throws Exception {
        opened = true;
        // A new folder for each call gives each call its own empty database. The path is set
        // before the first DaoManager call below.
        System.setProperty("selnovik.db.path", tmp.newFolder().getAbsolutePath());
        SelnovikUser user = new SelnovikUser("ANN1");
        user.setFirstName("Ann");
        user.setLastName("Author");
        user.setEmail("ann@example.org");
        DaoManager.startTransaction();
        // The user is saved in its own committed transaction, so later transactions in the test
        // see it.
        DaoManager.getUserDao().makePersistent(user);
        DaoManager.commitTransaction();
        return user;
    }

    @After
    public void closeDatabase() {
        if (opened)
            DaoManager.close();
    }

    /** Made as BookKeyCreationDialog.createBooksKey makes a book key. */
    private static String bookKey(User user, Level level, Date end) {
        Key key = new Key(KeyType.BOOK, level, "BOOK-1", user);
        key.setEndDate(end);
        key.setDepth(2);
        // Only the signature string is returned; the Key object is not stored here.
        return KeyManager.generateSignature(key);
    }

    @Test
    public void bookKeyTravelsThroughSbkIntoFreshDatabase() throws Exception {
        User user = openDatabaseWithUser();
        Date end = new Date(System.currentTimeMillis() + 30 * DAY);
        String signature = bookKey(user, Level.BOOK_READ, end);
        // The user code, names and email are read back from the signature text alone, before any
        // file or database step.
        assertEquals("ANN1", KeyManager.getUserCode(signature));
        assertEquals("Ann", KeyManager.getFirstName(signature));
        assertEquals("Author", KeyManager.getLastName(signature));
        assertEquals("ann@example.org", KeyManager.getEmail(signature));
        // prepFile is expected to give the name an .sbk ending, which is checked below. The file
        // then holds the signature plus a newline.
        File sbk = KeyCreationDialog.prepFile(new File(tmp.getRoot(), "ann-keys"));
        Files.write(sbk.toPath(), (signature + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(sbk.getName().endsWith(".sbk"));
        // Reopening points the path at a new, empty folder, so the stored key found below can only
        // come from the import.
        DaoManager.close();

        openDatabaseWithUser();
        List<Key> imported = KeyManager.importSBKFile(sbk);
        assertEquals(1, imported.size());
        DaoManager.startTransaction();
        Key stored = DaoManager.getKeyDao().findBySignature(signature);
        DaoManager.commitTransaction();
        assertNotNull(stored);
        assertEquals(Level.BOOK_READ, stored.getLevel());
        assertEquals("BOOK-1", stored.getTargetCode());
        // Dates are compared with the time of day stripped.
        assertEquals(DateUtil.stripTime(end), DateUtil.stripTime(stored.getEndDate()));
        assertEquals("ANN1", stored.getUser().getUserCode());
    }

    @Test
    public void expiredKeyIsNotValidAndNotImported() throws Exception {
        User user = openDatabaseWithUser();
        // An end date two days back is before today whatever time the test runs.
        String signature = bookKey(user, Level.BOOK_EDIT, new Date(System.currentTimeMillis() - 2 * DAY));
        Key key = KeyManager.parseKey(signature);
        assertFalse(KeyManager.validExpirePeriod(key));
        File sbk = tmp.newFile("old.sbk");
        Files.write(sbk.toPath(), signature.getBytes(StandardCharsets.UTF_8));
        // The expired key is refused by importSBKFile as well as by validExpirePeriod.
        assertTrue(KeyManager.importSBKFile(sbk).isEmpty());
    }

    @Test
    public void registrationRefusesWellFormedAndEmptyKeys() throws Exception {
        User user = openDatabaseWithUser();
        // With a null end date, the well-formed book key is still refused by every registration
        // check below.
        String signature = bookKey(user, Level.BOOK_OWNER, null);
        assertFalse(Registration.validate(signature));
        assertFalse(Registration.validate(""));
        assertFalse(Registration.validate_pro(signature));
        assertFalse(Registration.validate1_3("Ann Author", signature));
        assertFalse(KeyManager.addRegKey(signature));
        assertFalse(KeyManager.addRegKey(""));
        try {
            // generateSignature must throw IllegalArgumentException for a registration key.
            // Reaching the next line fails the test.
            KeyManager.generateSignature(new Key(KeyType.REGISTRATION, Level.SB_PRO, "ANN1", user));
            assertTrue("a registration key was made", false);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void alteredKeyIsRejected() throws Exception {
        User user = openDatabaseWithUser();
        String signature = bookKey(user, Level.BOOK_READ, null);
        // Swapping the character at index 5 between A and B keeps the text Base32 but breaks the
        // signature. So parseKey returns null rather than throwing.
        char c = signature.charAt(5) == 'A' ? 'B' : 'A';
        String altered = signature.substring(0, 5) + c + signature.substring(6);
        assertNotNull(KeyManager.parseKey(signature));
        assertNull(KeyManager.parseKey(altered));
        try {
            // Spaces and '!' fall outside the Base32 alphabet, so parseKey throws instead of
            // returning null.
            KeyManager.parseKey("not a key!");
            assertTrue("no error for non-Base32 text", false);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Base32"));
        }
    }

    @Test
    public void lockedContentIsEncryptedAndReadBack() throws Exception {
        byte[] plain = "<bookexport version=\"13\"/>".getBytes(StandardCharsets.UTF_8);
        byte[] bytes = plain.clone();
        // encrypt works in place on the array; the byte-by-byte change is checked below.
        KeyManager.encrypt(bytes);
        assertFalse(Arrays.equals(plain, bytes));
        // Reading the encrypted bytes through DecryptionInputStream with KeyManager.XOR_KEY must
        // give back the plain bytes.
        assertArrayEquals(plain, HashCache.streamToBytes(
                new DecryptionInputStream(new ByteArrayInputStream(bytes), KeyManager.XOR_KEY)));
        // Decrypting the same array in place must restore the original bytes too.
        KeyManager.decrypt(bytes);
        assertArrayEquals(plain, bytes);
    }
}
