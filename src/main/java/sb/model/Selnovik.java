package sb.model;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Where;
import org.hibernate.validator.NotNull;

import sb.ui.surface.MotifDecoration;
import sb.util.Font;
import sb.util.IdGen;

/**
 * A book: its metadata, the content booklet, an optional study guide, keywords, web links and
 * fonts. Changes made while dirty checking is on mark the book dirty and tell the listeners
 * ("dirty").
 */
@Entity
@Table(name = "book")
public class Selnovik {

    /**
     * Orders page items top to bottom, then left to right.
     */
    public static final Comparator<PageItem> PositionalComparator = new PositionComparator();

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "book_id")
    private Long id;

    /**
     * Saved with the book; kept when the book is deleted, as other books' genealogy may name it.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, optional = false)
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinColumn(name = "BOOK_METADATA_ID", nullable = false)
    @NotNull
    private BookMetadata bookMetadata;

    /**
     * Expected non-null: setContent and copyInto call into it without a check.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "content_booklet_id")
    private Booklet content;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "studyguide_booklet_id")
    private Booklet studyGuide;

    /**
     * Keywords and web links share the book_id join column and are told apart by text_item_type.
     * DELETE_ORPHAN removes rows of items taken out of the set.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "book_id")
    @Where(clause = "text_item_type = 'KW'")
    private Set<Keyword> keywords = new HashSet<Keyword>();

    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "book_id")
    @Where(clause = "text_item_type = 'WL'")
    private Set<Weblink> weblinks = new HashSet<Weblink>();

    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "book_id")
    private Set<BookFont> bookFonts = new HashSet<BookFont>();

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "print_settings_id")
    private PrintSettings printSettings;

    @Column(name = "scale_printing", nullable = false)
    private boolean scalePrinting;

    @Column(name = "restrict_setup", nullable = false)
    private boolean restrictSetup;

    @Column(name = "default_font", length = 100)
    private String defaultFont;

    /**
     * Set once the user has confirmed the book's title.
     */
    @Column(name = "title_updated", nullable = false)
    private boolean titleUpdated;

    /**
     * Built lazily from defaultFont by getFont; not stored.
     */
    @Transient
    private Font font;

    @Transient
    private boolean dirty;

    /**
     * On by default. copyInto turns it off while building a copy.
     */
    @Transient
    private boolean dirtyChecking = true;

    @Transient
    private List<String> missingFonts;

    /**
     * Final and returned by reference, so callers change it in place.
     */
    @Transient
    private final Rectangle2D.Double useableArea = new Rectangle2D.Double();

    @Transient
    private TextItemUpdater textItemHandler;

    /**
     * Created only when a listener is added. Until then firePropertyChange does nothing.
     */
    @Transient
    private PropertyChangeSupport changeSupport;

    /**
     * No-argument constructor for the persistence provider.
     */
    Selnovik() {
    }

    public Selnovik(BookMetadata bookMetadata) {
        this.bookMetadata = bookMetadata;
    }

    public Long getId() {
        return id;
    }

    public BookMetadata getBookMetadata() {
        return bookMetadata;
    }

    public String getBookCode() {
        return bookMetadata.getBookCode();
    }

    public String getShellId() {
        return bookMetadata.getShellCode();
    }

    public String getTitle() {
        return bookMetadata.getTitle();
    }

    public void setTitle(String title) {
        // Null-safe comparison, so setting the same title, or null over null, leaves the book
        // clean.
        if (title == null ? getTitle() != null : !title.equals(getTitle())) {
            bookMetadata.setTitle(title);
            setDirty();
        }
    }

    public boolean isTitleUpdated() {
        return titleUpdated;
    }

    /**
     * Records that the user has confirmed the title.
     */
    public void titleUpdated() {
        // Nothing in this class sets it back to false.
        titleUpdated = true;
    }

    /**
     * Records who saved the book and when.
     */
    public void stamp(User user) {
        bookMetadata.stamp(user);
    }

    public boolean isPublished() {
        return bookMetadata.isPublished();
    }

    /**
     * True for a book that is its own prime version.
     */
    public boolean isPrimeVersion() {
        return bookMetadata.isPrime();
    }

    /**
     * True for a book made from another one.
     */
    public boolean isDerivativeVersion() {
        return bookMetadata.getParentBookMetadata() != null;
    }

    //----- Booklets --------------------------------------------

    public Booklet getContent() {
        return content;
    }

    public void setContent(Booklet content) {
        this.content = content;
        // Throws NullPointerException for a null booklet.
        content.setSelnoVik(this);
        setDirty();
    }

    public Booklet getStudyGuide() {
        return studyGuide;
    }

    public void setStudyGuide(Booklet studyGuide) {
        this.studyGuide = studyGuide;
        if (studyGuide != null) {
            studyGuide.setSelnoVik(this);
        }
        setDirty();
    }

    public List<Booklet> getBooklets() {
        // Content first, then the study guide. A missing booklet is skipped, so the list can be
        // empty.
        List<Booklet> booklets = new ArrayList<Booklet>(2);
        if (content != null) {
            booklets.add(content);
        }
        if (studyGuide != null) {
            booklets.add(studyGuide);
        }
        return booklets;
    }

    public void refreshPageNumbers() {
        for (Booklet booklet : getBooklets()) {
            booklet.refreshPageNumbers();
        }
    }

    /**
     * Paper size in inches.
     */
    public Rectangle2D.Float getActualArea() {
        Layout layout = bookMetadata.getLayout();
        // A new rectangle at origin 0,0 on each call, so callers may change it freely.
        return new Rectangle2D.Float(0, 0, (float) layout.getWidth(), (float) layout.getHeight());
    }

    /**
     * The area inside the margins, as last computed by the book setup.
     */
    public Rectangle2D.Double getUseableArea() {
        return useableArea;
    }

    //----- Thingies --------------------------------------------

    /**
     * Thingies placed on the pages of both booklets.
     */
    public Set<Thingy> getAllThingies() {
        Set<Thingy> result = new LinkedHashSet<Thingy>();
        for (Booklet booklet : getBooklets()) {
            result.addAll(booklet.getThingies());
        }
        return result;
    }

    public Set<Thingy> getAllThingiesAndRepeatingThingies() {
        // getAllThingies returns a fresh set, so adding the repeating thingies here leaves the
        // booklets untouched.
        Set<Thingy> result = getAllThingies();
        for (Booklet booklet : getBooklets()) {
            for (ThingyRepeatPattern pattern : booklet.getThingyRepeatPatterns()) {
                result.add(pattern.getThingy());
            }
        }
        return result;
    }

    public Set<TextThingy> getAllTextThingiesAndRepeatingTextThingies() {
        Set<TextThingy> result = new LinkedHashSet<TextThingy>();
        for (Booklet booklet : getBooklets()) {
            result.addAll(booklet.getAllTextThingiesAndRepeatingTextThingies());
        }
        return result;
    }

    /**
     * True if an item of this book (a thingy, group member, repeating thingy or idea) has the
     * prime code of the given item, so that a copy of it needs a prime code of its own.
     */
    public boolean findPrimeCode(PageItem pageItem) {
        // An item without a prime code clashes with nothing.
        String primeCode = pageItem.getPrimePageItemCode();
        if (primeCode == null) {
            return false;
        }
        // An item already in this book finds its own code, so the result is true for it.
        for (Thingy thingy : getAllThingiesAndRepeatingThingies()) {
            if (hasPrimeCode(thingy, primeCode)) {
                return true;
            }
        }
        for (Booklet booklet : getBooklets()) {
            for (Idea idea : booklet.getIdeas()) {
                if (primeCode.equals(idea.getPrimePageItemCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPrimeCode(Thingy thingy, String primeCode) {
        if (primeCode.equals(thingy.getPrimePageItemCode())) {
            return true;
        }
        // Recurses, so members of nested groups are checked at any depth.
        if (thingy instanceof GroupThingy) {
            for (Thingy member : ((GroupThingy) thingy).getGroupMembers()) {
                if (hasPrimeCode(member, primeCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeThingyRepeatPattern(ThingyRepeatPattern pattern) {
        for (Booklet booklet : getBooklets()) {
            booklet.removeRepeatPattern(pattern);
        }
    }

    /**
     * Ends the repetition of a thingy; a copy of it is placed on the given page and returned.
     */
    public Thingy stopRepeatingThingy(Thingy thingy, Page page) {
        // The pattern is read from the thingy and taken off every booklet before the thingy's link
        // is cleared; reversed, the pattern could no longer be found.
        removeThingyRepeatPattern(thingy.getThingyRepeatPattern());
        thingy.setThingyRepeatPattern(null);
        Thingy copy = thingy.getClone();
        page.addThingy(copy);
        return copy;
    }

    //----- Keywords and web links ------------------------------

    public Set<Keyword> getKeywords() {
        return keywords;
    }

    public Keyword getKeywordByName(String name) {
        for (Keyword keyword : keywords) {
            // Exact, case-sensitive match on the name.
            if (keyword.getName().equals(name)) {
                return keyword;
            }
        }
        return null;
    }

    public Keyword getKeywordByText(String text) {
        for (Keyword keyword : keywords) {
            if (text != null && text.equals(keyword.getText())) {
                return keyword;
            }
        }
        return null;
    }

    public boolean isKeyword(String name) {
        return getKeywordByName(name) != null;
    }

    public void addKeyword(Keyword keyword) {
        // The book is set even when an equal keyword is already held. In that case add is false,
        // and no dirty mark or event follows.
        keyword.setBook(this);
        if (keywords.add(keyword)) {
            setDirty();
            firePropertyChange("keywordAdded", keyword);
        }
    }

    public void removeKeyword(Keyword keyword) {
        // A null keyword or one not held changes nothing.
        if (keyword != null && keywords.remove(keyword)) {
            setDirty();
            firePropertyChange("keywordRemoved", keyword);
        }
    }

    /**
     * Puts the given keyword in place of the equal one the book holds.
     */
    public void replaceKeyword(Keyword keyword) {
        // HashSet.add keeps the existing element when an equal one is present, so the old keyword
        // must be removed for the new instance to take its place. Dirty mark and event follow even
        // if none was held.
        keywords.remove(keyword);
        keyword.setBook(this);
        keywords.add(keyword);
        setDirty();
        firePropertyChange("keywordChanged", keyword);
    }

    public void keywordsChanged() {
        // With null old and new values, PropertyChangeSupport still fires, so this works as a
        // general refresh signal.
        firePropertyChange("keywordAdded", null);
    }

    public Set<Weblink> getWeblinks() {
        return weblinks;
    }

    public Weblink getWeblinkByName(String name) {
        for (Weblink weblink : weblinks) {
            if (name != null && name.equals(weblink.getName())) {
                return weblink;
            }
        }
        return null;
    }

    public Weblink getWeblinkByText(String text) {
        for (Weblink weblink : weblinks) {
            if (text != null && text.equals(weblink.getText())) {
                return weblink;
            }
        }
        return null;
    }

    public boolean isWeblink(String text) {
        return getWeblinkByText(text) != null;
    }

    public void addWeblink(Weblink weblink) {
        weblink.setBook(this);
        if (weblinks.add(weblink)) {
            setDirty();
            firePropertyChange("weblinkAdded", weblink);
        }
    }

    public void removeWeblink(Weblink weblink) {
        if (weblink != null && weblinks.remove(weblink)) {
            setDirty();
            firePropertyChange("weblinkRemoved", weblink);
        }
    }

    public void replaceWeblink(Weblink weblink) {
        weblinks.remove(weblink);
        weblink.setBook(this);
        weblinks.add(weblink);
        setDirty();
        firePropertyChange("weblinkChanged", weblink);
    }

    public void weblinksChanged() {
        firePropertyChange("weblinkAdded", null);
    }

    /**
     * Adds keywords and web links the book does not hold yet.
     */
    public void addTextItems(Collection<TextItem> textItems) {
        for (TextItem item : textItems) {
            // Keywords are deduplicated by name, web links by text. Other text item types are
            // ignored.
            if (item instanceof Keyword && !isKeyword(item.getName())) {
                addKeyword((Keyword) item);
            } else if (item instanceof Weblink && !isWeblink(item.getText())) {
                addWeblink((Weblink) item);
            }
        }
    }

    public void removeTextItems(Collection<TextItem> textItems) {
        for (TextItem item : textItems) {
            if (item instanceof Keyword) {
                removeKeyword((Keyword) item);
            } else if (item instanceof Weblink) {
                removeWeblink((Weblink) item);
            }
        }
    }

    /**
     * Keeps the keywords' and web links' page lists up to date.
     */
    public TextItemUpdater getTextItemHandler() {
        // One per book instance, created on first use and not stored.
        if (textItemHandler == null) {
            textItemHandler = new TextItemUpdater(this);
        }
        return textItemHandler;
    }

    //----- Fonts and settings ----------------------------------

    public Set<BookFont> getBookFonts() {
        return bookFonts;
    }

    /**
     * Records a font family used in the book.
     *
     * @return true if the font was not recorded yet
     */
    public boolean addBookFont(String fontName) {
        // Exact name match; a font already recorded is not added again and does not mark the book
        // dirty.
        for (BookFont bookFont : bookFonts) {
            if (bookFont.getFontName().equals(fontName)) {
                return false;
            }
        }
        bookFonts.add(new BookFont(fontName));
        setDirty();
        return true;
    }

    public List<String> getMissingFonts() {
        return missingFonts;
    }

    /**
     * Null until the first missing font, so getMissingFonts can return null. Not stored, and it
     * does not mark the book dirty.
     */
    public void addMissingFont(String fontName) {
        if (missingFonts == null) {
            missingFonts = new ArrayList<String>();
        }
        if (!missingFonts.contains(fontName)) {
            missingFonts.add(fontName);
        }
    }

    public String getDefaultFont() {
        return defaultFont;
    }

    /**
     * Default font of new text boxes; built from the stored family when not set in this session.
     */
    public Font getFont() {
        // Built once per session. While defaultFont is null this returns null.
        if (font == null && defaultFont != null) {
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            StyleConstants.setFontFamily(attrs, defaultFont);
            font = new Font(attrs);
        }
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        // A null font clears the stored family. The book is marked dirty only when the family
        // changes, though the font object is always replaced.
        String family = font == null ? null : StyleConstants.getFontFamily(font.getFontAttributeSet());
        if (family == null ? defaultFont != null : !family.equals(defaultFont)) {
            defaultFont = family;
            setDirty();
        }
    }

    public String getMotifName() {
        String motif = content == null ? null : content.getMotif();
        // The motif comes from the content booklet only; the study guide's is not consulted.
        return motif == null ? MotifDecoration.getDefaultMotifName() : motif;
    }

    public void setDefaultFont(String defaultFont) {
        // Clearing the cached font makes getFont rebuild it from the new family. This setter does
        // not mark the book dirty.
        this.defaultFont = defaultFont;
        this.font = null;
    }

    public boolean isScalePrinting() {
        return scalePrinting;
    }

    /**
     * Does not mark the book dirty.
     */
    public void setScalePrinting(boolean scalePrinting) {
        this.scalePrinting = scalePrinting;
    }

    public boolean isRestrictSetup() {
        return restrictSetup;
    }

    /**
     * Does not mark the book dirty.
     */
    public void setRestrictSetup(boolean restrictSetup) {
        this.restrictSetup = restrictSetup;
    }

    public PrintSettings getPrintSettings() {
        return printSettings;
    }

    public void setPrintSettings(PrintSettings printSettings) {
        this.printSettings = printSettings;
        setDirty();
    }

    /**
     * Drops the images cached in memory for the book's picture thingies.
     */
    public void clearBookDataFromCache() {
        for (Thingy thingy : getAllThingiesAndRepeatingThingies()) {
            if (thingy instanceof ImageThingy) {
                ((ImageThingy) thingy).clearCached();
            }
        }
    }

    //----- Dirty tracking and listeners ------------------------

    public boolean isDirty() {
        // The metadata tracks its own changes; either side being dirty makes the book dirty.
        return dirty || bookMetadata.isDirty();
    }

    /**
     * Marks the book changed, unless dirty checking is off.
     */
    public void setDirty() {
        // Fires only on the clean-to-dirty step, so a series of changes sends one event. Changes
        // made while checking is off are not recorded later.
        if (dirtyChecking && !dirty) {
            dirty = true;
            firePropertyChange("dirty", Boolean.TRUE);
        }
    }

    /**
     * Marks the book as saved: the thingies' current data become their stored data.
     */
    public void setClean() {
        // Thingy data is saved before the flag clears. The metadata is cleaned even when the book
        // itself was not dirty.
        keepData();
        bookMetadata.setClean();
        if (dirty) {
            dirty = false;
            firePropertyChange("dirty", Boolean.FALSE);
        }
    }

    /**
     * Stores the current data of the thingies; parts not loaded from the database are unchanged.
     */
    private void keepData() {
        for (Booklet booklet : getBooklets()) {
            // Collections not yet loaded are skipped, so saving never loads them; their thingies
            // cannot have changed in memory.
            if (Hibernate.isInitialized(booklet.getPages())) {
                for (Page page : booklet.getPages()) {
                    if (Hibernate.isInitialized(page.getThingies())) {
                        for (Thingy thingy : page.getThingies()) {
                            keepData(thingy);
                        }
                    }
                }
            }
            if (Hibernate.isInitialized(booklet.getThingyRepeatPatterns())) {
                for (ThingyRepeatPattern pattern : booklet.getThingyRepeatPatterns()) {
                    keepData(pattern.getThingy());
                }
            }
        }
    }

    private static void keepData(Thingy thingy) {
        // Only changed data is saved; the hash that save returns becomes the thingy's stored hash.
        if (thingy.getThingyData().isDirty()) {
            thingy.setDataHash(thingy.getThingyData().save());
        }
        // Members of nested groups are handled by the recursion, unless the members are not
        // loaded.
        if (thingy instanceof GroupThingy && Hibernate.isInitialized(((GroupThingy) thingy).getGroupMembers())) {
            for (Thingy member : ((GroupThingy) thingy).getGroupMembers()) {
                keepData(member);
            }
        }
    }

    public boolean isDirtyChecking() {
        return dirtyChecking;
    }

    public void setDirtyChecking(boolean dirtyChecking) {
        this.dirtyChecking = dirtyChecking;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    private PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    private void firePropertyChange(String name, Object newValue) {
        if (changeSupport != null) {
            // The old value is always null, so every call fires and listeners cannot rely on
            // oldValue.
            changeSupport.firePropertyChange(name, null, newValue);
        }
    }

    //----- Copies ----------------------------------------------

    /**
     * A copy of the book under new codes, with a new metadata copied from this book's.
     */
    public Selnovik getClone() {
        // The metadata copy gets a new book code from IdGen.
        BookMetadata metadata = bookMetadata.createCopy(IdGen.book());
        return copyInto(new Selnovik(metadata));
    }

    /**
     * A derivative copy of the book: new codes, metadata copied, the copyright kept until the
     * caller rewrites it.
     */
    public Selnovik createCopy() {
        // Same as getClone.
        return getClone();
    }

    private Selnovik copyInto(Selnovik copy) {
        // Off while copying, so the many setContent and add calls send no events. It is turned
        // back on and marked dirty once at the end, so the copy counts as unsaved with a single
        // "dirty" event.
        copy.setDirtyChecking(false);
        // Maps each original item to its clone. Links are rewired only after both booklets are
        // copied, because a link may point into the other booklet.
        Map<PageItem, PageItem> clones = new HashMap<PageItem, PageItem>();
        copy.setContent(copyBooklet(content, copy, clones));
        if (studyGuide != null) {
            copy.setStudyGuide(copyBooklet(studyGuide, copy, clones));
        }
        // links between items point at the copies
        for (Map.Entry<PageItem, PageItem> entry : clones.entrySet()) {
            PageItem link = entry.getKey().getStudyLink();
            // Only links whose target was cloned here are rewired. Group members and repeating
            // thingies are never put in the map.
            if (link != null && clones.containsKey(link)) {
                entry.getValue().setStudyLink(clones.get(link));
            }
            if (entry.getKey() instanceof TextThingy) {
                TextThingy parent = ((TextThingy) entry.getKey()).getLinkParent();
                if (parent != null && clones.containsKey(parent)) {
                    ((TextThingy) entry.getValue()).setLinkParent((TextThingy) clones.get(parent));
                    ((TextThingy) clones.get(parent)).setLinkChild((TextThingy) entry.getValue());
                }
            }
        }
        for (Keyword keyword : keywords) {
            copy.addKeyword(keyword.createCopy(copy));
        }
        for (Weblink weblink : weblinks) {
            copy.addWeblink(weblink.createCopy(copy));
        }
        for (BookFont bookFont : bookFonts) {
            // addBookFont skips duplicate names.
            copy.addBookFont(bookFont.getFontName());
        }
        copy.scalePrinting = scalePrinting;
        copy.restrictSetup = restrictSetup;
        copy.defaultFont = defaultFont;
        // The copy shares this book's font object rather than a copy of it.
        copy.font = font;
        copy.setDirtyChecking(true);
        copy.setDirty();
        return copy;
    }

    private static Booklet copyBooklet(Booklet booklet, Selnovik copy, Map<PageItem, PageItem> clones) {
        Booklet result = new Booklet(copy, booklet.getType());
        result.setMetric(booklet.isMetric());
        result.setTopMargin(booklet.getTopMargin());
        result.setBottomMargin(booklet.getBottomMargin());
        result.setInsideMargin(booklet.getInsideMargin());
        result.setOutsideMargin(booklet.getOutsideMargin());
        result.setEnableCommonMargin(booklet.isEnableCommonMargin());
        result.setMotif(booklet.getMotif());
        result.setPageAutoInserted(booklet.isPageAutoInserted());
        for (Page page : booklet.getPages()) {
            // Fresh page codes; page numbers and types are copied unchanged.
            Page pageCopy = new Page(IdGen.page(), page.getPageType(), page.getPageNumber());
            result.addPage(pageCopy);
            for (Thingy thingy : page.getThingies()) {
                Thingy clone = thingy.getClone();
                // Only thingies placed directly on the page go into the map, not their group
                // members.
                clones.put(thingy, clone);
                pageCopy.addThingy(clone);
            }
            for (Idea idea : page.getIdeas()) {
                Idea clone = idea.getClone();
                clones.put(idea, clone);
                pageCopy.addIdea(clone);
            }
        }
        for (ThingyRepeatPattern pattern : booklet.getThingyRepeatPatterns()) {
            Thingy clone = pattern.getThingy().getClone();
            // The pattern copy takes the original's settings. Its thingy is the clone, linked both
            // ways, and is placed on no page.
            ThingyRepeatPattern patternCopy = new ThingyRepeatPattern(pattern);
            patternCopy.setThingy(clone);
            clone.setThingyRepeatPattern(patternCopy);
            result.addRepeatPattern(patternCopy);
        }
        return result;
    }

    @Override
    public String toString() {
        // The title, which may be null.
        return getTitle();
    }

    /**
     * Top to bottom, then left to right.
     */
    private static class PositionComparator implements Comparator<PageItem>, java.io.Serializable {
        public int compare(PageItem item1, PageItem item2) {
            // Y first, then X. Float.compare puts NaN last and -0.0 before 0.0. Items at the same
            // spot compare equal.
            int result = Float.compare(item1.getY(), item2.getY());
            return result != 0 ? result : Float.compare(item1.getX(), item2.getX());
        }
    }
}
