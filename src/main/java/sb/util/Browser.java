/*
 * Opens an address in the system browser. It tries the desktop browse action first and falls back
 * to the platform's own open command on Mac, Windows or other systems.
 */
package sb.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens addresses in the system's web browser.
 */
public class Browser {

    private Browser() {
    }

    public static void openURL(String url) {
        try {
            // The address is trimmed first, since surrounding spaces make the URI invalid.
            URI uri = new URI(url.trim());
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else if (Platform.isMac()) {
                new ProcessBuilder("open", uri.toString()).start();
            } else if (Platform.isWin()) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", uri.toString()).start();
            }
        } catch (Exception e) {
            // A malformed address lands here too and is reported to the user, not thrown.
            ExceptionHandler.handle("Unable to open " + url, e);
        }
    }
}
