/*
 * Turns the field's text, such as "1, 3-5", into a per-sheet boolean selection for a fixed sheet
 * count. getSelectedSheets allocates a fresh result array and runs parse. parse strips spaces,
 * rejects any character other than digits, commas and hyphens, then consumes the text one number
 * or range at a time. processNumber and processNumbersPair mark entries in the shared result
 * array, so they must only run after getSelectedSheets has allocated it.
 */
package sb.ui.print;

import java.text.ParseException;

import javax.swing.JTextField;

public class SheetSelectionField extends JTextField {
    public static final char separator = ',';
    private int sheetNumber;
    /**
     * Shared by parse and its helpers, and replaced on each getSelectedSheets call.
     */
    boolean[] result;


    public SheetSelectionField(int sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    /**
     * Returns null rather than a partial selection when the text fails to parse. Example with 6
     * sheets: "1, 3-5" marks indices 0, 2, 3 and 4.
     */
    public boolean[] getSelectedSheets() {
        result = new boolean[sheetNumber];
        try {
            parse();
            return result;
        } catch (ParseException ex) {
            return null;
        }
    }

    protected void parse() throws ParseException {
        String text = getText();
        StringBuffer textBuffer = new StringBuffer(text);

        int i = 0;
        while (i < textBuffer.length()) {
            if (textBuffer.charAt(i) == ' ') {
                textBuffer.deleteCharAt(i);
            } else {
                i++;
            }
        }
        for (int i1 = 0; i1 < textBuffer.length(); i1++) {
            if (!isValid(textBuffer.charAt(i1))) {
                throw new ParseException("Incorrect char in position " + i1, i1);
            }
        }
        // Any failure below is rethrown as a ParseException at offset 0. This covers a
        // NumberFormatException from a dangling hyphen such as "2-" or from a number too large for
        // int.
        try {
            String number = readNumber(textBuffer);
            // readNumber returns an empty string once no digits lead the buffer, which ends the
            // loop.
            while (number.length() > 0) {
                if (textBuffer.length() == 0) {
                    processNumber(number);
                    return;
                }
                if (textBuffer.charAt(0) == separator) {
                    processNumber(number);
                    textBuffer.deleteCharAt(0);
                } else if (textBuffer.charAt(0) == '-') {
                    textBuffer.deleteCharAt(0);
                    String secondNumber = readNumber(textBuffer);
                    processNumbersPair(number, secondNumber);
                    // Consumes the comma after a range so the next readNumber starts on a digit.
                    if (textBuffer.length() > 0 && textBuffer.charAt(0) == separator) {
                        textBuffer.deleteCharAt(0);
                    }
                }
                number = readNumber(textBuffer);
            }
        } catch (Exception ex) {
            throw new ParseException(ex.getMessage(), 0);
        }
    }

    /**
     * Removes the leading digits from the buffer as it reads them, so the caller's buffer advances
     * past the number.
     */
    protected static String readNumber(StringBuffer buffer) {
        String number = "";
        while (buffer.length() > 0 && isDigit(buffer.charAt(0))) {
            number += buffer.charAt(0);
            buffer.deleteCharAt(0);
        }
        return number;
    }

    protected void processNumber(String number) {
        int pn = Integer.parseInt(number);
        // Sheet numbers are 1-based, and numbers outside 1..sheetNumber are ignored without error.
        --pn;
        if (pn >= 0 && pn < result.length) {
            result[pn] = true;
        }
    }

    protected void processNumbersPair(String startNumber, String endNumber) {
        int startPn = Integer.parseInt(startNumber) - 1;
        int endPn = Integer.parseInt(endNumber) - 1;
        // An inverted range such as "5-3" marks nothing, because the loop starts past its end.
        for (int i = startPn; i <= endPn; i++) {
            if (i >= 0 && i < result.length) {
                result[i] = true;
            }
        }
    }

    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    public static boolean isValid(char c) {
        return (c == '-' || c == separator || Character.isDigit(c));
    }
}
