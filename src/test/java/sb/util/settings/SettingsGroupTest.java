package sb.util.settings;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsGroupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The import/export dialog lists the groups by their text, not by bundle key. */
    @Test
    public void everyGroupHasAText() {
        // The data path must be set before the groups' texts are read.
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        for (SettingsGroup group : SettingsGroup.values()) {
            // A text that begins with the package name means no text was found and the key was
            // shown in its place.
            assertFalse(group.toString(), group.toString().startsWith("sb.util.settings"));
        }
    }
}
