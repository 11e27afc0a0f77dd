/*
 * Shared interface constants: a settings bundle, date formats, font defaults, section and event
 * names, Swing UIManager keys, encodings, file extensions and message patterns. As interface
 * fields they are implicitly public, static and final, and the settings bundle is loaded when the
 * interface is first initialized.
 */
package sb.util;

import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

/**
 * <p>
 * Specifies shared constants.
 *
 */
public interface SelnovikConstants {
	// General Selnovik settings
	public static final ResourceBundle SETTINGS = ResourceBundle.getBundle("selnovik-settings");

	public static final String LAST_START_TIME = "LAST_START_TIME";

	/**
	 * The Z letter appends the numeric zone offset, such as +0200, after the seconds.
	 */
	public static final SimpleDateFormat ISO8601TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final String DEFAULT_FONT_FAMILY = "Lucida Sans";
	public static final String FONT_SANS_SERIF = "SansSerif";
	public static final int DEFAULT_FONT_SIZE = 12;

	/**
	 * Flag values stored as text; SettingsLoader.fill compares the "updates" setting with "Y" the
	 * same way.
	 */
	public static final String Y = "Y";
	public static final String N = "N";

	public static final String FRONT_COVER = "frontCover";
	public static final String APPENDIX = "appendix";
	public static final String TOC = "toc";
	public static final String GLOSSARY = "glossary";
	public static final String BACK_COVER = "backCover";

	public static final String NODECHANGED = "nodechanged";
	public static final String NODEREMOVED = "noderemoved";
	public static final String NODEADDED = "nodeadded";
	public static final String SELECTION = "selection";

	public static final String COMBO = "combo";
	public static final String LINE_STYLE = "LineStyle";

	/**
	 * Keys looked up in the Swing UIManager defaults, not display text.
	 */
	public static final String UIMANAGER_LIST_BACKGROUND = "List.background";
	public static final String UIMANAGER_BUTTON_DARK_SHADOW = "Button.darkShadow";

	/**
	 * UIManager keys for the localized undo and redo labels.
	 */
	public static final String UNDO_TEXT = "AbstractUndoableEdit.undoText";
	public static final String REDO_TEXT = "AbstractUndoableEdit.redoText";

	public static final String CLOSE = "Close";
	public static final String HELP = "Help";

	public static final String ENC_UTF_8 = "UTF-8";
	public static final String ENC_ISO_8859 = "ISO-8859-1";

	/**
	 * Each extension includes its leading dot so it can be appended directly to a base name.
	 */
	public static final String EXT_RDF = ".rdf";
	public static final String EXT_SEF = ".sef";
	public static final String EXT_SBK = ".sbk";
	public static final String EXT_JAR = ".jar";
	public static final String EXT_GIF = ".gif";
	public static final String EXT_JPG = ".jpg";
	public static final String EXT_PNG = ".png";
	public static final String EXT_ICNS = ".icns";
	public static final String EXT_XML = ".xml";
	public static final String EXT_TMP = ".tmp";
	public static final String EXT_CHS = ".chs";
	public static final String EXT_ZIP = ".zip";
	public static final String EMPTY_STRING = "";

	public static final int DEFAULT_MARGIN_WIDTH = 0;

	public static final String DASH = "-";
	public static final String SELNOVIK_FULLSCREEN = "SelnovikFullscreen";
	public static final String EXT_UNPACK = ".unpack";
	public static final String FONT = "font";
	public static final String DATABASE_FILE = "Database.zip";
	/**
	 * MessageFormat-style pattern taking three arguments; the full-name pattern wraps the same
	 * three in HTML bold for Swing labels.
	 */
	public static final String PATTERN_USER_FORMATTING = "{0}({1} {2})";
	public static final String PATTERN_FULL_NAME = "<html><b>{0} {1} ({2})</b></html>";
	public static final String BTN_FONT = "FONT";

	public static final String SELNOVIK_EXPORTS_DIR = "Selnovik Exports";

	/**
	 * The maximum length of a description.
	 */
	public static final int DESCR_MAX_LENGTH = 1024;

}
