package sb.biz.search;

import java.util.List;

/**
 * Finds the codes of the books in the library that meet all added criteria.
 */
public interface SearchEngine {

    /** Removes all criteria and the last result. */
    void reset();

    /**
     * Criteria are combined with "and", so a book must meet all of them.
     */
    void addCriterion(Criterion criterion);

    /** Runs the search with the current criteria. */
    void execute();

    /** @return the book codes found by the last {@link #execute()} */
    List<String> getBookCodes();
}
