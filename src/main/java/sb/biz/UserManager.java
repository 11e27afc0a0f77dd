/*
 * Keeps a static in-memory cache of registered users and the active user, and pairs it with DAO
 * calls to create, delete, validate and re-password users. loadUsersList fills the cache from the
 * store; createUser and deleteUser update both store and cache, while validateLogin and
 * getUserByUserCode read only the cache. Validation failures are thrown as
 * UserMaintenanceException carrying one of the RESULT_ codes. The signature-based createUser reads
 * identity fields from a registration key, finds or creates the user, then stores the key if its
 * signature is not yet persisted.
 */
package sb.biz;

import com.selnovik.key.KeyException;
import com.selnovik.key.KeyManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.dao.UserDao;
import sb.model.Binding;
import sb.model.Key;
import sb.model.LayoutType;
import sb.model.Locale;
import sb.model.SelnovikUser;
import sb.model.User;
import sb.util.LocaleManager;
import sb.util.bundle.Localization;

public class UserManager {

    /**
     * Result codes handed to UserMaintenanceException so callers can tell which check failed; each
     * value is distinct.
     */
    public static final int RESULT_EMPTY_PWD = 0;
    public static final int RESULT_EMPTY_NEW_PWD = 1;
    public static final int RESULT_NEW_CONF_MISMATCH = 2;
    public static final int RESULT_NEW_OLD_MATCH = 3;
    public static final int RESULT_WRONG_PWD = 4;
    public static final int RESULT_EMPTY_NAME = 5;
    public static final int RESULT_OWNERID_EXISTS = 6;
    public static final int RESULT_NAME_EXISTS = 7;
    public static final int RESULT_NOMORE_LICENCES = 8;
    public static final int RESULT_INVALID_OWNERID = 9;
    public static final int RESULT_USER_NOT_EXISTS = 10;

    public static final int OWNERID_MAX_LENGTH = 200;
    public static final int OWNERID_MIN_LENGTH = 22;

    protected static UserDao userDao = DaoManager.getUserDao();

    /**
     * Default parameters copied onto every user made by createUser through fillDefaultUserParams;
     * values are strings, and HIDE_USER_ID is the one isIDRestricted reads back.
     */
    private static Map<String, String> userparam = new HashMap<>();
    /**
     * Cache of known users; LinkedHashSet keeps insertion order, so getUsersList and
     * getUserByUserCode see users in the order they were added.
     */
    private static Set<SelnovikUser> usersList = new LinkedHashSet<>(0);

    static {
        userparam.put("SPELLCHECK_SUGGEST", "Y");
        userparam.put("SPELLCHECK_IGNORE_ALLCAPS", "Y");
        userparam.put("SPELLCHECK_IGNORE_CAPITALIZED", "Y");
        userparam.put("SPELLCHECK_IGNORE_MIXEDCASE", "Y");
        userparam.put("SPELLCHECK_IGNORE_URL", "Y");
        userparam.put("SPELLCHECK_REPORT_DOUBLED_WORD", "Y");
        userparam.put("SPELLCHECK_CASESENSITIVE", "Y");
        userparam.put("SPELLCHECK_ASTYPE", "N");
        userparam.put("SPELLCHECK_IGNORE_NUMBER", "Y");
        userparam.put("PrintDlg.PrintCovers", "0");
        userparam.put("COVER_TYPE", "H");
        userparam.put("COVER_COLOR", "ARMYGREEN 153 153 102");
        userparam.put("PrintDlg.PrintToPDF","FALSE");
        userparam.put("PrintDlg.PageRange", "0");
        userparam.put("PrintDlg.PageWhat", "0");
        userparam.put("PrintDlg.Studyguide", "0");
        userparam.put("PrintDlg.Features.TOC", "TRUE");
        userparam.put("PrintDlg.Features.Glossary", "TRUE");
        userparam.put("PrintDlg.Features.Appendix", "TRUE");
        userparam.put("PrintDlg.Duplex", "0");
        userparam.put("PrintDlg.Binding", "0");
        userparam.put("NO_OF_ROB", "10");
        userparam.put("HIDE_USER_ID", "N");
        userparam.put("page_size", "2");
    }

    /**
     * Each persisted user is initialized, but only those for which the key DAO finds a best
     * registration key enter the cache.
     */
    public static void loadUsersList(){
        for(User user: DaoManager.getUserDao().findAllRegisteredUsers()) {
            SelnovikUser sUser = (SelnovikUser)user;
            Initializer.initialize(sUser);
            Key bestRegKey = DaoManager.getKeyDao().findBestRegKey(sUser);
            if(bestRegKey != null){
                usersList.add(sUser);
            }
        }
    }

