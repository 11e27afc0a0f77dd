/*
 * Test rule that, before each test, points the database at a data folder under the rule's own
 * temporary root and stores a new user with the given code, language en and country US. It then
 * makes that user the active user of both the user and DRM managers and installs a personal
 * registration key for it. After the test it clears the key and closes the database, and only then
 * lets the folder be deleted.
 */
package sb;

import java.io.File;

import org.junit.rules.TemporaryFolder;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.SelnovikUser;

/**
 * A database of the test's own in a temporary folder and an active user behind the registration
 * check: editing needs a maker's key.
 */
public class MakerRule extends TemporaryFolder {

    private final String userCode;
    private SelnovikUser user;

    public MakerRule(String userCode) {
        this.userCode = userCode;
    }

    public SelnovikUser getUser() {
        return user;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        System.setProperty("selnovik.db.path", new File(getRoot(), "data").getAbsolutePath());
        DaoManager.startTransaction();
        user = new SelnovikUser(userCode);
        user.defaultUserParms();
        user.setLanguage("en");
        user.setCountry("US");
        DaoManager.getUserDao().makePersistent(user);
        DaoManager.commitTransaction();
        UserManager.setActiveUser(user);
        DrmManager.setUser(user);
        Permissions.setRegistrationKey(new Key(KeyType.REGISTRATION, Level.SB_PERSONAL, userCode, user));
    }

    @Override
    protected void after() {
        // The registration key is static state, so it is cleared here to keep a later test from
        // starting registered.
        Permissions.setRegistrationKey(null);
        DaoManager.close();
        super.after();
    }
}
