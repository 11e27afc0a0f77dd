/*
 * Turns a page's type and number into the label users see. The four cover types get fixed
 * abbreviations, and every other page gets its number as decimal, lower-case roman or letters.
 */
package sb.model;

import sb.util.PageNumberType;

/**
 * Labels of pages as shown to the user: cover abbreviations and numbers in a chosen style.
 */
public final class PageNumbering {

    public static final String PAGE_TYPE_FC = "FC";
    public static final String PAGE_TYPE_IFC = "IFC";
    public static final String PAGE_TYPE_IBC = "IBC";
    public static final String PAGE_TYPE_BC = "BC";

    private PageNumbering() {
    }

    /**
     * Label of a page: the cover abbreviation for cover pages, otherwise the number in the given
     * style.
     */
    public static Object getPageNumberByType(PageType type, int pageNumber, PageNumberType numberType) {
        // Only the four cover types get an abbreviation. Content, appendix and glossary pages fall
        // to the default and are formatted from their number, so every path returns a String.
        switch (type) {
            case FRONT_COVER:
                return PAGE_TYPE_FC;
            case INSIDE_FRONT_COVER:
                return PAGE_TYPE_IFC;
            case INSIDE_BACK_COVER:
                return PAGE_TYPE_IBC;
            case BACK_COVER:
                return PAGE_TYPE_BC;
            default:
                return format(pageNumber, numberType);
        }
    }

    private static String format(int number, PageNumberType numberType) {
        // Any style other than roman or alphanumeric, null included, yields plain decimal digits.
        if (numberType == PageNumberType.roman) {
            return toRoman(number);
        }
        if (numberType == PageNumberType.alphanumeric) {
            return toLetters(number);
        }
        return Integer.toString(number);
    }

    private static String toRoman(int number) {
        // Roman numerals have no zero or negatives, so such numbers come back as decimal digits.
        if (number <= 0) {
            return Integer.toString(number);
        }
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Greedy subtraction over the table, largest value first: 14 takes "x" (leaving 4),
            // skips 9 and 5, then takes "iv", giving "xiv".
            while (number >= values[i]) {
                sb.append(digits[i]);
                number -= values[i];
            }
        }
        return sb.toString();
    }

    /**
     * 1 = a, 26 = z, 27 = aa.
     */
    private static String toLetters(int number) {
        if (number <= 0) {
            return Integer.toString(number);
        }
        StringBuilder sb = new StringBuilder();
        while (number > 0) {
            // Decrementing first makes each base-26 digit run 1 to 26 with no zero digit. For 28
            // the loop gives 27, so 'b' and carry 1, then 0 gives 'a', which yields "ab".
            number--;
            sb.insert(0, (char) ('a' + number % 26));
            number /= 26;
        }
        return sb.toString();
    }
}
