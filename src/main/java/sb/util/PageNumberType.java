package sb.util;

/**
 * How a page number is written: 1, 2, 3; i, ii, iii; a, b, c.
 */
public enum PageNumberType {
    /**
     * valueOf and name() use exactly these lower-case spellings.
     */
    arabic, roman, alphanumeric
}
