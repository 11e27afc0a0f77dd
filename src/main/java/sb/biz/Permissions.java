/*
 * Answers feature-permission questions from the level of one registration key, which is looked up
 * on first use and cached in a static field. Most public checks delegate to one of three tier
 * tests, each comparing the key's level against a fixed level through allowsAccessTo and returning
 * false when no key exists. Replacing the cached key with setRegistrationKey changes the result of
 * every later check.
 */
package sb.biz;

import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.model.Key;
import sb.model.Level;

public class Permissions {

    private static Key registrationKey;

    /**
     * On the first call the key is loaded inside a transaction: the DAO picks the best key for the
     * active user, and Initializer runs on it before the commit. If the lookup gives null, nothing
     * is cached, so the lookup runs again on the next call.
     */
    public static Key getRegistrationKey() {
        if (registrationKey == null) {
            boolean trxStarted = DaoManager.startTransaction();
            registrationKey = DaoManager.getKeyDao().findBestRegKey(UserManager.getActiveUser());
            Initializer.initialize(registrationKey);
            DaoManager.commitTransaction(trxStarted);
        }

        return registrationKey;
    }

    /**
     * Replaces the cached key; passing null makes the next getRegistrationKey call query the DAO
     * again.
     */
    public static void setRegistrationKey(Key regKey) {
        registrationKey = regKey;
    }

    /**
     * Lowest tier used by most checks: true when a key exists and its level allows SB_PERSONAL.
     * The first call may trigger the lazy load.
     */
    private static boolean isMaker() {
        return (getRegistrationKey() != null
                && getRegistrationKey().getLevel().allowsAccessTo(Level.SB_PERSONAL));
    }

    /**
     * Tier that requires a level allowing SB_UPGRADE.
     */
    private static boolean isProOrUpgrade() {
        return (getRegistrationKey() != null
                && getRegistrationKey().getLevel().allowsAccessTo(Level.SB_UPGRADE));
    }

    /**
     * Tier that requires a level allowing SB_ACCESS.
     */
    private static boolean isAccess() {
        return (getRegistrationKey() != null
                && getRegistrationKey().getLevel().allowsAccessTo(Level.SB_ACCESS));
    }

    public static boolean isStudyGuideCreationAllowed() {
        return isMaker();
    }

    public static boolean isBookCopyrightEditAllowed() {
        return isMaker();
    }

    public static boolean isBookLicenseEditAllowed() {
        return isMaker();
    }

    public static boolean isObjectCopyrightEditAllowed() {
        return isMaker();
    }

    public static boolean isObjectLicenseEditAllowed() {
        return isMaker();
    }

    public static boolean isBookDrmManagementAllowed() {
        return isProOrUpgrade();
    }

    public static boolean isObjectDrmManagementAllowed() {
        return isMaker();
    }

    public static boolean isTemplateAllowed() {
        return isMaker();
    }

    public static boolean isKeyCreationAllowed() {
        return isProOrUpgrade();
    }

    public static boolean isIdeaCreationAllowed() {
        return isMaker();
    }

    public static boolean isPublishAllowed() {
        return isAccess();
    }

    public static boolean isPatternViewAllowed() {
        return isAccess();
    }

    public static boolean isTextItemCreationAllowed() {
        return isMaker();
    }
    
    public static boolean isPrintToPdfAllowed() {
    	return false;
    }
    
    public static boolean isBookEditingAllowed() {
    	return isAccess();
    }

    public static boolean isExportAllowed() {
    	return isAccess();
    }

    public static boolean isFullExportAllowed() {
        return isMaker();
    }

    public static boolean isCustomPaperSizeAllowed() {
        return isProOrUpgrade();
    }
    
    public static boolean isBookCreationAllowed() {
        return isMaker();
    }
    
    public static boolean isObjectCreationAllowed() {
        return isAccess();
    }
    
    public static boolean isVersionCreationAllowed() {
        return isAccess();
    }

    public static boolean isPrintAllowed() {
        return isAccess();
    }

    // PPD deactivated
    public static boolean isPPDAllowed() {
        return false;
    }

    /**
     * Reads the field directly instead of calling getRegistrationKey, so it never triggers the
     * lazy load and returns false until a key has been loaded or set. It uses the level's own
     * isProOrUpgrade test rather than allowsAccessTo.
     */
    public static boolean isFullAccessToBookAllowed(){
        if(registrationKey != null &&
           (registrationKey.getLevel().isProOrUpgrade())){
            return true ;
        }
        return false ;
    }
}
