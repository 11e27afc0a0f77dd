package sb.dao;

import java.util.List;

import sb.model.Country;
import sb.model.LanguageIndex;

/**
 * Entries have generated Long ids; a language can have several names in one country.
 */
public interface LanguageIndexDao extends GenericDao<LanguageIndex, Long> {

    /** The first entry with the given language code, country and name, or null. */
    LanguageIndex find(String langID, Country country, String name);

    /** The language names of a country, sorted by name. */
    List<LanguageIndex> findByCountry(Country country);

    /** The primary entry of English (ENG) in the United States. */
    LanguageIndex findUSEnglish();
}
