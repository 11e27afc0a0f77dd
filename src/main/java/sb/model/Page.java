package sb.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import sb.util.IdGen;

/**
 * A page of a booklet, holding thingies and ideas. Covers are numbered -1, inside covers 0 and
 * content pages 1 to n in booklet order.
 */
@Entity
@Table(name = "page")
public class Page implements BookPage {

    /**
     * Generated by the persistence provider; it is null until the page is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "page_id")
    private Long id;

    /**
     * The page's identity: equals and hashCode use only this code, and this class never changes it
     * after construction.
     */
    @Column(name = "page_code", nullable = false, length = 50)
    @NotNull
    private String pageCode;

    @Column(name = "page_type", length = 30)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.PageType"))
    private PageType pageType;

    @Column(name = "page_number", nullable = false)
    private int pageNumber;

    /**
     * Owning booklet; the booklet's indexed page list writes the column.
     */
    @ManyToOne
    @JoinColumn(name = "booklet_id", insertable = false, updatable = false)
    protected Booklet booklet;

    @OneToMany(mappedBy = "page", cascade = CascadeType.ALL)
    private Set<Thingy> thingies = new HashSet<Thingy>();

    @OneToMany(mappedBy = "page", cascade = CascadeType.ALL)
    private Set<Idea> ideas = new HashSet<Idea>();

    /**
     * Thingies taken off this page since the book was saved.
     */
    @Transient
    private Set<Thingy> removedThingies = new HashSet<Thingy>();

    /**
     * No-argument constructor for the persistence provider.
     */
    Page() {
    }

    /**
     * A page outside any booklet, such as a table top.
     */
    public Page(String pageCode) {
        // Number 0 with the content type, so a loose page still accepts ideas.
        this(pageCode, PageType.CONTENT_PAGE, 0);
    }

    public Page(String pageCode, PageType pageType, int pageNumber) {
        this.pageCode = pageCode;
        this.pageType = pageType;
        this.pageNumber = pageNumber;
    }

    public Long getId() {
        return id;
    }

    public String getPageCode() {
        return pageCode;
    }

