/*
 * Checks the loader of the country, language code and language index tables on a new database for
 * each test. Running it twice leaves 10 countries, 8 language codes and 19 index entries, a US
 * English entry named English, and five regions listed alphabetically. A run with the -noindex
 * argument keeps the counts a new database already has.
 */
package sb.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.model.LanguageIndex;

public class SILLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshDatabase() {
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
    }

    @After
    public void close() {
        DaoManager.close();
    }

    @Test
    public void loadsTablesAndReloadsWithoutDuplicates() {
        // Run twice so that a reload which duplicated rows would show up in the counts.
        SILLoader.main(new String[0]);
        SILLoader.main(new String[0]);

        DaoManager.startTransaction();
        assertEquals(10, DaoManager.getCountryDao().findAll().size());
        assertEquals(8, DaoManager.getLanguageCodeDao().findAll().size());
        assertEquals(19, DaoManager.getLanguageIndexDao().findAll().size());
        LanguageIndex english = DaoManager.getLanguageIndexDao().findUSEnglish();
        assertNotNull(english);
        assertEquals("English", english.getName());
        assertEquals("[Africa, Americas, Asia, Europe, Pacific]", DaoManager.getCountryDao().findRegions().toString());
        DaoManager.commitTransaction();
    }

    @Test
    public void newDatabaseHasTheTablesAndNoIndexReloadKeepsTheIndex() {
        // a new book's language comes from these tables, so a new database holds them
        DaoManager.startTransaction();
        assertEquals(19, DaoManager.getLanguageIndexDao().findAll().size());
        DaoManager.commitTransaction();

        // With -noindex the index stays as it was rather than being emptied, and the other two
        // tables keep their counts.
        SILLoader.main(new String[] {"-noindex"});

        DaoManager.startTransaction();
        assertEquals(10, DaoManager.getCountryDao().findAll().size());
        assertEquals(8, DaoManager.getLanguageCodeDao().findAll().size());
        assertEquals(19, DaoManager.getLanguageIndexDao().findAll().size());
        DaoManager.commitTransaction();
    }
}
