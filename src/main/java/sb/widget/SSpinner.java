/*
 * A spinner that takes the given locale and its text orientation when built.
 */
package sb.widget;

import java.util.Locale;

import javax.swing.JSpinner;

public class SSpinner extends JSpinner {

	public SSpinner(Locale locale) {
		ComponentLocalizer.localize(this, locale);
	}
}
