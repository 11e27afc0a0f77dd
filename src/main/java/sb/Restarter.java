package sb;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import sb.util.Platform;

/**
 * Starts the program again in a new JVM, with the same class path and database folder.
 */
public class Restarter {

    /** The command line that starts the program as it runs now. */
    public static String getCommand() {
        // java.home is the running JVM's folder, so the new program starts on the same Java.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Parts are joined with spaces and not quoted. The exports and opens here must stay the
        // same as in getCommandArray.
        return java
            + " --add-exports java.desktop/sun.awt.shell=ALL-UNNAMED --add-exports java.desktop/sun.awt=ALL-UNNAMED"
            + " --add-opens java.base/java.lang=ALL-UNNAMED"
            + " -Dselnovik.db.path=" + Platform.getDatabasePath().getAbsolutePath()
            + " -cp " + System.getProperty("java.class.path")
            + " " + Selnovik.class.getName();
    }

    /** The same command as {@link #getCommand()}, one argument per element. */
    public static String[] getCommandArray() {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new String[] {
            java,
            "--add-exports", "java.desktop/sun.awt.shell=ALL-UNNAMED",
            "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-Dselnovik.db.path=" + Platform.getDatabasePath().getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"),
            Selnovik.class.getName()
        };
    }

    public static void restart() {
        try {
            // restart uses the array form, so each argument stays whole even when a path holds
            // spaces. exec does not wait, and exit follows even when the start failed.
            Runtime.getRuntime().exec(getCommandArray());
        } catch (IOException e) {
            Logger.getLogger(Restarter.class).error("", e);
        }
        System.exit(0);
    }
}
