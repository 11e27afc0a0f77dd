package sb.model;

/**
 * Marks a page that belongs to a booklet of a book, as opposed to a table top page.
 */
public interface BookPage {

    /**
     * The booklet whose page list holds this page.
     */
    Booklet getBooklet();
}
