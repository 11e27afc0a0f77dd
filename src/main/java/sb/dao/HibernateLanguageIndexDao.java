/*
 * Queries language index entries by language code, country and name, lists a country's entries by
 * name, and finds the primary English entry.
 */
package sb.dao;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import sb.model.Country;
import sb.model.LanguageIndex;

public class HibernateLanguageIndexDao extends GenericHibernateDao<LanguageIndex, Long> implements LanguageIndexDao {

    public LanguageIndex find(String langID, Country country, String name) {
        List<LanguageIndex> list = findByCriteria(Restrictions.eq("languageCode.langID", langID),
                Restrictions.eq("country", country), Restrictions.eq("name", name));
        // Several rows may match, so the first is taken; an empty list gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<LanguageIndex> findByCountry(Country country) {
        // Built directly rather than through findByCriteria, so no distinct-root transformer is
        // applied here.
        return createCriteria().add(Restrictions.eq("country", country)).addOrder(Order.asc("name")).list();
    }

    public LanguageIndex findUSEnglish() {
        // Name type L marks the primary name of a language, as opposed to an alternate one.
        List<LanguageIndex> list = findByCriteria(Restrictions.eq("languageCode.langID", "ENG"),
                Restrictions.eq("country.countryCode", "US"), Restrictions.eq("nameType", "L"));
        return list.isEmpty() ? null : list.get(0);
    }
}
