package sb.util.bundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

import sb.util.LocaleManager;
import sb.util.Platform;

/**
 * Texts, hot keys, accelerators and icons of the user interface, for the current locale of
 * LocaleManager. Texts live in the bundle sb.util.bundle.strings; the hot key of an id is the
 * first character of "id.hotkey", its accelerator the KeyStroke text of "id.accelerator"
 * ("menu" stands for the platform's menu modifier). Icons are files named after their key
 * under sb/ui/images/.
 */
public class LocaleBundle {

	public static final String BUNDLE = "sb.util.bundle.strings";

	private static final String HOTKEY = ".hotkey";
	private static final String ACCELERATOR = ".accelerator";
	/** Key suffix of the big variant of a themed icon. */
	private static final String BIG = ".big";

	private static final ImageBundle images = new ImageBundle();

	private LocaleBundle() {
	}

	/**
	 * A null key and a key missing from the bundle both give null, and callers fall back on that.
	 */
	private static String lookup(String key) {
		if (key == null) {
			return null;
		}
		try {
			// Looked up on every call, so a locale change applies at once. ResourceBundle caches
			// the loaded bundles.
			return ResourceBundle.getBundle(BUNDLE, LocaleManager.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Text for messages, titles and formats; a key the bundle lacks is logged and returned
	 * itself, so the result is never null.
	 */
	public static String loadText(String key) {
		String text = lookup(key);
		if (text == null) {
			Logger.getLogger(LocaleBundle.class).warn("No text for " + key);
			// Returning the key keeps the interface readable when a text is missing.
			return key;
		}
		return text;
	}

	/**
	 * Text of a widget. An id the bundle lacks is returned itself without a warning, as some
	 * callers pass a text that is already localized.
	 */
	public static String getText(String id) {
		String text = lookup(id);
		return text == null ? id : text;
	}

	/**
	 * @return the hot key of the id, or null if it has none.
	 */
	public static Character getHotKey(String id) {
		String key = lookup(id == null ? null : id + HOTKEY);
		// Only the first character counts, and an empty value means no hot key.
		return key == null || key.length() == 0 ? null : Character.valueOf(key.charAt(0));
	}

	public static void setHotKeySafe(AbstractButton button, String id) {
		Character key = getHotKey(id);
		if (key != null) {
			button.setMnemonic(key.charValue());
		}
	}

	public static void setHotKeySafe(JLabel label, String id) {
		Character key = getHotKey(id);
		if (key != null) {
			label.setDisplayedMnemonic(key.charValue());
		}
	}

	/**
	 * @return the accelerator of the id, or null if it has none.
	 */
	public static KeyStroke getAccelerator(String id) {
		return loadAccelerator(id);
	}

	public static KeyStroke loadAccelerator(String key) {
		String stroke = lookup(key == null ? null : key + ACCELERATOR);
		if (stroke == null) {
			return null;
		}
		// "menu shift S" becomes "meta shift S" on a Mac and "ctrl shift S" elsewhere. Every
		// "menu" in the text is replaced, and getKeyStroke gives null for text it cannot parse.
		return KeyStroke.getKeyStroke(stroke.replace("menu", Platform.isMac() ? "meta" : "ctrl"));
	}

	/**
	 * @return the icon named by the key; for a key without image an empty icon (width -1), which
	 *         callers such as MotifDecoration test for.
	 */
	public static ImageIcon loadImageIcon(String key) {
		ImageIcon icon = getImageIcon(key);
		if (icon == null) {
			Logger.getLogger(LocaleBundle.class).warn("No image for " + key);
			return new ImageIcon();
		}
		return icon;
	}

	public static ImageIcon loadImageIcon(String key, boolean big) {
		// The big variant is a key of its own: "x" becomes "x.big".
		return loadImageIcon(big ? key + BIG : key);
	}

	/**
	 * @return the icon named by the id, or null if there is no such image.
	 */
	public static ImageIcon getImageIcon(String id) {
		return id == null ? null : images.getImage(id);
	}

	public static ImageIcon getImageIcon(String id, boolean big) {
		return getImageIcon(big ? id + BIG : id);
	}
}
