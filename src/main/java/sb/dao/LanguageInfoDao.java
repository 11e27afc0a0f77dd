package sb.dao;

import sb.model.Country;
import sb.model.LanguageCode;
import sb.model.LanguageIndex;
import sb.model.LanguageInfo;

public interface LanguageInfoDao extends GenericDao<LanguageInfo, Long> {

    /** The stored language info for the index entry, initialized, or null. */
    LanguageInfo findInitialized(LanguageIndex index);

    /**
     * Null arguments match rows whose column is null; more than one match throws.
     */
    LanguageInfo findInitialized(LanguageCode languageCode, Country country, String dialect);
}
