package sb.model;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.validator.Length;

import sb.biz.DrmManager;
import sb.util.FloatDimension;

/**
 * Position, size, names and page of an item; shared by thingies and ideas.
 */
@MappedSuperclass
public abstract class DefaultPageItem implements PageItem {

    /**
     * Unique code of the item; equality of thingies and ideas rests on it.
     */
    @Column(name = "page_item_code", length = 50)
    protected String pageItemCode;

    /**
     * Code of the item this one was first copied from (its own code for an original).
     */
    @Column(name = "prime_page_item_code", length = 50)
    private String primeThingyCode;

    @Column(name = "x", nullable = false)
    private float x;

    @Column(name = "y", nullable = false)
    private float y;

    @Column(name = "width", nullable = false)
    private float width;

    @Column(name = "height", nullable = false)
    private float height;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @ManyToOne
    @JoinColumn(name = "page_id")
    private Page page;

    public String getPageItemCode() {
        return pageItemCode;
    }

    public String getPrimePageItemCode() {
        return primeThingyCode;
    }

    public void setPrimePageItemCode(String primePageItemCode) {
        // checkDirty runs before the assignment because it compares the stored value with the new
        // one.
        checkDirty(this.primeThingyCode, primePageItemCode);
        this.primeThingyCode = primePageItemCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        checkDirty(this.name, name);
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Trimming first means a blank text such as "   " on a null description counts as no
        // change and leaves the book clean.
        description = trim(description);
        checkDirty(this.description, description);
        this.description = description;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        // The float is boxed for the comparison, so 0.0 to -0.0 counts as a change and NaN to NaN
        // does not.
        checkDirty(this.x, x);
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        checkDirty(this.y, y);
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        checkDirty(this.width, width);
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        checkDirty(this.height, height);
        this.height = height;
    }

    public Point2D.Float getLocation() {
        // A new point on every call; changing it does not move the item.
        return new Point2D.Float(getX(), getY());
    }

    public FloatDimension getSize() {
        return new FloatDimension(getWidth(), getHeight());
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        checkDirty(this.page, page);
        this.page = page;
    }

    public Booklet getBooklet() {
        // Null when the item lies on no page.
        return getPage() == null ? null : getPage().getBooklet();
    }

    public Selnovik getBook() {
        Booklet booklet = getBooklet();
        return booklet == null ? null : booklet.getSelnoVik();
    }

    /**
     * Width of the page the item lies on.
     */
    public float getPageWidth() {
        // Requires a page; with none this throws NullPointerException.
        return getPage().getWidth();
    }

    /**
     * Height of the page the item lies on.
     */
    public float getPageHeight() {
        return getPage().getHeight();
    }

    public int getBorderWidth() {
        return 0;
    }

    public Color getForegroundColor() {
        return null;
    }

    public Color getBackgroundColor() {
        return null;
    }

    /**
     * Access check on book level: the owner of the prime book, a content key at the required level
     * or a full book key allow access.
     */
    public boolean isLevelAllowed(SelnovikUser user, Level contentKeyLevel, Level bookKeyLevel, Level requiredContentLevel) {
        // A null required level means nothing is restricted; the owner of the prime book passes
        // any check.
        if (requiredContentLevel == null || isBookOwner(user)) {
            return true;
        }
        if (contentKeyLevel != null && contentKeyLevel.allowsAccessTo(requiredContentLevel)) {
            return true;
        }
        // A book key counts only at full book level, whatever content level is required.
        return bookKeyLevel != null && bookKeyLevel.isBookFull();
    }

    /**
     * Items of a book may be edited by the book's owner or with a book key of at least edit level.
     */
    public boolean isEditable(SelnovikUser user, Level contentKeyLevel, Level bestBookLevel) {
        // Items in no book are always editable.
        if (getBook() == null || isBookOwner(user)) {
            return true;
        }
        return bestBookLevel != null && bestBookLevel.allowsAccessTo(Level.BOOK_EDIT);
    }

    public boolean isRestricted(SelnovikUser user) {
        Selnovik book = getBook();
        Level bookKeyLevel = book == null ? null : DrmManager.getBookKeyLevel(book.getBookMetadata());
        return !isEditable(user, DrmManager.getContentKeyLevel(this), bookKeyLevel);
    }

    private boolean isBookOwner(SelnovikUser user) {
        if (user == null || getBook() == null) {
            return false;
        }
        // The owner comes from the prime book metadata; a book without prime metadata has no
        // owner.
        BookMetadata prime = getBook().getBookMetadata().getPrimeBookMetadata();
        return prime != null && user.getUserCode().equals(prime.getOwnerUserCode());
    }

    /**
     * Marks the book dirty when a property changes value.
     */
    protected void checkDirty(Object oldValue, Object newValue) {
        // Null-safe comparison: null to null is no change, null to a value is one.
        if (!ObjectUtils.equals(oldValue, newValue)) {
            Selnovik book = getBook();
            // Changes to items on no page, or on a page outside a book, mark nothing dirty.
            if (book != null) {
                book.setDirty();
            }
        }
    }

    /**
     * Trims a text; blank text becomes null.
     */
    protected static String trim(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // "  ab " becomes "ab"; "   " becomes null.
        return text.length() == 0 ? null : text;
    }
}
