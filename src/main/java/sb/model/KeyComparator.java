package sb.model;

import java.util.Comparator;

/**
 * Compares keys by type and then by level.
 */

public class KeyComparator implements Comparator<Key> {

	/**
	 * Compares two keys for ordering.  Returns a negative integer, zero, or a positive integer as 
	 * the first key orders before, equal to, or after the second key, by type and then by level.
	 * @param key1 the first key to use in the comparison.
	 * @param key2 the second key to use in the comparison.
	 * @return negative if key1 is less than key2, zero if equal, positive if key1 is greater than key2.
	 */
	public int compare(Key key1, Key key2) {
		// Either key's type or level being null causes a NullPointerException; no null ordering is
		// defined.
		KeyType type1 = key1.getType();
		KeyType type2 = key2.getType();
		
		//compare keys by type
		int typeCompare = type1.compareTo(type2);
		//return if type1 is less than type2 or type1 is greater than type2
		if (typeCompare != 0) return typeCompare;
		
		//compare keys by level
		Level km1 = key1.getLevel();
		Level km2 = key2.getLevel();
		
		// Levels compare by declaration order in Level. Reordering that enum changes how keys
		// sort.
		return km1.compareTo(km2);
	}
}
