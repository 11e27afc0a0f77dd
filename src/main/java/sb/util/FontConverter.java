package sb.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Screen resolution and the font sizes handed to Swing. Text boxes lay their text out at 72
 * units an inch and scale it by zoom * DPI / 72 when painting, so the size handed to Swing is
 * the point size the user sees.
 */
public class FontConverter {

    /** Screen resolution in dots per inch (96 when there is no screen). */
    public static final int DPI = GraphicsEnvironment.isHeadless()
            ? 96 : Toolkit.getDefaultToolkit().getScreenResolution();

    private FontConverter() {
    }

    /** The size to put in text attributes for a size in points. */
    public static int getJavaSizeForRealSize(int realSize) {
        // Identity: with the layout at 72 units an inch, one attribute unit already equals one
        // point, so nothing is converted.
        return realSize;
    }

    /** The size in points shown to the user for a size in text attributes. */
    public static int getRealSizeForJavaSize(int javaSize) {
        // Inverse of getJavaSizeForRealSize, and also the identity.
        return javaSize;
    }
}
