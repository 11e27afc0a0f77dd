package sb.biz.font;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.biz.UserManager;
import sb.model.BookFont;
import sb.model.Selnovik;
import sb.model.SelnovikUser;

/**
 * The font families offered to the user and the substitutions for fonts this
 * machine lacks.
 */
public class FontListManager {
    /**
     * Read once at class load, so fonts installed later appear only after a restart. The list is
     * fixed-size.
     */
    private static final List<String> available = Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    /**
     * A single shared, mutable map. getSubstitutions hands it out directly, so callers change it
     * in place.
     */
    private static final Map<String, String> substitutions = new HashMap<String, String>();

    public static boolean isFontAvailable(String family) {
        return available.contains(family);
    }

    /** @return whether the active user turned font substitution on */
    public static boolean isSubstitutionEnabled() {
        SelnovikUser user = UserManager.getActiveUser();
        // Only the exact value "Y" turns substitution on. With no active user it is off.
        return user != null && "Y".equals(user.getParameter("font_substitution"));
    }

    /** @return the book font name to substitute font name map */
    public static Map<String, String> getSubstitutions() {
        return substitutions;
    }

    /**
     * @param selnovik a book whose fonts are listed too, even if missing here;
     *            may be null
     * @return the sorted font family names
     */
    public static List<String> buildFontList(Selnovik selnovik) {
        // A copy, because the fixed-size list of installed fonts cannot take the book's fonts.
        List<String> result = new ArrayList<String>(available);
        if (selnovik != null) {
            for (BookFont font : selnovik.getBookFonts()) {
                // A book font missing on this machine is still offered, and only once.
                if (!result.contains(font.getFontName())) {
                    result.add(font.getFontName());
                }
            }
        }
        // Case-insensitive, so "arial" sorts next to "Arial".
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}
