package sb.util.bundle;

import java.util.Locale;

/**
 * A language the user interface is offered in, shown under its own name.
 */
public class Localization {

	private final Locale locale;
	private final String name;

	public Localization(Locale locale, String name) {
		this.locale = locale;
		this.name = name;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash go by locale alone, so entries with the same locale and different
		// names are equal.
		return obj instanceof Localization && ((Localization) obj).locale.equals(locale);
	}

	@Override
	public int hashCode() {
		return locale.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
