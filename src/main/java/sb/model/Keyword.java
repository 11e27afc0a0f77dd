/*
 * Keeps a book keyword with a flag for identifying all its occurrences. Two keywords are equal
 * when their names are equal. Copying goes through the inherited field copy, then the flag.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A keyword of a book; keywords are told apart by name.
 */
@Entity
@DiscriminatorValue("KW")
public class Keyword extends TextItem {

    @Column(name = "identify_all_occurrences")
    private boolean identifyAllOccurrences;

    Keyword() {
    }

    public Keyword(Selnovik book, String name) {
        super(book, name);
    }

    public boolean isIdentifyAllOccurrences() {
        return identifyAllOccurrences;
    }

    public void setIdentifyAllOccurrences(boolean identifyAllOccurrences) {
        this.identifyAllOccurrences = identifyAllOccurrences;
    }

    public void copyTo(Keyword target) {
        copyFieldsTo(target);
        target.setIdentifyAllOccurrences(isIdentifyAllOccurrences());
    }

    /**
     * A copy belonging to the given book.
     */
    public Keyword createCopy(Selnovik book) {
        // The copy gets the given book and this keyword's name; copyTo then brings over the
        // remaining fields.
        Keyword copy = new Keyword(book, getName());
        copyTo(copy);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Only a non-null name can match, compared with equals against the other keyword's name.
        return other instanceof Keyword && getName() != null && getName().equals(((Keyword) other).getName());
    }

    @Override
    public int hashCode() {
        // A keyword without a name hashes to 0.
        return getName() == null ? 0 : getName().hashCode();
    }
}
