package sb.model;

/**
 * Something that can be cut or copied to the clipboard: a page item or a keyword or web link.
 */
public interface CuttableItem {

    /**
     * Shared by every item that can be cut or copied.
     */
    String getName();
}
