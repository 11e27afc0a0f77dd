package sb.ui.editor.patternview;

import java.util.Comparator;

/**
 * The Class PVComparator.
 *
 */
public class PVComparator implements Comparator<PatternViewEntry> {

	/**
	 * См. {@link Comparator#compare(Object, Object)}.
	 *
	 * @param entry1
	 *            the entry1
	 * @param entry2
	 *            the entry2
	 * @return the int
	 */
	public int compare(final PatternViewEntry entry1, final PatternViewEntry entry2) {
		// sort ascending by page, then y, then x
		if (entry1.getPage().getPageNumber() < entry2.getPage().getPageNumber()) {
			// Entries on an earlier page always come first; y and x only break ties within the
			// same page.
			return -1;
		} else if (entry1.getPage().getPageNumber() > entry2.getPage().getPageNumber()) {
			return 1;
		} else if (entry1.getY() < entry2.getY()) {
			return -1;
		} else if (entry1.getY() > entry2.getY()) {
			return 1;
		} else if (entry1.getX() < entry2.getX()) {
			return -1;
		} else if (entry1.getX() > entry2.getX()) {
			return 1;
		} else {
			// Equal page, y and x compare as equal, and Collections.sort is stable, so such
			// entries keep their map iteration order.
			return 0;
		}
	}
}
