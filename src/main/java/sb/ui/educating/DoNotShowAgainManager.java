/*
 * Keeps per-topic "do not show again" flags as bits of one integer, stored as a decimal string
 * under the key "do_not_show_again_flags". The string lives in the active user's parameters, or in
 * the system parameter table when no user is active. The bit for an Education value is 2 raised to
 * its ordinal, so each constant owns one bit. The system-table path runs inside a DaoManager
 * transaction for both reading and writing; writes for a user also run inside one.
 */
package sb.ui.educating;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.SystemParameterDao;
import sb.model.SelnovikUser;
import sb.model.SelnovikUser.Education;

public class DoNotShowAgainManager
{
    public static boolean getDoNotShowAgainFlag(Education idx)
    {
        SelnovikUser user = UserManager.getActiveUser();
        String parmValue;
        // With no active user the flags come from system parameters, and a missing or empty value
        // counts as "0", so every flag reads as clear.
        if(user == null)
        {
            DaoManager.startTransaction();
            try
            {
                SystemParameterDao sysParamsDao = DaoManager.getSystemParameterDao();
                parmValue = sysParamsDao.get("do_not_show_again_flags");
                if((parmValue == null) || (parmValue.length() == 0)) parmValue = "0";
            } // try
            finally { DaoManager.commitTransaction(); }
        } // if ..
        else parmValue = user.getParameter("do_not_show_again_flags");
        // Masks one bit, e.g. ordinal 3 gives mask 8, and a stored "10" (binary 1010) has that bit
        // set, so the result is true.
        return (Integer.parseInt(parmValue) & (int)Math.pow(2, idx.ordinal())) != 0;
    } // getDoNotShowAgainFlag()

    /**
     * Same bit test on a flags string the caller already holds, with no lookup or transaction.
     */
    public static boolean getDoNotShowAgainFlag(Education idx, String parmValue)
    { return (Integer.parseInt(parmValue) & (int)Math.pow(2, idx.ordinal())) != 0; }

    public static void setDoNotShowAgainFlag(Education idx, boolean set)
    {
        SelnovikUser user = UserManager.getActiveUser();
        int val;
        // Opened before the branch so both paths end at the single commit below.
        DaoManager.startTransaction();
        if(user == null)
        {
            SystemParameterDao sysParamsDao = DaoManager.getSystemParameterDao();
            String parmValue = sysParamsDao.get("do_not_show_again_flags");
            if((parmValue == null) || (parmValue.length() == 0)) parmValue = "0";
            val = Integer.parseInt(parmValue);
            int bit = (int)Math.pow(2, idx.ordinal());
            // Setting ORs the bit in and clearing ANDs with its complement, e.g. val 10 with
            // ordinal 1 (mask 2) cleared gives 8.
            if(set) val |= bit;
            else val &= ~bit;
            sysParamsDao.set("do_not_show_again_flags", String.valueOf(val));
        } // if ..
        else
        {
            // The user is made persistent within this transaction before its parameter is read and
            // changed.
            DaoManager.getUserDao().makePersistent(user);
            String parmValue = user.getParameter("do_not_show_again_flags");
            val = Integer.parseInt(parmValue);
            int bit = (int)Math.pow(2, idx.ordinal());
            if(set) val |= bit;
            else val &= ~bit;
            user.setParameter("do_not_show_again_flags", String.valueOf(val));
        } // else ..
        DaoManager.commitTransaction();
    } // setDoNotShowAgainFlag()
} // class DoNotShowAgainManager
// EOF
