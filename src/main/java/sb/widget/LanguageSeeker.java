package sb.widget;

import javax.swing.JList;

/**
 * Typing in the list of languages selects the first entry that begins with the letters typed.
 */
public class LanguageSeeker extends CountrySeeker {

	/**
	 * Uses the prefix search of CountrySeeker unchanged.
	 */
	public LanguageSeeker(JList list) {
		super(list);
	}
}
