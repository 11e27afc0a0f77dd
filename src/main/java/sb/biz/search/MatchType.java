package sb.biz.search;

/**
 * How a criterion's text value must match the stored value.
 */
public enum MatchType {
    /** the value occurs anywhere in the stored text */
    ANYWHERE,
    /** the stored text begins with the value */
    BEGIN,
    /** the stored value equals the value */
    ENTIRE
}
