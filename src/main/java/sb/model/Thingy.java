package sb.model;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.Length;
import org.hibernate.validator.Min;
import org.hibernate.validator.NotNull;
import org.hibernate.validator.Range;

import sb.util.HashCache;

@Entity
@Table(name = "thingy")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "thingy_discriminator")
@DiscriminatorValue("TH")
public abstract class Thingy extends DefaultPageItem {

    //----- Properties -----------------------------------------

    /**
     * Internally retained object; thingy data is returned by this property.
     */
    @Transient
    protected final ThingyData thingyData;

    @Transient
    private PropertyChangeSupport changesupport = new PropertyChangeSupport(this);

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "thingy_id")
    private Long id;

    /**
     * Stacking order of the thingy
     */
    @Column(name = "z", nullable = false, length = 10)
    @NotNull
    @Min(-1)
    private int z;

    @Column(name = "usage_permission", length = 10, nullable = false)
    @NotNull
    @Range(min = 1, max = 4)
    private int usagePermission;

    /**
     * Foreground color of thingy as awt RGB int value, stored as a string
     */
    @Column(name = "foreground_color", length = 50)
    @Length(min = 1, max = 50)
    private String foregroundColor;

    /**
     * Background color of thingy as awt RGB int value, stored as a string
     */
    @Column(name = "background_color", length = 50)
    @Length(min = 1, max = 50)
    private String backgroundColor;

    /**
     * General notes on this thingy
     */
    @Column(name = "notes")
    @Length(min = 0, max = 255)
    private String notes;

    @Column(name = "data_hash")
    @AccessType("property")
    @Index(name = "idx_data_hash")
    @Length(min = 1)
    private String dataHash;

    /**
     * Thingy's repeat pattern; if set, then thingy is repeating
     */
    @OneToOne(mappedBy = "thingy", fetch = FetchType.EAGER)
    private ThingyRepeatPattern thingyRepeatPattern;

    /**
     * Metadata for this thingy
     */
    @OneToOne(cascade = CascadeType.ALL, optional = false)
    @JoinColumn(name = "thingy_metadata", nullable = false)
    @NotNull
    private ThingyMetadata thingyMetadata;

    /**
     * Group thingy that groups this thingy with other thingies
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE})
    @JoinColumn(name = "group_thingy_id")
    private GroupThingy groupThingy;

    @Column(name = "line_style", length = 30)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.LineStyle"))
    private LineStyle lineStyle;

    /**
     * The original owner user code
     */
    @Column(name = "owner_user_code")
    @Length(min = 8, max = 12)
    private String ownerUserCode;

    @Column(name = "owner_hash_code")
    @Length(min = 1, max = 255)
    private String ownerHashCode;

    /**
     * Link this thingy to its corresponding study version thingy.
     */
    @OneToOne
    @JoinColumn(name = "study_link_id")
    private Thingy studyLink;

    //----- Business Logic + Getters/Setters -------------------

    /**
     * A reasonable default constructor
     */
    protected Thingy() {
        this(null);
    }

    /**
     * Constructor with required elements
     */
    protected Thingy(String thingyCode) {
        pageItemCode = thingyCode;
        setPrimePageItemCode(thingyCode);
        setUsagePermission(ObjectPermission.PUBLIC);
        setThingyMetadata(new ThingyMetadata(this));
        thingyData = new ThingyData(this);
        setLineStyle(LineStyle.NONE);
        setForegroundColor(null);
        setBackgroundColor(null);
    }

    /**
     * Property ID
     *
     * @return ID of this thingy, or null if thingy does not exist
     */
    public Long getId() {
        return id;
    }

    @Override
    public void setY(final float y) {
        super.setY(y);
        // Only y changes notify listeners. Old value null and new value this make sure
        // PropertyChangeSupport always fires, because the values never compare equal.
        changesupport.firePropertyChange("contentobject", null, this);
    }

    @Override
    public Page getPage() {
        // A grouped thingy is placed through its group, so the group's page takes priority over
        // any page set on this thingy itself.
        if (getGroupThingy() != null) {
            return getGroupThingy().getPage();
        }
        return super.getPage();
    }

    /**
     * Stacking order of the thingy
     */
    public int getZ() {
        return z;
    }

    /**
     * Stacking order of the thingy
     */
    public void setZ(int z) {
        checkDirty(this.z, z);
        this.z = z;
    }

    public ObjectPermission getUsagePermission() {
        return ObjectPermission.getByLegacyValue(usagePermission);
    }

    public void setUsagePermission(ObjectPermission usagePermission) {
        checkDirty(this.usagePermission, usagePermission);
        // The permission is stored as its legacy int, which the @Range limit keeps within 1 to 4.
        this.usagePermission = usagePermission.getLegacyValue();
    }

    public Color getForegroundColor() {
        // A blank stored value is treated as "no colour" and normalised to null here. Otherwise
        // Color.decode would throw NumberFormatException.
        if (foregroundColor != null && foregroundColor.trim().length() == 0) {
            foregroundColor = null;
        }
        return foregroundColor == null
               ? null
               : Color.decode(foregroundColor);
    }

    public void setForegroundColor(Color foregroundcolor) {
        checkDirty(this.foregroundColor, foregroundcolor);
        // The value is stored as the decimal form of getRGB(), including the alpha byte, so opaque
        // colours are negative numbers. For example, opaque red is stored as "-65536", and
        // Color.decode reads it back as the same RGB value.
        this.foregroundColor = foregroundcolor == null
                               ? null
                               : String.valueOf(foregroundcolor.getRGB());
    }

    public Color getBackgroundColor() {
        if (backgroundColor != null && backgroundColor.trim().length() == 0) {
            backgroundColor = null;
        }
        return backgroundColor == null
               ? null
               : Color.decode(backgroundColor);
    }

    public void setBackgroundColor(Color backgroundColor) {
        checkDirty(this.backgroundColor, backgroundColor);
        this.backgroundColor = backgroundColor == null
                               ? null
                               : String.valueOf(backgroundColor.getRGB());
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String currentnotes) {
        currentnotes = trim(currentnotes);
        checkDirty(this.notes, currentnotes);
        this.notes = currentnotes;
    }

    public String getDataHash() {
        return dataHash;
    }

    public void setDataHash(String dataHash) {
        // This also resets the in-memory data hash. Once the persisted value is loaded, ThingyData
        // starts out not dirty.
        this.dataHash = dataHash;
        thingyData.setCurrentHash(dataHash);
    }

    public ThingyRepeatPattern getThingyRepeatPattern() {
        return thingyRepeatPattern;
    }

    public void setThingyRepeatPattern(ThingyRepeatPattern thingyRepeatPattern) {
        checkDirty(this.thingyRepeatPattern, thingyRepeatPattern);
        this.thingyRepeatPattern = thingyRepeatPattern;
    }

    public ThingyMetadata getThingyMetadata() {
        return thingyMetadata;
    }

    public void setThingyMetadata(ThingyMetadata thingyMetadata) {
        checkDirty(this.thingyMetadata, thingyMetadata);
        this.thingyMetadata = thingyMetadata;
        if (thingyMetadata != null) {
            thingyMetadata.setThingy(this);
        }
    }

    /**
     * Group thingy that groups this thingy with other thingies
     */
    public void setGroupThingy(GroupThingy groupThingy) {
        checkDirty(this.groupThingy, groupThingy);
        this.groupThingy = groupThingy;
    }

    /**
     * Group thingy that groups this thingy with other thingies
     */
    public GroupThingy getGroupThingy() {
        return groupThingy;
    }

    public Page getPageRecursive() {
        if (getPage() != null) {
            return getPage();
        }
        if (groupThingy != null) {
            // This only matters when getPage() is null. Because getPage() already defers to the
            // group, this usually gives the same result.
            return groupThingy.getPageRecursive();
        } // else
        return null;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        checkDirty(this.lineStyle, lineStyle);
        this.lineStyle = lineStyle;
    }

    /**
     * The original owner user code
     */
    public String getOwnerUserCode() {
        return ownerUserCode;
    }

    public void setOwner(User user) {
        setOwnerUserCode(user.getUserCode());
    }

    /**
     * Set the owner user code of this thingy.
     */
    public void setOwnerUserCode(String ownerUserCode) {
        checkDirty(this.ownerUserCode, ownerUserCode);
        this.ownerUserCode = ownerUserCode;
    }

    /**
     * Change the owner of this thingy to the specified value.
     */
    public void changeOwner(String newUserCode) {
        setOwnerUserCode(newUserCode);        
    }

    /**
     * Shallow string representation
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("thingyKey", getId())
                .append("x", getX())
                .append("y", getY())
                .append("z", getZ())
                .append("width", getWidth())
                .append("height", getHeight())
                .append("usagePermissionId", getUsagePermission())
                .append("identifier", getPageItemCode())
                .append("foregroundColor", getForegroundColor())
                .append("backgroundColor", getBackgroundColor())
                .append("name", getName())
                .append("description", getDescription())
                .append("notes", getNotes())
                .toString();
    }

    /**
     * Thingies are equal if they have the same page item code.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || !(other instanceof Thingy)) {
            return false;
        }
        Thingy castOther = (Thingy) other;
        // Two thingies that both have a null page item code make this throw NullPointerException,
        // and hashCode puts every such thingy in one bucket.
        return getPageItemCode().equals(castOther.getPageItemCode());

    }

    /**
     * Hash based on the page item code
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getPageItemCode()).toHashCode();
    }

    //----- Support methods  -----------------------------------

    /**
     * Return the data holder of this thingy
     */
    public ThingyData getThingyData() {
        return thingyData;
    }

    /**
     * Strip metadata to a minimum.
     *
     * @param user The new owner user
     */
    public void clearObjectProperties(User user) {
        getThingyMetadata().clear();
        if (getBook() != null) {
            getThingyMetadata().setCopyrightToBook(getBook().getBookMetadata());
        }
        setOwner(user);
        setDescription(null);
        setNotes(null);
    }

    /**
     * Check if thingydata has an empty data
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return thingyData.getCurrentHash() == null;
    }

    /**
     * Return clone copy of this object
     */
    public abstract Thingy getClone();

    /**
     * Copy properties of this thingy to another.
     *
     * @param thingy Destination of properties
     */
    public void copyTo(Thingy thingy) {
        // The group is copied by reference, so the copy joins the same group as the source. The
        // page item code is not copied, because equality is based on that code.
        thingy.setPrimePageItemCode(getPrimePageItemCode());
        thingy.setX(getX());
        thingy.setY(getY());
        thingy.setZ(getZ());
        thingy.setWidth(getWidth());
        thingy.setHeight(getHeight());
        thingy.setUsagePermission(getUsagePermission());
        thingy.setOwnerUserCode(getOwnerUserCode());
        thingy.setLineStyle(getLineStyle());
        thingy.setForegroundColor(getForegroundColor());
        thingy.setBackgroundColor(getBackgroundColor());
        thingy.setGroupThingy(getGroupThingy());
        thingy.setName(getName());
        thingy.setDescription(getDescription());
        thingy.setNotes(getNotes());
        thingy.setOwnerUserCode(getOwnerUserCode());
        thingy.setOwnerHashCode(getOwnerHashCode());

        ThingyMetadata metadata = getThingyMetadata();
        if (metadata != null) { // Just a paranoid check
            // The metadata is deep-copied and bound to the destination, so the two thingies never
            // share one cascaded metadata row.
            ThingyMetadata copyThingyMetadata = metadata.createCopy(thingy);
            thingy.setThingyMetadata(copyThingyMetadata);
        }

        // Only the data bytes are passed on. The destination stores them itself and computes its
        // own hash.
        thingy.setData(getData());
        thingy.setThingyRepeatPattern(null); // The copy does not repeat
    }

    /**
     * If page has not yet assigned to PageItem, returns 0, else will return page number of
     * thingyContent PageItem.
     *
     * @return Page number of this PageItem, 0 if none
     */
    public int getHolderPageNumber() {
        int pn = 0;
        if (getPage() != null) {
            pn = getPage().getPageNumber();
        }
        return pn;
    }

    /**
     * Copy the selnovik's copyright properties to this thingy's metadata, unless the book is
     * published.
     *
     * @param selnovik The shell book of the item
     */
    public void copySecurityProperties(Selnovik selnovik) {
        if (selnovik.getBookMetadata().isPublished()) {
            return;
        }

        BookMetadata bm = selnovik.getBookMetadata();
        this.thingyMetadata.setCopyrightHolder(bm.getCopyrightHolder());
        this.thingyMetadata.setCopyrightAddress(bm.getCopyrightAddress());
        this.thingyMetadata.setCopyrightEmail(bm.getCopyrightEmail());
        this.thingyMetadata.setCopyrightUrl(bm.getCopyrightUrl());
        this.thingyMetadata.setCopyrightYear(bm.getCopyrightYear());
    }

    /**
     * True if Thingy is belonging to book portion
     */
    public boolean isContent() {
        Booklet booklet = getBooklet();
        return booklet != null && booklet.getType().isBook();
    }

    /**
     * True if Thingy is belonging to study guide portion
     */
    public boolean isStudyGuide() {
        Booklet booklet = getBooklet();
        return booklet != null && booklet.getType().isStudyGuide();
    }

    /**
     * Determine if thingy is repeating.
     *
     * @return True if thingy is repeating
     */
    public boolean isRepeating() {
        // Repetition belongs to the topmost group, so a child inside a repeating group counts as
        // repeating even though its own repeat pattern is null.
        Thingy parent = getTopGroupThingy();
        if (parent == null) {
            return getThingyRepeatPattern() != null;
        } // else
        return parent.getThingyRepeatPattern() != null;
    }

    /**
     * Determine if thingy is repeating on all the pages
     *
     * @return True if thingy is repeating on all the pages
     */
    @Deprecated
    public boolean isContentRepeating() {
        return isRepeating() && isContent();
    }

    /**
     * Stop this thingy (or group parent) repeating on all associated pages.
     *
     * @throws IllegalStateException if thingy not repeating
     */
    public void stopRepeating() {
        if (!isRepeating()) {
            throw new IllegalStateException("Thingy not repeating");
        }
        // Repetition belongs to the topmost group when there is one, so that group's pattern is
        // the one removed.
        Thingy target = getRepeatTarget();
        target.getThingyRepeatPattern().getBook().removeThingyRepeatPattern(target.getThingyRepeatPattern());
        target.setThingyRepeatPattern(null);
    }

    /**
     * Add a listener that observes any property changes
     *
     * @param l The listener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.changesupport.addPropertyChangeListener(l);
    }

    /**
     * Remove a listener
     *
     * @param l The listener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.changesupport.removePropertyChangeListener(l);
    }

    //-----------------------------------------------------------------
    //------- Thingy Data Accessors

    /**
     * Set the content inside thingydata.
     *
     * @param data The content of the data as bytes
     */
    public void setData(byte[] data) {
        thingyData.setData(data);
        if (getBook() != null) {
            // Marking the book dirty tells it there is unsaved content. Thingies that have no book
            // are not tracked this way.
            getBook().setDirty();
        }
    }

    /**
     * Set the content inside thingydata.
     *
     * @param stream The content of the data as stream
     */
    public void setData(InputStream stream) {
        setData(HashCache.streamToBytes(stream));
    }

    /**
     * Get the content inside thingydata.
     *
     * @return The data content
     */
    public byte[] getData() {
        return getThingyData().getData();
    }

    //--------------------------------------------------------------------------------
    //------- Thingy methods for Security

    @Override
    public Selnovik getBook() {
        Booklet booklet = getBooklet();
        return booklet == null
               ? null
               : booklet.getSelnoVik();
    }

    @Override
    public Booklet getBooklet() {
        if (getPage() != null) {
            return getPage().getBooklet();
        }
        if (getThingyRepeatPattern() != null) {
            return getThingyRepeatPattern().getBooklet();
        }
        if (getGroupThingy() != null) {
            return getGroupThingy().getBooklet();
        }
        return null;
    }

    /**
     * Test whether user with logged on key is allowed to view the thingy.
     *
     * @param user                 The user
     * @param contentKeyLevel      If not null ,then contentkey is logged on
     * @param bookKeyLevel         If not null, then book key is logged on
     * @param requiredContentLevel The required thingy's content level
     * @return True if allowed
     */
    @Override
    public boolean isLevelAllowed(SelnovikUser user, Level contentKeyLevel, Level bookKeyLevel, Level requiredContentLevel) {
        // A content key must be of type CONTENT and a book key must be of a book type. Passing any
        // other level is a caller error, not a refusal.
        if (   (contentKeyLevel != null && !contentKeyLevel.getLevelType().equals(LevelType.CONTENT)) 
            || (bookKeyLevel != null && !bookKeyLevel.getLevelType().isBookType())) {
            throw new IllegalArgumentException();
        }
        // The owner of the thingy and the owner of the prime book metadata are always allowed,
        // before any level or permission check. A user with a null user code causes a
        // NullPointerException here.
        if (user != null) {
            String userCode = user.getUserCode();
            if (userCode.equals(getOwnerUserCode())) {
                return true;
            }
            if (getBook() != null) {
                BookMetadata shell = getBook().getBookMetadata().getPrimeBookMetadata();
                if (userCode.equals(shell.getOwnerUserCode())) {
                    return true;
                }
            }
        }
        // A null required level means no restriction, so every caller gets access, including an
        // anonymous user.
        if (requiredContentLevel == null) {
            return true;
        }
        if (getUsagePermission().isPublic()) {
            return true;
        }
        if (contentKeyLevel != null) {
            // Just test content Key.
            // For example, requireContentLevel = Readonly, and contentKey = Full, so should allow
            // Userlogon is not relevant in this logic
            if (contentKeyLevel.allowsAccessTo(requiredContentLevel)) {
                return true;
            }
        }
        // The last fallback accepts only a full book key. A lower book key does not grant access
        // to a non-public thingy.
        return bookKeyLevel != null && bookKeyLevel.isBookFull();
    }

    /**
     * Make thingy public and clear its properties, metadata and data.
     *
     * @param user The new owner user
     */
    public void enforceNoDerivatives(User user) {
        // The order matters: clearObjectProperties dereferences the metadata, so the metadata can
        // only be set to null after it has run.
        setUsagePermission(ObjectPermission.PUBLIC);
        clearObjectProperties(user);
        setName(null);
        setDescription(null);
        setNotes(null);
        setThingyMetadata(null);
        setData((byte[]) null);
    }

    /**
     * Test whether user is allowed to alter the thingy.
     *
     * @param user                 The user
     * @param contentkey           If not null ,then contentkey is logged on
     * @param bestBookLevel         If not null, then book key is logged on
     * @return True if allowed to edit
     */
    @Override
    public boolean isEditable(SelnovikUser user, Level contentkey, Level bestBookLevel) {
        if (!super.isEditable(user, contentkey, bestBookLevel)) {
            return false;
        }

        // Editing needs the CONTENT_OWNER level, unless the thingy is public, in which case any
        // user who passes the parent check may edit it.
        boolean keyAllowsOwnership = isLevelAllowed(user, contentkey, bestBookLevel, Level.CONTENT_OWNER);
        return keyAllowsOwnership || getUsagePermission().isPublic();
    }

    /**
     * Return the topmost group thingy's parent; return null if not a group thingy's child.
     *
     * @return Topmost group thingy; null if not child of group thingy
     */
    public GroupThingy getTopGroupThingy() {
        if (getGroupThingy() != null) {
            GroupThingy parent = getGroupThingy();
            while (parent.getGroupThingy() != null) {
                parent = parent.getGroupThingy();
            }
            return parent;
        } // else
        return null;
    }

    private Thingy getRepeatTarget() {
        GroupThingy top = getTopGroupThingy();
        return top == null ? this : top;
    }

    /**
     * If repeating thingy, then return its original booklet, else return the booklet of its page.
     */
    public Booklet getDefaultContent() {
        return isRepeating()
               ? getRepeatTarget().getThingyRepeatPattern().getBooklet()
               : getPageSafe().getBooklet();
    }

    public Idea getParentIdea() {
        Page page = getPageSafe();
        Booklet booklet = page == null ? null : page.getBooklet();
        return booklet == null
               ? null
               : booklet.getParentIdea(this);
    }

    public float getMinHeight() {
        return 0.1f;
    }

    public float getMinWidth() {
        return 0.1f;
    }

    /**
     * Return either the topmost group thingy's page, or if repeating thingy, then first page
     */
    public Page getPageSafe() {
        Thingy target;
        if (getGroupThingy() == null) {
            target = this;
        } else {
            target = getTopGroupThingy();
        }
        // The first page is taken from the pattern's Set, so when the set has no defined order,
        // which page counts as "first" is not stable between runs. An empty pattern falls through
        // to the target's own page.
        if (target.isRepeating()) {
            Set<Page> pages = target.getThingyRepeatPattern().getPages();
            Iterator<Page> it = pages.iterator();
            if (it.hasNext()) {
                return it.next();
            }
        }
        return target.getPage();
    }

    public String getOwnerHashCode() {
        return ownerHashCode;
    }

    public void setOwnerHashCode(String ownerHashCode) {
        this.ownerHashCode  = ownerHashCode;
    }

    public PageItem getStudyLink() {
        return studyLink;
    }

    public void setStudyLink(PageItem studyLink) {
        checkDirty(this.studyLink, studyLink);
        this.studyLink = (Thingy) studyLink;
        // The link is made two-way. The identity check stops the recursion once the other side
        // already points back here.
        if (studyLink != null && studyLink.getStudyLink() != this) {
            studyLink.setStudyLink(this);
        }
    }
}
