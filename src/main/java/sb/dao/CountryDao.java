package sb.dao;

import java.util.List;

import sb.model.Country;

public interface CountryDao extends GenericDao<Country, String> {

    /**
     * Countries are identified by their code string, the first column of the loaded file.
     */
    Country findByCountryCode(String countryCode);

    /** The distinct world areas of the countries, sorted. */
    List<String> findRegions();
}
