package sb.ui.editor.patternview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.model.Idea;
import sb.model.Thingy;

/**
 * The Class PageArranger.
 *
 */
class PageArranger {

	/** The Constant comparator. */
	public static final PVComparator comparator = new PVComparator();

	/** The sorted entries. */
	private List<PatternViewEntry> sortedEntries;

	/**
	 * Arrange.
	 *
	 * @param pageOne
	 *            the page one
	 * @param pageTwo
	 *            the page two
	 */
	public void arrange(final PatternViewPage pageOne, final PatternViewPage pageTwo) {
		if ((pageOne == null) && (pageTwo == null)) {
			// At least one page is needed, because every entry must supply a parent id and a
			// position from one side.
			throw new IllegalArgumentException("Both pages null");
		}

		final Map<String, PatternViewEntry> entryMap = createEntryMap(pageOne, pageTwo);

		sortedEntries = new ArrayList<PatternViewEntry>(entryMap.values());
		// Sorting happens before adjustPositions, because the old page positions are overwritten
		// there.
		Collections.sort(sortedEntries, comparator);
		adjustPositions(sortedEntries);
	}

	/**
	 * Gets the entries.
	 *
	 * @return the entries
	 */
	public List<PatternViewEntry> getEntries() {
		return sortedEntries;
	}

	/**
	 * Creates the entry map.
	 *
	 * @param pageOne
	 *            the page one
	 * @param pageTwo
	 *            the page two
	 * @return the map
	 */
	private static Map<String, PatternViewEntry> createEntryMap(final PatternViewPage pageOne, final PatternViewPage pageTwo) {
		final Map<String, PatternViewEntry> result = new HashMap<String, PatternViewEntry>();
		final Idea one = (pageOne == null) ? null : pageOne.getIdeaProxy();
		final Idea two = (pageTwo == null) ? null : pageTwo.getIdeaProxy();

		if ((one != null) || (two != null)) {
			final PatternViewEntry ideaEntry = new PatternViewEntry(one, two);
			// The idea pair is keyed by its prime page item code. Thingies with the same code land
			// in this same row.
			result.put(ideaEntry.getParentId(), ideaEntry);
		}

		if (pageOne != null) {
			addToMap(result, pageOne.getThingyProxies(), true);
		}

		if (pageTwo != null) {
			addToMap(result, pageTwo.getThingyProxies(), false);
		}

		return result;
	}

	/**
	 * Adds the to map.
	 *
	 * @param map
	 *            the map
	 * @param thingies
	 *            the thingies
	 * @param left
	 *            the left
	 */
	private static void addToMap(final Map<String, PatternViewEntry> map, final Collection<Thingy> thingies, final boolean left) {
		for (final Thingy thingy : thingies) {
			// Thingies from both pages that share a prime page item code are merged into one row.
			// A later duplicate on the same side replaces the earlier one.
			PatternViewEntry entry = map.get(thingy.getPrimePageItemCode());
			if (entry == null) {
				entry = new PatternViewEntry(null, null);
				map.put(thingy.getPrimePageItemCode(), entry);
			}
			if (left) {
				entry.setPageItemOne(thingy);
			} else {
				entry.setPageItemTwo(thingy);
			}
		}
	}

	/**
	 * Adjust positions.
	 *
	 * @param _sortedEntries
	 *            the sorted entries
	 */
	private static void adjustPositions(final List<PatternViewEntry> _sortedEntries) {
		// Rows stack from 0.5 with a 1.0 gap. For example, heights 2 and 3 put rows at 0.5 and
		// 3.5, and the next at 7.5.
		float yPosition = 0.5f;

		for (final PatternViewEntry entry : _sortedEntries) {
			entry.setX(0.5f);
			entry.setY(yPosition);
			// Equalises both sides before getHeight is read, so the step uses the taller of the
			// pair.
			entry.adjustSize();
			yPosition += (entry.getHeight() + 1.0f);
		}
	}
}
