package sb.widget;

import java.util.Locale;

import javax.swing.JTextArea;

import sb.util.bundle.LocaleBundle;

/**
 * Text area named after its resource id, with the id's text as initial text.
 */
public class STextArea extends JTextArea {

	public STextArea(Locale locale) {
		ComponentLocalizer.localize(this, locale);
	}

	public STextArea(Locale locale, String id) {
		this(locale);
		// A null id leaves the area unnamed and empty.
		if (id != null) {
			setName(id);
			setText(LocaleBundle.getText(id));
		}
	}
}
