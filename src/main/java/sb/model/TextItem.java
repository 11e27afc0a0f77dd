package sb.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A word of a book's text marked as a keyword or web link. Knows the pages of the book and of the
 * study guide where it is marked.
 */
@Entity
@Table(name = "text_item")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "text_item_type")
public abstract class TextItem implements CuttableItem, Comparable<TextItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "text_item_id")
    private Long id;

    /**
     * The book; its keyword and web link sets write the column.
     */
    @ManyToOne
    @JoinColumn(name = "book_id", insertable = false, updatable = false)
    private Selnovik book;

    @Column(name = "name")
    private String name;

    @Column(name = "text")
    private String text;

    @Column(name = "description", length = 4000)
    private String description;

    @Column(name = "book_page_numbers", length = 4000)
    private String bookPageNumbers;

    @Column(name = "studyguide_page_numbers", length = 4000)
    private String studyguidePageNumbers;

    /**
     * Not stored. After loading, both lists stay empty until setPages or refreshPages runs, while
     * the page number strings are read from the database.
     */
    @Transient
    private List<Page> contentPages = new ArrayList<Page>();

    @Transient
    private List<Page> studyguidePages = new ArrayList<Page>();

    TextItem() {
    }

    protected TextItem(Selnovik book, String name) {
        this.book = book;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Selnovik getBook() {
        return book;
    }

    /**
     * This changes only the object; the book_id column follows the book's sets, not this field.
     */
    void setBook(Selnovik book) {
        this.book = book;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBookPageNumbers() {
        return bookPageNumbers;
    }

    public void setBookPageNumbers(String bookPageNumbers) {
        this.bookPageNumbers = bookPageNumbers;
    }

    public String getStudyguidePageNumbers() {
        return studyguidePageNumbers;
    }

    public void setStudyguidePageNumbers(String studyguidePageNumbers) {
        this.studyguidePageNumbers = studyguidePageNumbers;
    }

    public List<Page> getContentPages() {
        return contentPages;
    }

    public List<Page> getStudyguidePages() {
        return studyguidePages;
    }

    /**
     * Sets the pages where the item is marked and the page number lists derived from them.
     */
    void setPages(Booklet booklet, List<Page> pages) {
        // Any booklet that is not the book is taken as the study guide.
        if (booklet.isBook()) {
            contentPages = pages;
            bookPageNumbers = TextItemUpdater.toPageNumbers(pages);
        } else {
            studyguidePages = pages;
            studyguidePageNumbers = TextItemUpdater.toPageNumbers(pages);
        }
    }

    /**
     * Looks up again where the item is marked in the book's text.
     */
    public void refreshPages() {
        if (book != null) {
            // No listener is notified when a single item is refreshed.
            book.getTextItemHandler().updateTextItems(this, false);
        }
    }

    /**
     * True if the item is marked somewhere in the book.
     */
    public boolean isReferenced() {
        // This uses the transient page lists, not the stored number strings, so it is false until
        // the pages have been looked up.
        return !contentPages.isEmpty() || !studyguidePages.isEmpty();
    }

    /**
     * Name and book are not copied. The page lists become new lists holding the same Page objects,
     * so changing one item's list leaves the other's alone.
     */
    protected void copyFieldsTo(TextItem target) {
        target.text = text;
        target.description = description;
        target.bookPageNumbers = bookPageNumbers;
        target.studyguidePageNumbers = studyguidePageNumbers;
        target.contentPages = new ArrayList<Page>(contentPages);
        target.studyguidePages = new ArrayList<Page>(studyguidePages);
    }

    /**
     * Alphabetical by name, ignoring case.
     */
    public int compareTo(TextItem other) {
        // String.valueOf turns a null name into "null", which sorts as that word instead of
        // throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName()), String.valueOf(other.getName()));
    }

    @Override
    public String toString() {
        return name;
    }
}
