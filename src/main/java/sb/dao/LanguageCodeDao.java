package sb.dao;

import sb.model.LanguageCode;

/**
 * Language codes are keyed by their lang_id string.
 */
public interface LanguageCodeDao extends GenericDao<LanguageCode, String> {

    /** The language code with its lazy parts loaded, or null. */
    LanguageCode findByLangIdInitialized(String langID);
}
