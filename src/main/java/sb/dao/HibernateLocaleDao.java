/*
 * Finds the single locale with the given language and country, or null; more than one match makes
 * Hibernate throw.
 */
package sb.dao;

import org.hibernate.criterion.Restrictions;

import sb.model.Locale;

public class HibernateLocaleDao extends GenericHibernateDao<Locale, Long> implements LocaleDao {

    public Locale findByLanguageAndCountry(String language, String country) {
        return findUniqueByCriteria(Restrictions.eq("language", language), Restrictions.eq("country", country));
    }
}
