package sb.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sb.util.bundle.Localization;

/**
 * Holds the locale of the user interface. English is the one localization shipped; any other
 * locale reads its texts from the English bundle.
 */
public class LocaleManager {

	/**
	 * A single-entry immutable list; callers cannot add to it.
	 */
	private static final List<Localization> LOCALIZATIONS =
		Collections.singletonList(new Localization(Locale.US, "English"));

	private static Locale locale = Locale.US;

	private LocaleManager() {
	}

	public static Locale getLocale() {
		return locale;
	}

	/**
	 * Not checked against isLocaleSupported; any locale is kept.
	 */
	public static void setLocale(Locale newLocale) {
		locale = newLocale;
	}

	public static List<Localization> getAvailableLocalizations() {
		return LOCALIZATIONS;
	}

	public static boolean isLocaleSupported(Locale candidate) {
		for (Localization localization : LOCALIZATIONS) {
			if (localization.getLocale().equals(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the localization of the current locale, or the first one if it is not offered.
	 */
	public static Localization getActiveLocalization() {
		for (Localization localization : LOCALIZATIONS) {
			if (localization.getLocale().equals(locale)) {
				return localization;
			}
		}
		// Any locale other than Locale.US gets this entry, including plain English without a
		// country.
		return LOCALIZATIONS.get(0);
	}
}
