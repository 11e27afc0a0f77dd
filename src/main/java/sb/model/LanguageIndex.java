package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One name of a language as it is known in one country (the language index table).
 */
@Entity
@Table(name = "language_index")
public class LanguageIndex {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "language_index_id")
    private Long id;

    /**
     * Language and country are both required by the mapping.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "lang_id", nullable = false)
    private LanguageCode languageCode;

    @ManyToOne(optional = false)
    @JoinColumn(name = "country_id", nullable = false)
    private Country country;

    /** L: the primary name, LA: an alternate name, D: a dialect, ... */
    @Column(name = "name_type", length = 2)
    private String nameType;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * There are no setters; instances are read from the language index table.
     */
    protected LanguageIndex() {
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public Country getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Shows the name alone, without country or name type.
        return name;
    }
}
