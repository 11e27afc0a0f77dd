/*
 * A table named after its id and given the locale and orientation.
 */
package sb.widget;

import java.util.Locale;

import javax.swing.JTable;

public class STable extends JTable {

	public STable(Locale locale, String id) {
		setName(id);
		ComponentLocalizer.localize(this, locale);
	}
}