    public PageType getPageType() {
        return pageType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Package-private, so only classes of this package renumber pages.
     */
    void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Booklet getBooklet() {
        return booklet;
    }

    public void setBooklet(Booklet booklet) {
        this.booklet = booklet;
    }

    /**
     * Null for a page outside a booklet, so changes to such a page never mark any book dirty.
     */
    public Selnovik getBook() {
        return getBooklet() == null ? null : getBooklet().getSelnoVik();
    }

    public boolean isBookPage() {
        return getBooklet() != null && getBooklet().isBook();
    }

    public boolean isStudyGuidePage() {
        return getBooklet() != null && getBooklet().isStudyGuide();
    }

    /**
     * Paper width in inches; unlimited for a page outside a book.
     */
    public float getWidth() {
        Selnovik book = getBook();
        // Float.MAX_VALUE gives a loose page no size limit to check against.
        return book == null ? Float.MAX_VALUE : book.getActualArea().width;
    }

    public float getHeight() {
        Selnovik book = getBook();
        return book == null ? Float.MAX_VALUE : book.getActualArea().height;
    }

    /**
     * The thingies placed directly on this page; group members and repeating thingies are not
     * among them.
     */
    public Set<Thingy> getThingies() {
        return thingies;
    }

    public List<Thingy> getSortedThingies() {
        // Sorts a copy, so the caller can change the list without touching the page.
        List<Thingy> sorted = new ArrayList<Thingy>(getThingies());
        Collections.sort(sorted, Selnovik.PositionalComparator);
        return sorted;
    }

    /**
     * Places the thingy on this page, taking it off the page it was on.
     */
    public void addThingy(Thingy thingy) {
        Page old = thingy.getPage();
        // A group member is skipped because it is not in its old page's set (see getThingies).
        if (old != null && old != this && thingy.getGroupThingy() == null) {
            old.removeThingy(thingy);
        }
        // The thingy side holds the mapped page column (mappedBy), so it is set even when the set
        // already holds the thingy.
        thingy.setPage(this);
        // add is false for a thingy already here, so placing it twice marks the book dirty once.
        if (thingies.add(thingy)) {
            setDirty();
        }
    }

    /**
     * Takes the thingy off this page; it keeps the page, so that its booklet and its component
     * are still found, until the book is saved.
     */
    public void removeThingy(Thingy thingy) {
        // The thingy keeps this page as its page; takeRemovedThingies tells deletions from moves
        // by that link.
        if (thingies.remove(thingy)) {
            removedThingies.add(thingy);
            setDirty();
        }
    }

    /**
     * The thingies taken off this page since the last save that lie on no page now, for the save
     * to delete; repeating thingies and group members, kept by their pattern or group, only leave
     * the page.
     */
    public List<Thingy> takeRemovedThingies() {
        List<Thingy> deleted = new ArrayList<Thingy>();
        for (Thingy thingy : removedThingies) {
            // Kept alive by their pattern or group, so they only lose the page link and are never
            // returned for deletion.
            if (thingy.isRepeating() || thingy.getGroupThingy() != null) {
                thingy.setPage(null);
            } else if (thingy.getPage() == this && !thingies.contains(thingy)) {
                deleted.add(thingy);
            }
        }
        // Cleared, so a second call before new removals returns an empty list.
        removedThingies.clear();
        return deleted;
    }

    public Set<Idea> getIdeas() {
        return ideas;
    }

    /**
     * Places the idea on this page, taking it off the page it was on. Ideas lie on content pages
     * only.
     */
    public void addIdea(Idea idea) {
        // Checked before any change, so on failure the idea stays on its old page.
        if (!getPageType().isContentTypePage()) {
            throw new IllegalArgumentException("Ideas belong on content pages: " + getPageType());
        }
        Page old = idea.getPage();
        if (old != null && old != this) {
            old.removeIdea(idea);
        }
        idea.setPage(this);
        if (ideas.add(idea)) {
            setDirty();
        }
    }

    public void removeIdea(Idea idea) {
        if (ideas.remove(idea)) {
            setDirty();
        }
        // Only clears a link that still points here. addIdea relies on this: the old page clears
        // it first, then the new page sets it.
        if (idea.getPage() == this) {
            idea.setPage(null);
        }
    }

    /**
     * The repeat patterns of the booklet that place a thingy on this page.
     */
    public Set<ThingyRepeatPattern> getRepeatPatterns() {
        // Empty for a page outside a booklet. LinkedHashSet keeps the booklet's pattern order and
        // drops duplicates.
        Set<ThingyRepeatPattern> patterns = new LinkedHashSet<ThingyRepeatPattern>();
        if (getBooklet() != null) {
            for (ThingyRepeatPattern pattern : getBooklet().getThingyRepeatPatterns()) {
                if (pattern.isOnPage(this)) {
                    patterns.add(pattern);
                }
            }
        }
        return patterns;
    }

    public Set<Thingy> getRepeatingThingies() {
        Set<Thingy> result = new LinkedHashSet<Thingy>();
        for (ThingyRepeatPattern pattern : getRepeatPatterns()) {
            result.add(pattern.getThingy());
        }
        return result;
    }

    public Set<Thingy> getAllPageThingiesAndRepeatingThingies() {
        Set<Thingy> result = new LinkedHashSet<Thingy>(getThingies());
        Set<Thingy> repeating = getRepeatingThingies();
        if (repeating != null) {
            result.addAll(repeating);
        }
        return result;
    }

    /**
     * Copy of the page with a new code and copies of its thingies and ideas, not yet in a booklet.
     */
    public Page getClone() {
        // A new code makes the clone unequal to this page. With no booklet yet, adding to it marks
        // no book dirty.
        Page clone = new Page(IdGen.page(), getPageType(), getPageNumber());
        for (Thingy thingy : getThingies()) {
            clone.addThingy(thingy.getClone());
        }
        for (Idea idea : getIdeas()) {
            clone.addIdea(idea.getClone());
        }
        return clone;
    }

    /**
     * Does nothing for a page outside a book.
     */
    private void setDirty() {
        if (getBook() != null) {
            getBook().setDirty();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Page)) {
            return false;
        }
        // Pages without a code equal only themselves. Pages with the same code are equal even in
        // different booklets.
        return pageCode != null && pageCode.equals(((Page) other).getPageCode());
    }

    @Override
    public int hashCode() {
        // Built from the same field as equals, so equal pages hash alike.
        return new HashCodeBuilder().append(pageCode).toHashCode();
    }

    @Override
    public String toString() {
        // Used as the page's display text, e.g. "CONTENT_PAGE 3".
        return pageType + " " + pageNumber;
    }
}