    public static SelnovikUser createUser(String firstName, String lastName, String email, String userCode, String password,
                                           Localization language) throws BizException {
        // The store is checked for the code before anything is written, so a duplicate code fails
        // with RESULT_NAME_EXISTS.
        boolean userExists = DaoManager.getUserDao().isUserCodeUsed(userCode);
        if (userExists) throw new UserMaintenanceException(RESULT_NAME_EXISTS);

        // Makes sure a Locale row for the language's language and country exists before the user
        // that refers to it is stored.
        handleUserLocale(language);

        SelnovikUser user = null;
        // With a null code the cache lookup is skipped and a new user is always built.
        if (userCode != null) {
            user = UserManager.getUserByUserCode(userCode);
        }
        if (user == null) {
            user = new SelnovikUser(userCode);
            user.defaultUserParms();
            // Runs after defaultUserParms, so the userparam values win for any parameter both set.
            fillDefaultUserParams(user);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setEmail(email);
            user.setUserPassword(password);
            user.setLanguage(language.getLocale().getLanguage());
            user.setCountry(language.getLocale().getCountry());
            user.setLayout(DaoManager.getLayoutDao().find("Booklet", LayoutType.STANDARD, Binding.SADDLE));
            DaoManager.getUserDao().makePersistent(user);
        }
        // The user is cached even when it came from the cache lookup instead of being newly
        // persisted.
        usersList.add(user);
        return user;
    }

    public static void deleteUser(SelnovikUser user) throws BizException {
        // Deletion is refused while any book metadata or thingy still names this user as owner.
        boolean referenced = (!DaoManager.getBookMetadataDao().findByOwner(user).isEmpty()
                || !DaoManager.getThingyDao().findByOwner(user).isEmpty());

        if (referenced) throw new BizException("User referenced by book or thingy");

        DaoManager.getUserDao().makeTransient(user);
        usersList.remove(user);
        // Clears the active user when it is the one deleted, so getActiveUser no longer returns
        // it.
        if (activeUser != null && activeUser.equals(user)) activeUser = null;
    }

    /**
     * Checks run in a fixed order and the first failure decides the code: old "a", new "a",
     * confirm "b" yields RESULT_NEW_OLD_MATCH, not RESULT_NEW_CONF_MISMATCH. oldPwd and newPwd
     * must be non-null.
     */
    public static void changeUserPassword(SelnovikUser user, String oldPwd, String newPwd, String confPwd) throws BizException {
        if(oldPwd.trim().length() == 0) {
            throw new UserMaintenanceException(RESULT_EMPTY_PWD);
        }
        if (!user.getUserPassword().equals(oldPwd)) {
            throw new UserMaintenanceException(RESULT_WRONG_PWD);
        }
        if(newPwd.trim().length() == 0) {
            throw new UserMaintenanceException(RESULT_EMPTY_NEW_PWD);
        }
        if(newPwd.equals(oldPwd)) {
            throw new UserMaintenanceException(RESULT_NEW_OLD_MATCH);
        }
        if(!newPwd.equals(confPwd)) {
            throw new UserMaintenanceException(RESULT_NEW_CONF_MISMATCH);
        }
        // At this point confPwd equals newPwd, so either could be stored.
        user.setUserPassword(confPwd);
        DaoManager.getUserDao().makePersistent(user);
    }

    /**
     * Looks only in the cache, so a user stored but never loaded or created in this run is
     * reported as RESULT_USER_NOT_EXISTS.
     */
    public static void validateLogin(String userCode, String password) throws UserMaintenanceException {
        if(userCode == null || userCode.trim().length() == 0) {
             throw new UserMaintenanceException(RESULT_EMPTY_NAME);
        }
        SelnovikUser user = getUserByUserCode(userCode);
        if (user == null) throw new UserMaintenanceException(RESULT_USER_NOT_EXISTS);
        if (password == null || !password.equals(user.getUserPassword())) {
            throw new UserMaintenanceException(RESULT_WRONG_PWD);
        }
    }

