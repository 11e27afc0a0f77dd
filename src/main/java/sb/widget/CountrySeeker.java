package sb.widget;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Typing a letter in the list of countries selects the next entry that begins with it.
 */
public class CountrySeeker extends KeyAdapter {

	private final JList list;

	public CountrySeeker(JList list) {
		this.list = list;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = Character.toLowerCase(e.getKeyChar());
		if (!Character.isLetterOrDigit(c)) {
			return;
		}
		ListModel model = list.getModel();
		int size = model.getSize();
		int start = list.getSelectedIndex() + 1;
		for (int n = 0; n < size; n++) {
			int i = (start + n) % size;
			String text = String.valueOf(model.getElementAt(i));
			if (text.length() > 0 && Character.toLowerCase(text.charAt(0)) == c) {
				list.setSelectedIndex(i);
				list.ensureIndexIsVisible(i);
				return;
			}
		}
	}
}
