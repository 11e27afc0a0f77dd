package sb.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks and completes the web addresses users type.
 */
public class UrlValidator {

    private UrlValidator() {
    }

    /**
     * Adds "http://" to an address typed without a protocol.
     */
    public static String handleURL(String url) {
        String res = url.trim();
        if (res.indexOf("://") < 0 && !res.toLowerCase().startsWith("mailto:")) {
            res = "http://" + res;
        }
        return res;
    }

    /**
     * An empty value is valid (the field is optional); otherwise the address, completed by
     * {@link #handleURL(String)}, must parse and name a host with a dot in it (or localhost).
     */
    public static boolean isValid(String url) {
        if (url == null || url.trim().length() == 0) {
            return true;
        }
        // Inner spaces make the address invalid; outer spaces are trimmed.
        if (url.trim().indexOf(' ') >= 0) {
            return false;
        }
        try {
            URL u = new URL(handleURL(url));
            if ("mailto".equals(u.getProtocol())) {
                // At least one character must come before the '@'.
                return u.getPath().indexOf('@') > 0;
            }
            String host = u.getHost();
            // The dot may be neither first nor last: "a.b" passes, while ".a", "a." and "intranet"
            // fail.
            return host.equals("localhost") || (host.indexOf('.') > 0 && !host.endsWith("."));
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
