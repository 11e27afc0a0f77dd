package sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
        loader.settingsFile = new File(tmp.getRoot(), "system.settings");
        Group group = new Group(SettingsGroup.Updates, true);
        group.getOptions().add(new Option("updates", "Y"));
        group.getOptions().add(new Option("updates_interval", null));
        loader.load(group);
        assertEquals("Y", loader.get("updates"));
        assertNull(loader.get("updates_interval"));
    }
}
