package sb.widget;

import javax.swing.JSeparator;

/**
 * Separator line; the orientation is SwingConstants.HORIZONTAL (0) or VERTICAL.
 */
public class Separator extends JSeparator {

	/**
	 * The orientation is passed straight to JSeparator.
	 */
	public Separator(int orientation) {
		super(orientation);
	}
}
