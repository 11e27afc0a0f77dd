/*
 * Maps a country row whose two-letter code is both key and identity; equals and hashCode use only
 * that code, and toString gives the display name.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A country of the language tables, keyed by its two letter code, in a world area (region).
 */
@Entity
@Table(name = "country")
public class Country {

    @Id
    @Column(name = "country_id", length = 2)
    private String countryCode;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "area")
    private String area;

    /**
     * There are no setters, so fields are filled when the persistence layer loads a row.
     */
    protected Country() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // With a null code a country equals nothing, not even itself.
        return other instanceof Country && countryCode != null
                && countryCode.equals(((Country) other).getCountryCode());
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, in line with equals.
        return countryCode == null ? 0 : countryCode.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
