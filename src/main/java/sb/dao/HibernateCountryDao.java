/*
 * Looks up countries by their code, which is the entity id, and lists the regions found in the
 * country table.
 */
package sb.dao;

import java.util.List;

import org.hibernate.Query;

import sb.model.Country;

public class HibernateCountryDao extends GenericHibernateDao<Country, String> implements CountryDao {

    public Country findByCountryCode(String countryCode) {
        return findById(countryCode);
    }

    @SuppressWarnings("unchecked")
    public List<String> findRegions() {
        // Distinct and the null filter give each area once and leave out countries with no area;
        // the database sorts the result.
        Query query = getSession().createQuery(
                "select distinct c.area from Country c where c.area is not null order by c.area");
        return query.list();
    }
}
