/*
 * Opens an HTML help topic in a browser, trying the current locale's page first, then the English
 * page, then a class-path copy when neither file is in the working directory.
 */
package sb.util;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.apache.log4j.Logger;

public class HelpBrowser {

    public static void openToTopic(String topicName) {
        File ff = new File(getPath(LocaleManager.getLocale().getLanguage(), topicName));
        if (!ff.exists()) {
            ff = new File(getPath(Locale.ENGLISH.getLanguage(), topicName));
        }
        Logger.getLogger(HelpBrowser.class).debug("Help "+ ff.getAbsolutePath());
        // Not in the working directory: the copy the build puts on the class path
        URL url = ff.exists() ? null : HelpBrowser.class.getResource("/" + ff.getPath().replace(File.separatorChar, '/'));
        // If the class-path lookup also finds nothing, the file URI is still opened.
        Browser.openURL(url != null ? url.toString() : ff.toURI().toASCIIString());
    }

    /**
     * Builds help/<lang>/<topic>.htm with the platform separator: topic "intro" in English gives
     * help/en/intro.htm, and a topic already ending in .htm is kept as is.
     */
    private static String getPath(String lang, String topicName) {
        String path = "help" + File.separator + lang + File.separator + topicName;
        if (!path.endsWith(".htm")) {
            path = path.concat(".htm");
        }
        return path;
    }

    public static void openToMain() {
        openToTopic("Selnovik_Help");
    }

}
