package sb.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

/**
 * Catalogue data, copyright, licence, genealogy and lock level of a book. A book made from
 * another one points at it as its parent; the prime book is the first of the line.
 */
@Entity
@Table(name = "book_metadata")
public class BookMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "book_metadata_id")
    private Long id;

    /**
     * No setter in this class changes the code; it is set only by the constructor or by JPA field
     * access, and equals and hashCode depend on it.
     */
    @Column(name = "book_code", nullable = false, unique = true, length = 50)
    @NotNull
    private String bookCode;

    @Column(name = "title", length = 999)
    @NotNull
    @Length(min = 1, max = 999)
    private String title;

    @Column(name = "subtitle")
    @Length(max = 255)
    private String subtitle;

    @Column(name = "description", length = 4000)
    private String description;

    @Column(name = "series")
    private String series;

    @Column(name = "collection")
    private String collection;

    @Column(name = "isbn", length = 50)
    private String isbn;

    /**
     * Stored as an element collection in book_metadata_topic; topic_index keeps the list order
     * across saves.
     */
    @CollectionOfElements
    @JoinTable(name = "book_metadata_topic", joinColumns = @JoinColumn(name = "book_metadata_id"))
    @IndexColumn(name = "topic_index")
    @Column(name = "topic")
    private List<String> topics = new ArrayList<String>();

    @ManyToOne
    @JoinColumn(name = "language_info_id")
    private LanguageInfo languageInfo;

    @ManyToOne
    @JoinColumn(name = "layout_id")
    private Layout layout;

    @Column(name = "software_version", length = 50)
    private String softwareVersion;

    @Column(name = "last_edited_software_version", length = 50)
    private String lastEditedSoftwareVersion;

    @Column(name = "creator_user_code", length = 50)
    private String creatorUserCode;

    @Column(name = "owner_user_code", length = 50)
    private String ownerUserCode;

    @Column(name = "owner_hash_id")
    private String ownerHashId;

    @Column(name = "copyright_holder")
    private String copyrightHolder;

    @Column(name = "copyright_address")
    private String copyrightAddress;

    @Column(name = "copyright_email")
    private String copyrightEmail;

    @Column(name = "copyright_url")
    private String copyrightUrl;

    @Column(name = "copyright_year", length = 20)
    private String copyrightYear;

    @Column(name = "credits", length = 4000)
    private String credits;

    @Column(name = "credit_text", length = 4000)
    private String creditText;

    @Column(name = "license", length = 10000)
    private String license;

    @Column(name = "license_summary", length = 4000)
    private String licenseSummary;

    @Column(name = "license_type")
    private String licenseType;

    @Column(name = "license_url")
    private String licenseUrl;

    @Column(name = "published_date")
    private Date publishedDate;

    @Column(name = "last_saved_date")
    private Timestamp lastSavedDate;

    @Column(name = "last_saved_by", length = 50)
    private String lastSavedBy;

    /**
     * Book code of the book this one is a draft of.
     */
    @Column(name = "proof_of", length = 50)
    private String proofOf;

    /**
     * The level everybody has without a key.
     */
    @Column(name = "access_level", length = 30)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.Level"))
    private Level accessLevel = Level.BOOK_OWNER;

    /**
     * A primitive boolean, so the non-null column always gets a value, false by default.
     */
    @Column(name = "resource_edition", nullable = false)
    private boolean resourceEdition;

    @Column(name = "audience_location")
    private String audienceLocation;

    @Column(name = "audience_latitude")
    private Float audienceLatitude;

    @Column(name = "audience_longitude")
    private Float audienceLongitude;

    /**
     * Parent is the book this one was made from; prime is the first book of the line. The
     * constructor makes a new book point at itself as prime, and isPrime also treats a null prime
     * as prime.
     */
    @ManyToOne
    @JoinColumn(name = "parent_book_metadata_id")
    private BookMetadata parentBookMetadata;

    @ManyToOne
    @JoinColumn(name = "prime_book_metadata_id")
    private BookMetadata primeBookMetadata;

    /**
     * Neither flag is stored. JPA builds loaded instances with the no-argument constructor, so the
     * field initializers run and those instances start with checking on and dirty false.
     */
    @Transient
    private boolean dirtyChecking = true;

    @Transient
    private boolean dirty;

    /**
     * No-argument constructor for JPA.
     */
    BookMetadata() {
    }

    /**
     * A new book's metadata; the book is its own prime.
     */
    public BookMetadata(String bookCode) {
        this.bookCode = bookCode;
        // The self-reference makes isPrime true and makes getShellCode return this book's own
        // code.
        this.primeBookMetadata = this;
    }

    public Long getId() {
        return id;
    }

    public String getBookCode() {
        return bookCode;
    }

    /**
     * Code of the prime book, which the books of one line share.
     */
    public String getShellCode() {
        // For a derivative whose prime has code P this returns P; for a book without a prime it
        // returns its own code.
        return primeBookMetadata == null ? bookCode : primeBookMetadata.getBookCode();
    }

    public boolean isPrime() {
        // Three cases count as prime: no prime is set, the prime is this instance, or the prime is
        // another instance with the same book code.
        return primeBookMetadata == null || primeBookMetadata == this || bookCode.equals(primeBookMetadata.getBookCode());
    }

    public boolean isPrimeVersion() {
        return isPrime();
    }

    public boolean isPublished() {
        return publishedDate != null;
    }

    public boolean isCreator(User user) {
        // A null user, or a user whose code differs from creatorUserCode, gives false.
        return user != null && user.getUserCode().equals(creatorUserCode);
    }

    public void setOwner(User user) {
        // user must not be null. The call goes through setOwnerUserCode, so a changed owner marks
        // the book dirty.
        setOwnerUserCode(user.getUserCode());
    }

    /**
     * Records who saved the book and when.
     */
    public void stamp(User user) {
        // The save date and saver are set through setters that skip checkDirty, so stamping alone
        // never marks the book dirty.
        setLastSavedDate(new Timestamp(System.currentTimeMillis()));
        setLastSavedBy(user == null ? null : user.getUserCode());
    }

    /**
     * True if the user owns the book, the book's lock level or the user's book key reaches the
     * required level.
     */
    public boolean isLevelAllowed(User user, Level bookKeyLevel, Level requiredLevel) {
        // The checks run in order and the first success wins. The owner passes regardless of
        // levels; then come the book's own access level and then the key level. A null user or a
        // null key only removes that route.
        if (user != null && user.getUserCode() != null && user.getUserCode().equals(ownerUserCode)) {
            return true;
        }
        if (accessLevel != null && accessLevel.allowsAccessTo(requiredLevel)) {
            return true;
        }
        return bookKeyLevel != null && bookKeyLevel.allowsAccessTo(requiredLevel);
    }

    /**
     * An unpublished book may be edited at edit level.
     */
    public boolean isEditable(User user, Level bookKeyLevel) {
        // A published book is never editable, not even by its owner.
        return !isPublished() && isLevelAllowed(user, bookKeyLevel, Level.BOOK_EDIT);
    }

    /**
     * Clears what a derivative does not take over from its parent.
     */
    public void clearDerived() {
        // isbn, proofOf, credits and creditText are cleared through checked setters and can mark
        // the book dirty. The save date and saver are cleared without marking it.
        setIsbn(null);
        setProofOf(null);
        setCredits(null);
        setCreditText(null);
        setLastSavedDate(null);
        setLastSavedBy(null);
    }

    /**
     * A copy of all fields under the same book code.
     */
    public BookMetadata createCopy() {
        // Copies every stored field but the id, so the copy is a new unsaved entity. Its flags
        // start at their defaults, and the direct field writes in createCopy(String) leave it
        // clean.
        return createCopy(bookCode);
    }

    BookMetadata createCopy(String code) {
        BookMetadata copy = new BookMetadata(code);
        copy.title = title;
        copy.subtitle = subtitle;
        copy.description = description;
        copy.series = series;
        copy.collection = collection;
        copy.isbn = isbn;
        // A new list, so topic changes on the copy do not reach this instance.
        copy.topics = new ArrayList<String>(topics);
        copy.languageInfo = languageInfo;
        copy.layout = layout;
        copy.softwareVersion = softwareVersion;
        copy.lastEditedSoftwareVersion = lastEditedSoftwareVersion;
        copy.creatorUserCode = creatorUserCode;
        copy.ownerUserCode = ownerUserCode;
        copy.ownerHashId = ownerHashId;
        copy.copyrightHolder = copyrightHolder;
        copy.copyrightAddress = copyrightAddress;
        copy.copyrightEmail = copyrightEmail;
        copy.copyrightUrl = copyrightUrl;
        copy.copyrightYear = copyrightYear;
        copy.credits = credits;
        copy.creditText = creditText;
        copy.license = license;
        copy.licenseSummary = licenseSummary;
        copy.licenseType = licenseType;
        copy.licenseUrl = licenseUrl;
        copy.publishedDate = publishedDate;
        copy.lastSavedDate = lastSavedDate;
        copy.lastSavedBy = lastSavedBy;
        copy.proofOf = proofOf;
        copy.accessLevel = accessLevel;
        copy.resourceEdition = resourceEdition;
        copy.audienceLocation = audienceLocation;
        copy.audienceLatitude = audienceLatitude;
        copy.audienceLongitude = audienceLongitude;
        copy.parentBookMetadata = parentBookMetadata;
        // Overwrites the prime set by the constructor. A prime P copied under code P gets itself
        // as prime. Copied under a new code Q, it gets the original P as prime and so becomes a
        // derivative. A non-prime copy keeps the same prime as this.
        copy.primeBookMetadata = isPrime() ? (code.equals(bookCode) ? copy : this) : primeBookMetadata;
        return copy;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void addTopic(String topic) {
        // Marks the book dirty unless the topic is null, since checkDirty compares the topic with
        // null.
        topics.add(topic);
        checkDirty(null, topic);
    }

    /**
     * Sets the topics to the given list.
     */
    public void addTopics(List<String> newTopics) {
        // The comparison must happen before clear. topics is changed in place, so a check made
        // after addAll would find both lists equal and see no change. newTopics must not be null
        // for addAll.
        checkDirty(topics, newTopics);
        topics.clear();
        topics.addAll(newTopics);
    }

    //----- dirty checking --------------------------------------

    public boolean isDirtyChecking() {
        return dirtyChecking;
    }

    public void setDirtyChecking(boolean dirtyChecking) {
        this.dirtyChecking = dirtyChecking;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Package-private, so only code in sb.model can reset the flag.
     */
    void setClean() {
        dirty = false;
    }

    private void checkDirty(Object oldValue, Object newValue) {
        // ObjectUtils.equals is null-safe and uses equals, so setting an equal value leaves the
        // flag alone; entity references compare by their own equals, e.g. BookMetadata by book
        // code. Turning checking off stops new marks but leaves an existing dirty flag set.
        if (dirtyChecking && !ObjectUtils.equals(oldValue, newValue)) {
            dirty = true;
        }
    }

    //----- properties ------------------------------------------

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        checkDirty(this.title, title);
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        checkDirty(this.subtitle, subtitle);
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        checkDirty(this.description, description);
        this.description = description;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        checkDirty(this.series, series);
        this.series = series;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        checkDirty(this.collection, collection);
        this.collection = collection;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        checkDirty(this.isbn, isbn);
        this.isbn = isbn;
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void setLanguageInfo(LanguageInfo languageInfo) {
        checkDirty(this.languageInfo, languageInfo);
        this.languageInfo = languageInfo;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        checkDirty(this.layout, layout);
        this.layout = layout;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        checkDirty(this.softwareVersion, softwareVersion);
        this.softwareVersion = softwareVersion;
    }

    public String getLastEditedSoftwareVersion() {
        return lastEditedSoftwareVersion;
    }

    public void setLastEditedSoftwareVersion(String lastEditedSoftwareVersion) {
        // Like setLastSavedDate and setLastSavedBy, this setter skips checkDirty, so these fields
        // never mark the book dirty.
        this.lastEditedSoftwareVersion = lastEditedSoftwareVersion;
    }

    public String getCreatorUserCode() {
        return creatorUserCode;
    }

    public void setCreatorUserCode(String creatorUserCode) {
        checkDirty(this.creatorUserCode, creatorUserCode);
        this.creatorUserCode = creatorUserCode;
    }

    public String getOwnerUserCode() {
        return ownerUserCode;
    }

    public void setOwnerUserCode(String ownerUserCode) {
        checkDirty(this.ownerUserCode, ownerUserCode);
        this.ownerUserCode = ownerUserCode;
    }

    public String getOwnerHashId() {
        return ownerHashId;
    }

    public void setOwnerHashId(String ownerHashId) {
        checkDirty(this.ownerHashId, ownerHashId);
        this.ownerHashId = ownerHashId;
    }

    public String getCopyrightHolder() {
        return copyrightHolder;
    }

    public void setCopyrightHolder(String copyrightHolder) {
        checkDirty(this.copyrightHolder, copyrightHolder);
        this.copyrightHolder = copyrightHolder;
    }

    public String getCopyrightAddress() {
        return copyrightAddress;
    }

    public void setCopyrightAddress(String copyrightAddress) {
        checkDirty(this.copyrightAddress, copyrightAddress);
        this.copyrightAddress = copyrightAddress;
    }

    public String getCopyrightEmail() {
        return copyrightEmail;
    }

    public void setCopyrightEmail(String copyrightEmail) {
        checkDirty(this.copyrightEmail, copyrightEmail);
        this.copyrightEmail = copyrightEmail;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }

    public void setCopyrightUrl(String copyrightUrl) {
        checkDirty(this.copyrightUrl, copyrightUrl);
        this.copyrightUrl = copyrightUrl;
    }

    public String getCopyrightYear() {
        return copyrightYear;
    }

    public void setCopyrightYear(String copyrightYear) {
        checkDirty(this.copyrightYear, copyrightYear);
        this.copyrightYear = copyrightYear;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        checkDirty(this.credits, credits);
        this.credits = credits;
    }

    public String getCreditText() {
        return creditText;
    }

    public void setCreditText(String creditText) {
        checkDirty(this.creditText, creditText);
        this.creditText = creditText;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        checkDirty(this.license, license);
        this.license = license;
    }

    public String getLicenseSummary() {
        return licenseSummary;
    }

    public void setLicenseSummary(String licenseSummary) {
        checkDirty(this.licenseSummary, licenseSummary);
        this.licenseSummary = licenseSummary;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        checkDirty(this.licenseType, licenseType);
        this.licenseType = licenseType;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        checkDirty(this.licenseUrl, licenseUrl);
        this.licenseUrl = licenseUrl;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        checkDirty(this.publishedDate, publishedDate);
        this.publishedDate = publishedDate;
    }

    public Timestamp getLastSavedDate() {
        return lastSavedDate;
    }

    public void setLastSavedDate(Timestamp lastSavedDate) {
        this.lastSavedDate = lastSavedDate;
    }

    public String getLastSavedBy() {
        return lastSavedBy;
    }

    public void setLastSavedBy(String lastSavedBy) {
        this.lastSavedBy = lastSavedBy;
    }

    public String getProofOf() {
        return proofOf;
    }

    public void setProofOf(String proofOf) {
        checkDirty(this.proofOf, proofOf);
        this.proofOf = proofOf;
    }

    public Level getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Level accessLevel) {
        checkDirty(this.accessLevel, accessLevel);
        this.accessLevel = accessLevel;
    }

    public boolean isResourceEdition() {
        return resourceEdition;
    }

    public void setResourceEdition(boolean resourceEdition) {
        // Both booleans are boxed for checkDirty, so only a real change of value marks the book
        // dirty.
        checkDirty(this.resourceEdition, resourceEdition);
        this.resourceEdition = resourceEdition;
    }

    public String getAudienceLocation() {
        return audienceLocation;
    }

    public void setAudienceLocation(String audienceLocation) {
        checkDirty(this.audienceLocation, audienceLocation);
        this.audienceLocation = audienceLocation;
    }

    public Float getAudienceLatitude() {
        return audienceLatitude;
    }

    public void setAudienceLatitude(Float audienceLatitude) {
        checkDirty(this.audienceLatitude, audienceLatitude);
        this.audienceLatitude = audienceLatitude;
    }

    public Float getAudienceLongitude() {
        return audienceLongitude;
    }

    public void setAudienceLongitude(Float audienceLongitude) {
        checkDirty(this.audienceLongitude, audienceLongitude);
        this.audienceLongitude = audienceLongitude;
    }

    public BookMetadata getParentBookMetadata() {
        return parentBookMetadata;
    }

    public void setParentBookMetadata(BookMetadata parentBookMetadata) {
        // Compared by book code through equals, so replacing the parent with another instance of
        // the same book does not mark the book dirty.
        checkDirty(this.parentBookMetadata, parentBookMetadata);
        this.parentBookMetadata = parentBookMetadata;
    }

    public BookMetadata getPrimeBookMetadata() {
        return primeBookMetadata;
    }

    public void setPrimeBookMetadata(BookMetadata primeBookMetadata) {
        checkDirty(this.primeBookMetadata, primeBookMetadata);
        this.primeBookMetadata = primeBookMetadata;
    }

    /**
     * Metadata are equal if they have the same book code.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BookMetadata)) {
            return false;
        }
        // Another instance with a null book code is never equal; the same instance is equal
        // through the identity test above.
        return bookCode != null && bookCode.equals(((BookMetadata) other).getBookCode());
    }

    @Override
    public int hashCode() {
        // Uses only bookCode, matching equals.
        return bookCode == null ? 0 : bookCode.hashCode();
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return title;
    }
}
