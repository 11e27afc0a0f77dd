package sb.widget;

import javax.swing.JList;

/**
 * Typing a letter in the list of languages selects the next entry that begins with it.
 */
public class LanguageSeeker extends CountrySeeker {

	public LanguageSeeker(JList list) {
		super(list);
	}
}