    /**
     * Checks name, cached code, password, confirmation, then the store; confirmPwd must be
     * non-null when the password is non-empty.
     */
    public static void validateNewLogin(String userName, String userCode, String password, String confirmPwd) throws UserMaintenanceException {
        if(userName == null || userName.trim().length() == 0) {
            throw new UserMaintenanceException(RESULT_EMPTY_NAME);
        }
        boolean used = UserManager.getUserByUserCode(userCode) != null;
        if(used) {
            throw new UserMaintenanceException(RESULT_NAME_EXISTS);
        }
        if(password == null || password.trim().length() == 0) {
            throw new UserMaintenanceException(RESULT_EMPTY_NEW_PWD);
        }
        if(!confirmPwd.equals(password)) {
            throw new UserMaintenanceException(RESULT_NEW_CONF_MISMATCH);
        }
        // Store-level check that catches codes persisted but absent from the cache.
        if(userCode != null && userCode.length() > 0 && isOwnerIdExist(userCode)) {
            throw new UserMaintenanceException(RESULT_OWNERID_EXISTS);
        }
    }

    public static boolean isOwnerIdExist(String id) {
        return userDao.isUserCodeUsed(id);
    }

    /**
     * Returns a copy, so callers can change the list without touching the cache.
     */
    public static List<SelnovikUser> getUsersList() {
        return new LinkedList<>(usersList);
    }

    /**
     * Linear scan using codeEquals; returns null when nothing matches.
     */
    public static SelnovikUser getUserByUserCode(String userCode) {
        for (SelnovikUser user : usersList) {
            if (user.codeEquals(userCode)) return user;
        }

        return null;
    }

    protected static void handleUserLocale(Localization language) {
        String lang = language.getLocale().getLanguage();
        String country = language.getLocale().getCountry();
        Locale localeValue = DaoManager.getLocaleDao().findByLanguageAndCountry(lang, country);
        if (localeValue == null) {
            // A missing locale is created with fixed font defaults and the localization's name.
            localeValue = new Locale(country, lang, "TimesNewRoman", 12, language.getName());
            DaoManager.getLocaleDao().makePersistent(localeValue);
        }
    }

    protected static void fillDefaultUserParams(SelnovikUser user) {
        for (String parm : userparam.keySet()) {
            user.setParameter(parm, userparam.get(parm));
        }
    }

    public static boolean isIDRestricted(SelnovikUser um){
        String parmValue = um.getParameter("HIDE_USER_ID");
        // Any case of "Y" counts; a missing parameter means not restricted.
        return parmValue != null && parmValue.equalsIgnoreCase("Y");
    }

    private static SelnovikUser activeUser;

    /**
     * Also switches LocaleManager to the user's language and country, so user must be non-null.
     */
    public static void setActiveUser(SelnovikUser user) {
        activeUser = user;
        java.util.Locale locale = new java.util.Locale(user.getLanguage(),user.getCountry());
        LocaleManager.setLocale(locale);
    }

    public static SelnovikUser getActiveUser() {
        return activeUser;
    }

    /**
     * Returns null when the reader code is already in use; otherwise creates that user with fixed
     * names and password under the active localization.
     */
    public static User createReaderUser(){
        User user = null;
        boolean userExists = DaoManager.getUserDao().isUserCodeUsed("READERCODE");
        if (!userExists) user = UserManager.createUser("Selnovik", "Reader", null, "READERCODE", "1", LocaleManager.getActiveLocalization());
        return user;
    }

    public static User createUser(String regKeySignature) throws KeyException {
        String userCode = KeyManager.getUserCode(regKeySignature);
        // Looks in the store, not the cache; an existing user is initialized but not added to the
        // cache here.
        User user = DaoManager.getUserDao().findByUserCode(userCode);
        if (user == null) {
            String email = KeyManager.getEmail(regKeySignature);
            String firstName = KeyManager.getFirstName(regKeySignature);
            String lastName = KeyManager.getLastName(regKeySignature);
            user = UserManager.createUser(firstName, lastName, email, userCode, "1",
                    LocaleManager.getActiveLocalization());
        }
        else {
            Initializer.initialize((SelnovikUser)user);
        }

        // Keys are keyed by signature, so a repeated call reuses the stored key instead of parsing
        // it again.
        Key key = DaoManager.getKeyDao().findBySignature(regKeySignature);
        if (key == null) {
            key = KeyManager.parseKey(regKeySignature, user);
            if (key == null) {
                // Thrown when KeyManager cannot parse the signature; the user created above stays
                // persisted.
                throw new KeyException("Key is invalid: " + regKeySignature);
            }
            // The target code is taken from the signature, matching the userCode used to find or
            // create the user.
            key.setTargetCode(KeyManager.getUserCode(regKeySignature));
            DaoManager.getKeyDao().makePersistent(key);
        }

        return user;
    }

}
