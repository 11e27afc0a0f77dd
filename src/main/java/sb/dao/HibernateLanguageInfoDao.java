/*
 * Finds one language info by language code, country and dialect, matching a null part against a
 * null column, and loads its lazy parts.
 */
package sb.dao;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import sb.model.Country;
import sb.model.LanguageCode;
import sb.model.LanguageIndex;
import sb.model.LanguageInfo;

public class HibernateLanguageInfoDao extends GenericHibernateDao<LanguageInfo, Long> implements LanguageInfoDao {

    public LanguageInfo findInitialized(LanguageIndex index) {
        // A null index gives null without a query.
        if (index == null) {
            return null;
        }
        return findInitialized(index.getLanguageCode(), index.getCountry(), index.getName());
    }

    public LanguageInfo findInitialized(LanguageCode languageCode, Country country, String dialect) {
        LanguageInfo info = findUniqueByCriteria(eqOrNull("languageCode", languageCode),
                eqOrNull("country", country), eqOrNull("dialect", dialect));
        Initializer.initialize(info);
        return info;
    }

    private static Criterion eqOrNull(String property, Object value) {
        // Equality with null matches no row in SQL, so a null value becomes an is-null test; a
        // null dialect matches only infos with no dialect.
        return value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value);
    }
}
