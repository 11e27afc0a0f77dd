/*
 * Keeps a book's pages in a persisted ordered list and its repeating thingies as a set of
 * patterns, and works out page numbers, reading order and idea membership from them. Inserting or
 * removing pages renumbers content-type pages through refreshPageNumbers. Reading-order queries
 * sort items first by their index in the pages list and then by on-page position, and the idea
 * queries build on that order. Page edits, pattern edits and setting changes report to the owning
 * Selnovik through setDirty. Paper size is read from that Selnovik's layout.
 */
package sb.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import sb.util.IdGen;

/**
 * An ordered run of pages of a book: the book itself or its study guide. Pages run front cover,
 * inside front cover, content pages, inside back cover, back cover.
 */
@Entity
@Table(name = "booklet")
public class Booklet {

    /**
     * Assigned by the persistence layer, so it is null until the booklet is stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "booklet_id")
    private Long id;

    /**
     * Owning book; it may be null, in which case changes mark nothing dirty, but getWidthInInches
     * and getHeightInInches need it set.
     */
    @ManyToOne
    @JoinColumn(name = "book_id")
    private Selnovik selnovik;

    @Column(name = "booklet_type", nullable = false, length = 10)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.BookletType"))
    @NotNull
    private BookletType type;

    /**
     * List order is stored in page_index, so a page's position here is its place in the booklet;
     * reading order and idea lookup use this index, not the page number.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "booklet_id")
    @IndexColumn(name = "page_index")
    private List<Page> pages = new ArrayList<Page>();

    /**
     * Patterns are deleted with the booklet and also deleted when dropped from this set.
     */
    @OneToMany(mappedBy = "booklet", cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<ThingyRepeatPattern> thingyRepeatPatterns = new HashSet<ThingyRepeatPattern>();

    @Column(name = "metric", nullable = false)
    private boolean metric;

    @Column(name = "top_margin", nullable = false)
    private float topMargin;

    @Column(name = "bottom_margin", nullable = false)
    private float bottomMargin;

    @Column(name = "inside_margin", nullable = false)
    private float insideMargin;

    @Column(name = "outside_margin", nullable = false)
    private float outsideMargin;

    @Column(name = "enable_common_margin", nullable = false)
    private boolean enableCommonMargin;

    @Column(name = "include_appendix_page", nullable = false)
    private boolean includeAppendixPage;

    @Column(name = "include_glossary_page", nullable = false)
    private boolean includeGlossaryPage;

    @Column(name = "include_toc", nullable = false)
    private boolean includeToc;

    @Column(name = "motif", length = 100)
    private String motif;

    @Column(name = "page_auto_inserted", nullable = false)
    private boolean pageAutoInserted;

    /**
     * No-argument constructor for the persistence layer; it leaves type null although the column
     * is not nullable.
     */
    Booklet() {
    }

    /**
     * Starts with no pages; callers add pages with addPage in front-to-back order.
     */
    public Booklet(Selnovik selnovik, BookletType type) {
        this.selnovik = selnovik;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public Selnovik getSelnoVik() {
        return selnovik;
    }

    /**
     * Package-private and does not mark anything dirty.
     */
    void setSelnoVik(Selnovik selnovik) {
        this.selnovik = selnovik;
    }

    public BookletType getType() {
        return type;
    }

    /**
     * Needs type set; the persistence-only constructor leaves it null.
     */
    public boolean isBook() {
        return type.isBook();
    }

    public boolean isStudyGuide() {
        return type.isStudyGuide();
    }

    //----- Pages -----------------------------------------------

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Appends a page; its number is kept as given.
     */
    public void addPage(Page page) {
        // No renumbering happens here, so numbers stay as the caller set them until
        // refreshPageNumbers runs.
        pages.add(page);
        page.setBooklet(this);
        setDirty();
    }

    /**
     * Inserts a content-type page after the given page and renumbers the content pages. Only
     * content-type pages can be inserted, and only between the inside covers.
     */
    public void addPageAfter(Page page, Page after) {
        // Found by Page.equals; an unknown after page is rejected before anything changes.
        int index = pages.indexOf(after);
        if (index < 0) {
            throw new IllegalArgumentException("Page not in booklet: " + after);
        }
        PageType afterType = after.getPageType();
        // The new page must be content-type and may follow only the inside front cover or a
        // content-type page, so it always lands inside the numbered run. Example: in [cover,
        // inside cover, 1, 2, inside back, back], inserting after page 1 puts it at index 3, and
        // renumbering gives 1, 2, 3.
        if (!page.getPageType().isContentTypePage()
                || !(afterType == PageType.INSIDE_FRONT_COVER || afterType.isContentTypePage())) {
            throw new IllegalArgumentException("Cannot insert " + page + " after " + after);
        }
        pages.add(index + 1, page);
        page.setBooklet(this);
        refreshPageNumbers();
        setDirty();
    }

    /**
     * Removes a content-type page and renumbers the content pages; covers cannot be removed.
     */
    public void removePage(Page page) {
        if (!page.getPageType().isContentTypePage()) {
            throw new IllegalArgumentException("Cannot remove " + page);
        }
        // A page not in the list is ignored, with no renumbering and no dirty mark; the type check
        // above still throws for covers.
        if (pages.remove(page)) {
            // Clears the back-reference so the page no longer reports this booklet.
            page.setBooklet(null);
            refreshPageNumbers();
            setDirty();
        }
    }

    public Page getNextPage(Page page) {
        int index = pages.indexOf(page);
        // Null when the page is absent or is the last one.
        return index < 0 || index + 1 >= pages.size() ? null : pages.get(index + 1);
    }

    public List<Page> getPagesByType(PageType pageType) {
        List<Page> result = new ArrayList<Page>();
        for (Page page : pages) {
            if (page.getPageType() == pageType) {
                result.add(page);
            }
        }
        return result;
    }

    /**
     * The numbered pages: content, appendix and glossary pages, in order.
     */
    public List<Page> getContentTypePages() {
        // Built anew on each call, so the first, last and numbered lookups below each rescan all
        // pages.
        List<Page> result = new ArrayList<Page>();
        for (Page page : pages) {
            if (page.getPageType().isContentTypePage()) {
                result.add(page);
            }
        }
        return result;
    }

    public Page getFirstContentTypePage() {
        List<Page> contentPages = getContentTypePages();
        return contentPages.isEmpty() ? null : contentPages.get(0);
    }

    public Page getLastContentTypePage() {
        List<Page> contentPages = getContentTypePages();
        return contentPages.isEmpty() ? null : contentPages.get(contentPages.size() - 1);
    }

    /**
     * The content-type page with the given number, or null.
     */
    public Page getContentTypePage(int pageNumber) {
        // Matches the stored page number, which is current only after refreshPageNumbers, since
        // addPage keeps numbers as given.
        for (Page page : getContentTypePages()) {
            if (page.getPageNumber() == pageNumber) {
                return page;
            }
        }
        return null;
    }

    /**
     * Adds a content page after the last one when the number of content pages is odd, so that
     * pages pair up into spreads.
     *
     * @return true if a page was added
     */
    public boolean makePageCountEven() {
        // Example: content pages numbered 1 to 5 give a count of 5, so a page numbered 6 goes
        // after page 5 and renumbering leaves 1 to 6; with no content pages or an even count
        // nothing changes.
        Page last = getLastContentTypePage();
        if (last == null || getContentTypePages().size() % 2 == 0) {
            return false;
        }
        addPageAfter(new Page(IdGen.page(), PageType.CONTENT_PAGE, last.getPageNumber() + 1), last);
        return true;
    }

    /**
     * True if the thingy lies within the paper.
     */
    public boolean isCorrectlyPlaced(Thingy thingy) {
        // Compares the thingy's coordinates directly with the layout width and height, so touching
        // an edge still counts as placed; a thingy at x 8 and width 1 on 8.5-wide paper ends at 9
        // and fails.
        float width = getWidthInInches();
        float height = getHeightInInches();
        return thingy.getX() >= 0 && thingy.getY() >= 0
                && thingy.getX() + thingy.getWidth() <= width
                && thingy.getY() + thingy.getHeight() <= height;
    }

    /**
     * Numbers content-type pages 1 to n in order; covers get -1 and inside covers 0.
     */
    public void refreshPageNumbers() {
        // Example: [cover, inside cover, content, content, glossary, inside back, back] gets -1,
        // 0, 1, 2, 3, 0, -1.
        int number = 1;
        for (Page page : pages) {
            PageType pageType = page.getPageType();
            if (pageType.isContentTypePage()) {
                page.setPageNumber(number++);
            } else if (pageType.isInsideCover()) {
                page.setPageNumber(0);
            } else {
                page.setPageNumber(-1);
            }
        }
    }

    //----- Items -----------------------------------------------

    public Set<PageItem> getPageThingiesAndIdeaItems(int pageIndex) {
        // An index outside the list gives an empty set rather than an exception.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return new HashSet<PageItem>();
        }
        return getPageThingiesAndIdeaItems(pages.get(pageIndex));
    }

    public Set<PageItem> getPageThingiesAndIdeaItems(Page page) {
        // Thingies come first and ideas follow, with duplicates dropped and insertion order kept.
        Set<PageItem> items = new LinkedHashSet<PageItem>(page.getAllPageThingiesAndRepeatingThingies());
        items.addAll(page.getIdeas());
        return items;
    }

    /**
     * All ideas of the booklet in reading order.
     */
    public Set<Idea> getIdeas() {
        // Ideas are collected from every page, covers included, sorted by reading order and then
        // put in a LinkedHashSet to keep that order; each call re-sorts.
        List<Idea> ideas = new ArrayList<Idea>();
        for (Page page : pages) {
            ideas.addAll(page.getIdeas());
        }
        Collections.sort(ideas, readingOrder());
        return new LinkedHashSet<Idea>(ideas);
    }

    public Idea getFirstIdea() {
        Set<Idea> ideas = getIdeas();
        return ideas.isEmpty() ? null : ideas.iterator().next();
    }

    public Idea getNextIdea(Idea idea) {
        // Copied to a list so the position of the given idea can be found.
        List<Idea> ideas = new ArrayList<Idea>(getIdeas());
        int index = ideas.indexOf(idea);
        return index < 0 || index + 1 >= ideas.size() ? null : ideas.get(index + 1);
    }

    /**
     * The idea a thingy belongs to: the last idea before it in reading order, on content pages.
     */
    public Idea getParentIdea(Thingy thingy) {
        // A grouped thingy is placed by the Y of its top group, while the page still comes from
        // the thingy itself.
        Thingy placed = thingy.getGroupThingy() == null ? thingy : thingy.getTopGroupThingy();
        return getIdeaAt(thingy.getPageSafe(), placed.getY());
    }

    /**
     * True if the pattern's thingy, on the content page with the given number, falls under the idea.
     */
    public boolean isUnderIdea(Idea idea, ThingyRepeatPattern pattern, int pageNumber) {
        Page page = getContentTypePage(pageNumber);
        return page != null && idea.equals(getIdeaAt(page, pattern.getThingy().getY()));
    }

    private Idea getIdeaAt(Page page, float y) {
        // Items on covers and inside covers never have a parent idea.
        if (page == null || !page.getPageType().isContentTypePage()) {
            return null;
        }
        int pageIndex = pages.indexOf(page);
        Idea parent = null;
        // Keeps the last idea on an earlier page or at or above y on the same page, and stops at
        // the first idea after that. Example: ideas A at y 1 and B at y 5 on one page; y 3 gives
        // A, and y 5 gives B because the test is inclusive.
        for (Idea idea : getIdeas()) {
            int ideaPage = pages.indexOf(idea.getPage());
            if (ideaPage < pageIndex || (ideaPage == pageIndex && idea.getY() <= y)) {
                parent = idea;
            } else {
                break;
            }
        }
        return parent;
    }

    /**
     * The thingies on content-type pages whose parent idea is the given one, in reading order.
     */
    public List<Thingy> getThingiesUnderIdea(Idea idea) {
        List<Thingy> result = new ArrayList<Thingy>();
        for (Thingy thingy : getContentThingies()) {
            // A null idea gives an empty list; each thingy looks up its parent separately, which
            // re-sorts all ideas every time.
            if (idea != null && idea.equals(getParentIdea(thingy))) {
                result.add(thingy);
            }
        }
        return result;
    }

    /**
     * The thingies on content-type pages before the given idea (all of them for null), in
     * reading order.
     */
    public List<Thingy> getThingiesAboveIdea(Idea idea) {
        List<Thingy> result = new ArrayList<Thingy>();
        Comparator<PageItem> order = readingOrder();
        for (Thingy thingy : getContentThingies()) {
            // Only thingies strictly before the idea in reading order are kept.
            if (idea == null || order.compare(thingy, idea) < 0) {
                result.add(thingy);
            }
        }
        return result;
    }

    /**
     * The thingies on content-type pages before the idea, and the repeating thingies whose range
     * starts before the idea's page.
     */
    public List<Thingy> getAllThingiesAboveIdea(Idea idea) {
        List<Thingy> result = getThingiesAboveIdea(idea);
        for (ThingyRepeatPattern pattern : thingyRepeatPatterns) {
            // Compares the pattern start with the page number of the idea's page. Example: for an
            // idea on page 4, a start of 3 is included and a start of 4 is not.
            if (idea == null || idea.getPage() == null || pattern.getRepeatStart() < idea.getPage().getPageNumber()) {
                result.add(pattern.getThingy());
            }
        }
        return result;
    }

    private List<Thingy> getContentThingies() {
        List<Thingy> result = new ArrayList<Thingy>();
        for (Page page : getContentTypePages()) {
            result.addAll(page.getSortedThingies());
        }
        return result;
    }

    /**
     * The thingy or idea before the given item in reading order over all pages, or null.
     */
    public PageItem getPreviousPageItem(PageItem pageItem) {
        // Only thingies placed directly on pages are gathered, so repeating thingies are never
        // returned.
        List<PageItem> items = new ArrayList<PageItem>();
        for (Page page : pages) {
            items.addAll(page.getThingies());
            items.addAll(page.getIdeas());
        }
        // An item on no page list is added so it gets a place in the sort; the result is whatever
        // sits just before that place.
        if (!items.contains(pageItem)) {
            items.add(pageItem);
        }
        Collections.sort(items, readingOrder());
        int index = items.indexOf(pageItem);
        // Null when the item sorts first.
        return index > 0 ? items.get(index - 1) : null;
    }

    /**
     * Orders items by page, then top to bottom, then left to right.
     */
    private Comparator<PageItem> readingOrder() {
        return new Comparator<PageItem>() {
            public int compare(PageItem item1, PageItem item2) {
                // Items whose page is not in this booklet get index -1 and sort before every page.
                int page1 = pages.indexOf(pageOf(item1));
                int page2 = pages.indexOf(pageOf(item2));
                if (page1 != page2) {
                    return page1 < page2 ? -1 : 1;
                }
                return Selnovik.PositionalComparator.compare(item1, item2);
            }
        };
    }

    private static Page pageOf(PageItem item) {
        // Thingies are asked through getPageSafe, and other items through getPage.
        return item instanceof Thingy ? ((Thingy) item).getPageSafe() : item.getPage();
    }

    /**
     * Text thingies on the pages, including group members.
     */
    public Set<TextThingy> getTextThingies() {
        // The LinkedHashSet keeps page order and drops a text thingy reached twice; groups add
        // their own members.
        Set<TextThingy> result = new LinkedHashSet<TextThingy>();
        for (Page page : pages) {
            gatherTextThingies(page.getThingies(), result);
        }
        return result;
    }

    public Set<TextThingy> getAllTextThingiesAndRepeatingTextThingies() {
        // Text thingies from repeat patterns are added to the same set after those placed on
        // pages.
        Set<TextThingy> result = getTextThingies();
        for (ThingyRepeatPattern pattern : thingyRepeatPatterns) {
            gatherTextThingies(Collections.singleton(pattern.getThingy()), result);
        }
        return result;
    }

    private static void gatherTextThingies(Iterable<Thingy> thingies, Set<TextThingy> result) {
        for (Thingy thingy : thingies) {
            if (thingy instanceof TextThingy) {
                result.add((TextThingy) thingy);
            } else if (thingy instanceof GroupThingy) {
                ((GroupThingy) thingy).gatherTextThingies(result);
            }
        }
    }

    /**
     * Thingies placed on the pages (group members not listed apart).
     */
    public Set<Thingy> getAllThingies() {
        return getThingies();
    }

    public Set<Thingy> getThingies() {
        Set<Thingy> result = new LinkedHashSet<Thingy>();
        for (Page page : pages) {
            result.addAll(page.getThingies());
        }
        return result;
    }

    //----- Repeat patterns -------------------------------------

    public Set<ThingyRepeatPattern> getThingyRepeatPatterns() {
        return thingyRepeatPatterns;
    }

    public void addRepeatPattern(ThingyRepeatPattern pattern) {
        // The back-reference is set even when an equal pattern is already present; the book is
        // marked dirty only when the set actually grows.
        pattern.setBooklet(this);
        if (thingyRepeatPatterns.add(pattern)) {
            setDirty();
        }
    }

    /**
     * Takes the thingy off its page and repeats it on the numbered pages from start to end of the
     * given parity.
     */
    public Thingy repeatThingy(Thingy thingy, int start, int end, RepeatType repeatType) {
        // The thingy is taken off its page so that afterwards it appears only through the pattern.
        if (thingy.getPage() != null) {
            thingy.getPage().removeThingy(thingy);
        }
        ThingyRepeatPattern pattern = new ThingyRepeatPattern(thingy);
        // Start and end are page numbers, matching the check in getAllThingiesAboveIdea.
        pattern.setRepeatStart(start);
        pattern.setRepeatEnd(end);
        pattern.setRepeatType(repeatType);
        addRepeatPattern(pattern);
        return thingy;
    }

    public void removeRepeatPattern(ThingyRepeatPattern pattern) {
        if (thingyRepeatPatterns.remove(pattern)) {
            setDirty();
        }
    }

    //----- Layout ----------------------------------------------

    public float getWidthInInches() {
        // Narrowed to float from the layout value.
        return (float) selnovik.getBookMetadata().getLayout().getWidth();
    }

    public float getHeightInInches() {
        return (float) selnovik.getBookMetadata().getLayout().getHeight();
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        // Each setter compares before assigning, so setting an unchanged value marks nothing
        // dirty.
        checkDirty(this.metric != metric);
        this.metric = metric;
    }

    public float getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(float topMargin) {
        checkDirty(this.topMargin != topMargin);
        this.topMargin = topMargin;
    }

    public float getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(float bottomMargin) {
        checkDirty(this.bottomMargin != bottomMargin);
        this.bottomMargin = bottomMargin;
    }

    public float getInsideMargin() {
        return insideMargin;
    }

    public void setInsideMargin(float insideMargin) {
        checkDirty(this.insideMargin != insideMargin);
        this.insideMargin = insideMargin;
    }

    public float getOutsideMargin() {
        return outsideMargin;
    }

    public void setOutsideMargin(float outsideMargin) {
        checkDirty(this.outsideMargin != outsideMargin);
        this.outsideMargin = outsideMargin;
    }

    public boolean isEnableCommonMargin() {
        return enableCommonMargin;
    }

    public void setEnableCommonMargin(boolean enableCommonMargin) {
        checkDirty(this.enableCommonMargin != enableCommonMargin);
        this.enableCommonMargin = enableCommonMargin;
    }

    public boolean isIncludeAppendixPage() {
        return includeAppendixPage;
    }

    public void setIncludeAppendixPage(boolean includeAppendixPage) {
        checkDirty(this.includeAppendixPage != includeAppendixPage);
        this.includeAppendixPage = includeAppendixPage;
    }

    public boolean isIncludeGlossaryPage() {
        return includeGlossaryPage;
    }

    public void setIncludeGlossaryPage(boolean includeGlossaryPage) {
        checkDirty(this.includeGlossaryPage != includeGlossaryPage);
        this.includeGlossaryPage = includeGlossaryPage;
    }

    public boolean isIncludeToc() {
        return includeToc;
    }

    public void setIncludeToc(boolean includeToc) {
        checkDirty(this.includeToc != includeToc);
        this.includeToc = includeToc;
    }

    public String getMotif() {
        return motif;
    }

    public void setMotif(String motif) {
        // Null-safe comparison: null to null counts as unchanged.
        checkDirty(motif == null ? this.motif != null : !motif.equals(this.motif));
        this.motif = motif;
    }

    public boolean isPageAutoInserted() {
        return pageAutoInserted;
    }

    public void setPageAutoInserted(boolean pageAutoInserted) {
        checkDirty(this.pageAutoInserted != pageAutoInserted);
        this.pageAutoInserted = pageAutoInserted;
    }

    private void checkDirty(boolean changed) {
        if (changed) {
            setDirty();
        }
    }

    private void setDirty() {
        // A booklet with no book yet takes changes silently.
        if (selnovik != null) {
            selnovik.setDirty();
        }
    }
}
