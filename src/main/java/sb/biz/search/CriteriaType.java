package sb.biz.search;

/**
 * A kind of search criterion: its id and the book metadata property it is
 * matched against.
 */
public interface CriteriaType {

    /** @return the id, one of the <code>Search.*_TYPE</code> keys */
    String getId();

    /** @return the property path, starting at <code>bookMetadata</code> */
    String getProperty();
}
