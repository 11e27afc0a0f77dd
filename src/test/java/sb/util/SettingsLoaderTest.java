/*
 * Tests SettingsLoader in two ways. First it imports a settings group holding an option with no
 * value. Then it checks that two users' settings stay apart. Both tests keep their files under the
 * temporary folder. The first sets the database path property and the loader's settingsFile before
 * calling load.
 */
package sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.model.SelnovikUser;
import sb.util.settings.Group;
import sb.util.settings.Option;
import sb.util.settings.SettingsGroup;

public class SettingsLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Imported update settings where the interval is "at start-up" (no value). */
    @Test
    public void importedGroupWithoutValueLeavesKeyOut() throws Exception {
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        SettingsLoader loader = new SettingsLoader();
        // Assigned directly before load, so loading works on a file in the temporary folder.
        loader.settingsFile = new File(tmp.getRoot(), "system.settings");
        Group group = new Group(SettingsGroup.Updates, true);
        group.getOptions().add(new Option("updates", "Y"));
        // A null value stands for the interval "at start-up". After loading, the key is expected
        // to read as null rather than hold an empty value.
        group.getOptions().add(new Option("updates_interval", null));
        loader.load(group);
        assertEquals("Y", loader.get("updates"));
        assertNull(loader.get("updates_interval"));
    }

    @Test
    public void eachUserReadsAndWritesOnlyTheirOwnSettings() {
        SettingsLoader loader = new SettingsLoader();
        // user files live under the shared test home, so the codes are new for each run
        SelnovikUser ann = new SelnovikUser("ANN" + tmp.getRoot().getName());
        SelnovikUser bob = new SelnovikUser("BOB" + tmp.getRoot().getName());
        loader.set(SettingsLoader.KEYS_PATH, "/home/ann/keys", ann);
        // A value set for one user must read as null for the other, while the first user keeps it.
        assertNull(loader.get(SettingsLoader.KEYS_PATH, bob));
        loader.set("updates", "N", bob);
        assertEquals("/home/ann/keys", loader.get(SettingsLoader.KEYS_PATH, ann));
        // Setting a key for the second user must not create it for the first.
        assertNull(loader.get("updates", ann));
    }
}
