package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A language by its three letter code (upper case, e.g. ENG); the language tables load the known
 * ones, and an author may add a private-use code (QVA to QZZ).
 */
@Entity
@Table(name = "language_code")
public class LanguageCode {

    @Id
    @Column(name = "lang_id", length = 10)
    private String langID;

    @Column(name = "name")
    private String name;

    protected LanguageCode() {
    }

    public LanguageCode(String langID) {
        // The code is the primary key and has no setter.
        this.langID = langID;
    }

    public String getLangID() {
        return langID;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by code only; an instance without a code equals nothing, not even itself.
        return other instanceof LanguageCode && langID != null
                && langID.equals(((LanguageCode) other).getLangID());
    }

    @Override
    public int hashCode() {
        return langID == null ? 0 : langID.hashCode();
    }

    @Override
    public String toString() {
        // Returns the code itself, e.g. ENG.
        return langID;
    }
}
