/*
 * Fetches a language code by id and loads all its lazy parts, so it stays usable after the session
 * closes.
 */
package sb.dao;

import sb.model.LanguageCode;

public class HibernateLanguageCodeDao extends GenericHibernateDao<LanguageCode, String> implements LanguageCodeDao {

    public LanguageCode findByLangIdInitialized(String langID) {
        LanguageCode code = findById(langID);
        Initializer.initialize(code);
        return code;
    }
}
