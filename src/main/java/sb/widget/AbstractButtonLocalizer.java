package sb.widget;

import java.util.Locale;

import javax.swing.AbstractButton;

import sb.util.bundle.LocaleBundle;

/**
 * Localizes buttons and menu items from their resource id; a null id only applies the locale.
 */
public class AbstractButtonLocalizer {

	private static final String TOOLTIP = ".tooltip";

	private AbstractButtonLocalizer() {
	}

	/**
	 * Name, text and hot key as localizeText, plus the tooltip "id.tooltip" when the bundle has one.
	 */
	public static void localize(AbstractButton button, Locale locale, String id) {
		localizeText(button, locale, id);
		if (id != null) {
			// The tooltip key is the id with ".tooltip" appended, e.g. "save" gives
			// "save.tooltip".
			String key = id + TOOLTIP;
			String tip = LocaleBundle.getText(key);
			// A text equal to the key itself, or an empty text, counts as no tooltip, and null
			// removes any earlier one.
			button.setToolTipText(tip.equals(key) || tip.length() == 0 ? null : tip);
		}
	}

	/**
	 * The locale and orientation are always applied; name, text and hot key only when id is not
	 * null.
	 */
	public static void localizeText(AbstractButton button, Locale locale, String id) {
		ComponentLocalizer.localize(button, locale);
		if (id != null) {
			button.setName(id);
			button.setText(LocaleBundle.getText(id));
			LocaleBundle.setHotKeySafe(button, id);
		}
	}
}
