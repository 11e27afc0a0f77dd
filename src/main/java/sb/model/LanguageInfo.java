/*
 * Describes a book's language as a language code, a country and a dialect name, and can be built
 * straight from a language index entry. Equality and hashing use those three values only, not the
 * database id, so two unsaved entries with the same values are equal.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The language of a book: a language code, the country and the name of the language (dialect).
 */
@Entity
@Table(name = "language_info")
public class LanguageInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "language_info_id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "lang_id")
    private LanguageCode languageCode;

    @ManyToOne
    @JoinColumn(name = "country_id")
    private Country country;

    @Column(name = "dialect")
    private String dialect;

    public LanguageInfo() {
    }

    public LanguageInfo(LanguageIndex index) {
        // The index entry's language name becomes the dialect.
        this(index.getLanguageCode(), index.getCountry(), index.getName());
    }

    public LanguageInfo(LanguageCode languageCode, Country country, String dialect) {
        this.languageCode = languageCode;
        this.country = country;
        this.dialect = dialect;
    }

    /** e.g. "English (United States)" */
    public String getDisplayName() {
        // Without a country only the dialect is returned; otherwise the country's name follows in
        // brackets, so dialect "English" and country name "United States" give "English (United
        // States)".
        return country == null ? dialect : dialect + " (" + country.getName() + ")";
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LanguageInfo)) {
            return false;
        }
        LanguageInfo info = (LanguageInfo) other;
        // EqualsBuilder compares each pair with its own equals and treats two nulls as equal, so a
        // missing country matches a missing country.
        return new EqualsBuilder().append(getLanguageCode(), info.getLanguageCode())
                .append(getCountry(), info.getCountry()).append(getDialect(), info.getDialect()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal objects get equal hash
        // codes.
        return new HashCodeBuilder().append(getLanguageCode()).append(getCountry()).append(getDialect()).toHashCode();
    }
}
