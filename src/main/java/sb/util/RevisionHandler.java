/*
 * Reads the Subversion-Revision attribute from the manifest of the jar that holds this class and
 * caches it in a static field; any failure yields "?".
 */
package sb.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class RevisionHandler {

    protected static String revision;

    public static String getRevision() {
        // The lookup repeats while the cached value is null, which includes a manifest that lacks
        // the attribute.
        if (revision == null) {
            JarFile jarFile = null;
            try {
                URL url = RevisionHandler.class.getProtectionDomain().getCodeSource().getLocation();
                jarFile = new JarFile(new File(url.toURI()));
                Attributes mainAttributes = jarFile.getManifest().getMainAttributes();
                revision = mainAttributes.getValue("Subversion-Revision");
                jarFile.close();
            } catch (Exception e) {
                // A missing code source, a directory instead of a jar, or a jar without a manifest
                // all end here.
                revision = "?";  // not running from a jar with a manifest
            } finally {
                // Closes the jar on every path; a failing close is only logged at debug level.
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e) {
                        Logger.getLogger(RevisionHandler.class).debug("", e);
                    }
                }
            }
        }
        return revision;
    }
}
