/*
 * Data access for locales, with lookup by language and country.
 */
package sb.dao;

import sb.model.Locale;

public interface LocaleDao extends GenericDao<Locale, Long> {

    Locale findByLanguageAndCountry(String language, String country);
}
