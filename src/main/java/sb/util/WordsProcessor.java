/*
 * Static helpers for word boundaries and text checks. isWholeWord tests the characters just
 * outside a match. detectWord trims non-alphanumeric Latin-1 characters off a match's ends and
 * then widens the bounds over adjacent letters and digits in the document, stopping at text items
 * and page numbers. The remaining methods strip tags and validate word or text-item text.
 */
package sb.util;

import javax.swing.text.BadLocationException;

public class WordsProcessor {

    private static final String validTextItemPattern = "[\\p{L}\\p{Digit}]+?[\\p{L}\\p{Punct}\\p{Digit}\\p{Blank}&&[^&]]*[\\p{L}\\p{Digit}]+?";

    /**
     * Whole when each neighbour outside [start, end) is a line edge or not a letter or digit, e.g.
     * "cat" in "a cat." with start 2, end 5: ' ' and '.' give true.
     */
    public static boolean isWholeWord(CharSequence line, int start, int end) {
	if (start == 0) {
	    if (end == line.length())
		return true;

	    return (!Character.isLetterOrDigit(line.charAt(end)));
	} else if (end == line.length()) {
	    return (!Character.isLetterOrDigit(line.charAt(start - 1)));
	} else
	    return ((!Character.isLetterOrDigit(line.charAt(start - 1))) && (!Character
		    .isLetterOrDigit(line.charAt(end))));
    }

    /**
     * Returns {start, end}.
     */
    public static int[] detectWord(SBDocument doc, CharSequence word, int start,
	    int end) {
	int index1 = start;
	int index2 = end;
	char ch;

	// Trailing punctuation below 256 pulls the end back, e.g. "end." with end 10 gives 9;
	// one-character words are left as they are.
	for (int i = word.length() - 1; i >= 0; i--) {
	    ch = word.charAt(i);
	    if (word.length() > 1 && ch < 256 && !Character.isLetterOrDigit(ch))
		index2 = index2 - 1;
	    else
		break;
	}

	// The bound length - 1 leaves the last character untouched.
	for (int i = 0; i < word.length() - 1; i++) {
	    ch = word.charAt(i);
	    if (word.length() > 1 && ch < 256 && !Character.isLetterOrDigit(ch))
		index1 = index1 + 1;
	    else
		break;
	}

	try {
	    // Grows the end forward over Latin-1 letters and digits outside text items and page
	    // numbers, stopping at the document end.
	    if (doc.getLength() - index2 >= 1) {
		ch = doc.getText(index2, 1).charAt(0);
		while ((ch < 256)
			&& Character.isLetterOrDigit(ch)
			&& !doc.isInsideTextItem(index2)
			&& !doc.isInsidePageNumber(index2)) {
		    ++index2;
		    if (index2 + 1 > doc.getLength())
			break;

		    ch = doc.getText(index2, 1).charAt(0);
		}
	    }

	    // Mirrors the forward scan backwards, stopping at offset 0.
	    if (index1 > 0) {
		ch = doc.getText(index1 - 1, 1).charAt(0);
		while ((ch < 256)
			&& Character.isLetterOrDigit(ch)
			&& !doc.isInsideTextItem(index1 - 1)
			&& !doc.isInsidePageNumber(index1 - 1)) {
		    --index1;
		    if (index1 <= 0)
			break;

		    ch = doc.getText(index1 - 1, 1).charAt(0);
		}
	    }
	} catch (BadLocationException e) {
	}

	return new int[] { index1, index2 };
    }

    /**
     * Removes anything between angle brackets, then comment blocks, and trims the result.
     */
    public static String stripMarkup(String strHTML) {
	String temp = strHTML.replaceAll("\\<.+?\\>", "");
	temp = temp.replaceAll("\\<!--(.|\\s)*?--\\>", "");
	return temp.trim();
    }

    /**
     * The loop stops before the last character, so "ab!" passes while "a!b" fails.
     */
    public static boolean isValidWord(CharSequence word) {
	for (int i = 0; i < word.length() - 1; i++) {
	    char ch = word.charAt(i);
	    if (!Character.isLetterOrDigit(ch) && !Character.isWhitespace(ch))
		return false;
	}

	return true;
    }

    /**
     * The pattern needs a letter or digit at both ends, with letters, digits, punctuation other
     * than '&' and blanks between. Otherwise the loop rejects any character up to 256 that is not
     * a letter, digit or non-control whitespace, e.g. '&' in "a&b".
     */
    public static boolean isValidTextItemText(String word) {
	if (word.matches(validTextItemPattern))
	    return true;

	for (int i = 0; i < word.length() - 1; i++) {
	    char ch = word.charAt(i);
	    if (ch <= 256 && !Character.isLetterOrDigit(ch)
		    && !(Character.isWhitespace(ch) && !Character
			    .isISOControl(ch)))
		return false;
	}

	return true;
    }
}
