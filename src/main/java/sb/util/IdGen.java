package sb.util;

import java.util.UUID;

/**
 * Makes the unique codes of new books, pages, page items and ideas.
 */
public class IdGen {

    private IdGen() {
    }

    public static String book() {
        return next("B");
    }

    public static String page() {
        return next("P");
    }

    public static String thingy() {
        return next("T");
    }

    public static String idea() {
        return next("I");
    }

    private static String next(String prefix) {
        // One kind letter, then the 32 upper-case hex digits of a random UUID, 33 characters in
        // all.
        return prefix + UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
