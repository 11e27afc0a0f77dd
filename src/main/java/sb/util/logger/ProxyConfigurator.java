/*
 * Keeps the proxy mode, host and port in an XML properties file in the application data folder and
 * turns them into JVM system properties. save writes all three keys, load reads them back, and
 * configure applies whatever load returns, so a new choice takes effect only when save runs before
 * configure.
 */
package sb.util.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import sb.util.Platform;

/**
 * The proxy the program's connections go through, as the user set it in
 * {@link ProxyConfigDialog}: none, the system's, or a given host and port. Kept in
 * proxy.settings in the application data folder.
 */
public class ProxyConfigurator {

    public static final String MODE_NONE = "none";
    public static final String MODE_SYSTEM = "system";
    public static final String MODE_MANUAL = "manual";

    static final String KEY_MODE = "proxy_mode";
    static final String KEY_HOST = "proxy_host";
    static final String KEY_PORT = "proxy_port";

    private static final String[] PROTOCOLS = {"http", "https"};

    private ProxyConfigurator() {
    }

    static File getFile() {
        return new File(Platform.getApplicationDataDir(), "proxy.settings");
    }

    /**
     * A missing file or a read error gives empty Properties. The error is only logged, so callers
     * fall back to their own defaults.
     */
    static Properties load() {
        Properties p = new Properties();
        File file = getFile();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    p.loadFromXML(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Logger.getLogger(ProxyConfigurator.class).warn("", e);
            }
        }
        return p;
    }

    static void save(String mode, String host, String port) throws IOException {
        Properties p = new Properties();
        p.setProperty(KEY_MODE, mode);
        p.setProperty(KEY_HOST, host);
        p.setProperty(KEY_PORT, port);
        OutputStream out = new FileOutputStream(getFile());
        try {
            p.storeToXML(out, "");
        } finally {
            out.close();
        }
    }

    /**
     * Sets the JVM's proxy properties from the stored settings.
     */
    public static void configure() {
        Properties p = load();
        String mode = p.getProperty(KEY_MODE, MODE_SYSTEM);
        // useSystemProxies is "true" only in system mode; in none and manual mode it is set to
        // "false", not cleared.
        System.setProperty("java.net.useSystemProxies", String.valueOf(MODE_SYSTEM.equals(mode)));
        for (String protocol : PROTOCOLS) {
            // Manual mode with an empty host counts as no proxy, and both properties are cleared.
            // A stored port is used as it is, with 80 only when the key is missing. The same host
            // and port are set for both http and https.
            if (MODE_MANUAL.equals(mode) && p.getProperty(KEY_HOST, "").length() > 0) {
                System.setProperty(protocol + ".proxyHost", p.getProperty(KEY_HOST));
                System.setProperty(protocol + ".proxyPort", p.getProperty(KEY_PORT, "80"));
            } else {
                System.clearProperty(protocol + ".proxyHost");
                System.clearProperty(protocol + ".proxyPort");
            }
        }
    }
}
