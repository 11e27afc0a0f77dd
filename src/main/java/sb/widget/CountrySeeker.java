package sb.widget;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Typing in the list of countries selects the first entry that begins with the letters typed
 * (keys less than a second apart add to the prefix). The selection stays while it still matches.
 */
public class CountrySeeker extends KeyAdapter {

	private static final long PREFIX_DELAY = 1000;

	private final JList list;
	private String prefix = "";
	private long lastTyped;

	public CountrySeeker(JList list) {
		this.list = list;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Other keys, such as punctuation or control characters, leave the prefix and the
		// selection alone.
		if (!Character.isLetterOrDigit(c) && c != ' ') {
			return;
		}
		// A key within 1000 ms of the previous one extends the prefix; a later key starts a new
		// one, e.g. "f" then "r" quickly gives "fr".
		prefix = (e.getWhen() - lastTyped < PREFIX_DELAY ? prefix : "") + Character.toLowerCase(c);
		lastTyped = e.getWhen();
		int selected = list.getSelectedIndex();
		// Keeping a still-matching selection stops further letters from jumping back to an earlier
		// match.
		if (selected >= 0 && startsWithPrefix(list.getSelectedValue())) {
			list.ensureIndexIsVisible(selected);
			return;
		}
		ListModel model = list.getModel();
		// No match leaves the selection as it was.
		for (int i = 0; i < model.getSize(); i++) {
			if (startsWithPrefix(model.getElementAt(i))) {
				list.setSelectedIndex(i);
				list.ensureIndexIsVisible(i);
				return;
			}
		}
	}

	private boolean startsWithPrefix(Object entry) {
		return String.valueOf(entry).toLowerCase().startsWith(prefix);
	}
}
