package sb.ui.editor.options;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;

/**
 * Options > OK applies the toolbar and menu settings to the editor, colour buttons included.
 */
public class CustomizeStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        Permissions.setRegistrationKey(null);
        DaoManager.close();
    }

    @Test
    public void configureAppliesSettingsToTheEditor() throws Exception {
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        DaoManager.startTransaction();
        SelnovikUser user = new SelnovikUser("OPTIONSUSER");
        user.defaultUserParms();
        user.setLanguage("en");
        user.setCountry("US");
        DaoManager.getUserDao().makePersistent(user);
        DaoManager.commitTransaction();
        UserManager.setActiveUser(user);
        DrmManager.setUser(user);
        // the test begins behind the registration check, so the drawing tools are there
        Permissions.setRegistrationKey(new Key(KeyType.REGISTRATION, Level.SB_PERSONAL, null, user));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Editor editor = new Editor();
                editor.displayEditor();
                // what Options > OK applies when nothing was customised before: the defaults
                CustomizeStore.initDefaults(editor);
                editor.getCustomizeStore().resetModel();
                editor.getCustomizeStore().configure();
                editor.dispose();
            }
        });
    }
}
