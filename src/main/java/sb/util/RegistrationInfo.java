/*
 * Loads the user's best registration key inside a DAO transaction and answers license questions
 * from that key's level and type. A null key means no key was found: then isFirstTime returns true
 * and every other check returns false.
 */
package sb.util;

import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.model.Key;
import sb.model.Level;
import sb.model.User;

public class RegistrationInfo {

    private Key registrationKey;

    public RegistrationInfo(User activeUser) {
        init(activeUser);
    }

    public void init(User user) {
        // The flag returned by startTransaction is handed back to commitTransaction.
        boolean trxStarted = DaoManager.startTransaction();
        registrationKey = DaoManager.getKeyDao().findBestRegKey(user);
        Initializer.initialize(registrationKey);
        DaoManager.commitTransaction(trxStarted);
    }

    /*
     * Returns true if user is registered with PRO or UPGRADE license, false otherwise.
     */
    public boolean isPro() {
        return registrationKey != null && registrationKey.getLevel().isProOrUpgrade();
    }

    public boolean isPlayer() {
        return registrationKey != null && registrationKey.getLevel().isPlayer();
    }

    public boolean isMaker() {
        return registrationKey != null && registrationKey.getLevel().isMaker();
    }

    public boolean isTrial() {
        return registrationKey != null && registrationKey.getType().isTrial();
    }

    public boolean isFirstTime() {
        return registrationKey == null;
    }

    public Key getRegistrationKey() {
        return registrationKey;
    }

    public boolean isAccess() {
        return registrationKey != null && registrationKey.getLevel().isAccess();
    }

    public boolean isRegistered() {
        // A trial key is never registered, whatever its level; a non-trial key counts only when
        // its level is not lower than SB_ACCESS.
        return !isTrial() && registrationKey != null && !registrationKey.getLevel().isLowerThan(Level.SB_ACCESS);
    }
}
