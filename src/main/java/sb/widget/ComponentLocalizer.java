package sb.widget;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

/**
 * Gives a component and all its children the locale and its text orientation.
 */
public class ComponentLocalizer {

	private ComponentLocalizer() {
	}

	public static void localize(Component component, Locale locale) {
		component.setLocale(locale);
		// applyComponentOrientation also walks a container's children, so the whole tree gets the
		// orientation.
		component.applyComponentOrientation(ComponentOrientation.getOrientation(locale));
	}
}
