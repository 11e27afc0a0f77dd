package sb.widget;

import java.util.Locale;

import javax.swing.JToolTip;

/**
 * Tool tip for HTML tips (a tip starting with &lt;html&gt; is rendered as HTML).
 */
public class HyperTextToolTip extends JToolTip {

	/**
	 * Takes the locale and its text orientation at construction.
	 */
	public HyperTextToolTip(Locale locale) {
		ComponentLocalizer.localize(this, locale);
	}
}
