package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.validator.Length;

/**
 * Copyright of a thingy's content.
 */
@Entity
@Table(name = "thingy_metadata")
public class ThingyMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "thingy_metadata_id")
    private Long id;

    /**
     * The Thingy side owns the link, so setThingy alone does not store it.
     */
    @OneToOne(mappedBy = "thingyMetadata")
    private Thingy thingy;

    /**
     * The 255 character limits here are checked by validation, not by this class.
     */
    @Column(name = "copyright_holder")
    @Length(max = 255)
    private String copyrightHolder;

    @Column(name = "copyright_address")
    @Length(max = 255)
    private String copyrightAddress;

    @Column(name = "copyright_email")
    @Length(max = 255)
    private String copyrightEmail;

    @Column(name = "copyright_url")
    @Length(max = 255)
    private String copyrightUrl;

    /**
     * The year is kept as text of up to 20 characters, not as a number.
     */
    @Column(name = "copyright_year", length = 20)
    private String copyrightYear;

    @Column(name = "description_of_work")
    @Length(max = 255)
    private String descriptionOfWork;

    ThingyMetadata() {
    }

    /**
     * This sets only the inverse side of the link.
     */
    public ThingyMetadata(Thingy thingy) {
        this.thingy = thingy;
    }

    public Long getId() {
        return id;
    }

    public Thingy getThingy() {
        return thingy;
    }

    public void setThingy(Thingy thingy) {
        this.thingy = thingy;
    }

    public String getCopyrightHolder() {
        return copyrightHolder;
    }

    public void setCopyrightHolder(String copyrightHolder) {
        this.copyrightHolder = copyrightHolder;
    }

    public String getCopyrightAddress() {
        return copyrightAddress;
    }

    public void setCopyrightAddress(String copyrightAddress) {
        this.copyrightAddress = copyrightAddress;
    }

    public String getCopyrightEmail() {
        return copyrightEmail;
    }

    public void setCopyrightEmail(String copyrightEmail) {
        this.copyrightEmail = copyrightEmail;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }

    public void setCopyrightUrl(String copyrightUrl) {
        this.copyrightUrl = copyrightUrl;
    }

    public String getCopyrightYear() {
        return copyrightYear;
    }

    public void setCopyrightYear(String copyrightYear) {
        this.copyrightYear = copyrightYear;
    }

    public String getDescriptionOfWork() {
        return descriptionOfWork;
    }

    public void setDescriptionOfWork(String descriptionOfWork) {
        this.descriptionOfWork = descriptionOfWork;
    }

    /**
     * Empties the copyright fields.
     */
    public void clear() {
        // The id and the thingy link are kept, so the row stays in place with empty fields.
        copyrightHolder = null;
        copyrightAddress = null;
        copyrightEmail = null;
        copyrightUrl = null;
        copyrightYear = null;
        descriptionOfWork = null;
    }

    /**
     * Takes the copyright of the book.
     */
    public void setCopyrightToBook(BookMetadata bookMetadata) {
        // descriptionOfWork is left unchanged. A null bookMetadata throws NullPointerException.
        copyrightHolder = bookMetadata.getCopyrightHolder();
        copyrightAddress = bookMetadata.getCopyrightAddress();
        copyrightEmail = bookMetadata.getCopyrightEmail();
        copyrightUrl = bookMetadata.getCopyrightUrl();
        copyrightYear = bookMetadata.getCopyrightYear();
    }

    /**
     * A copy of the fields, belonging to the given thingy.
     */
    public ThingyMetadata createCopy(Thingy owner) {
        // The copy has no id, so saving it creates a new row. It is linked to the owner only from
        // this side.
        ThingyMetadata copy = new ThingyMetadata(owner);
        copy.copyrightHolder = copyrightHolder;
        copy.copyrightAddress = copyrightAddress;
        copy.copyrightEmail = copyrightEmail;
        copy.copyrightUrl = copyrightUrl;
        copy.copyrightYear = copyrightYear;
        copy.descriptionOfWork = descriptionOfWork;
        return copy;
    }
}
