package sb.util.updates;

import java.awt.Component;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.ui.editor.updates.ConfirmDownloadPanel;
import sb.util.Platform;
import sb.util.SettingsLoader;
import sb.util.Unzip;
import sb.util.bundle.LocaleBundle;

/**
 * What the update thread and its listeners share: the download folder, the user's permission,
 * applying a downloaded update and the record of the installed version.
 */
public class SoftwareUpdateManager {

    public static final Logger LOGGER = Logger.getLogger(SoftwareUpdateManager.class);

    /** Where updates are downloaded to, before they are applied. */
    public static final File DIR_UPDATES = new File(Platform.getApplicationDataDir(), "updates");

    /** True while the updates panel runs as a program of its own, outside the editor. */
    public static boolean standalone;

    protected static final String HISTORY_KEY = "update_ver_";
    /**
     * This takes the first "build N" in a version string, e.g. "1.6 (build 1600)" gives 1600.
     */
    protected static final Pattern BUILD = Pattern.compile("build (\\d+)");

    static UpdateSoftwareThread updateNowThread;

    /** The thread started from Options > Updates > Update now, if any. */
    public static UpdateSoftwareThread getUpdateNowThread() {
        return updateNowThread;
    }

    /** The build installed: the newest applied update's, else this program's own. */
    public static int getCurrentBuild() {
        int build = parseBuild(Selnovik.VERSION_AND_BUILD);
        // The maximum is taken, so an older history entry never lowers the result.
        for (Object version : SettingsLoader.loader.getHistory()) {
            build = Math.max(build, parseBuild((String) version));
        }
        return build;
    }

    protected static int parseBuild(String version) {
        // A null or non-matching version counts as 0, so it never beats a real build. A number
        // past the int range throws NumberFormatException.
        if (version == null) return 0;
        Matcher m = BUILD.matcher(version);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The modules as the confirmation panel lists them: "name:size|name:size". */
    static String describe(Map<String, String> modules) {
        StringBuilder buff = new StringBuilder();
        for (Map.Entry<String, String> module : modules.entrySet()) {
            if (buff.length() > 0) buff.append('|');
            String value = module.getValue();
            // Each value is "file:size", and only the size after the last colon is kept, e.g.
            // lib=lib-1600.zip:123456 gives "lib:123456".
            buff.append(module.getKey()).append(':').append(value.substring(value.lastIndexOf(':') + 1));
        }
        return buff.toString();
    }

    /**
     * Asks the user whether to download the update the event offers, and which parts. A refusal
     * cancels the thread; an acceptance narrows its filter to the chosen parts.
     *
     * @return the size of the chosen parts, in bytes
     */
    public static long requestUserPermission(UpdateEvent evt, Component parent) {
        UpdateSoftwareThread thread = (UpdateSoftwareThread) evt.getSource();
        String modules = (String) evt.getValue();
        long total = 0;
        // This parses the describe() format, e.g. "lib:123456|doc:2048" totals 125504.
        for (String part : modules.split("\\|")) {
            total += Long.parseLong(part.substring(part.indexOf(':') + 1));
        }
        ConfirmDownloadPanel panel = new ConfirmDownloadPanel(parent, thread.getVersion(), formatValue(total), modules);
        String title = LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Updates");
        int result = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // The don't-check choice is saved whether the user confirms or cancels.
        if (panel.isDontCheckAtStart()) {
            SettingsLoader.loader.set("updates", "N");
        }
        if (result != JOptionPane.OK_OPTION) {
            // This only clears the thread's flag. The thread checks it after its CONFIRM listeners
            // return.
            thread.cancelUpdate();
            return 0;
        }
        thread.setFilter(panel.getFilter());
        return panel.calculateDownloadSize();
    }

    /**
     * @return whether the download folder and the program's folder can be written; if not, the
     *         user is told so.
     */
    public static boolean checkWritePermissions(UpdateEvent evt, Component parent) {
        // The folder is created first because canWrite is false for a folder that does not exist.
        DIR_UPDATES.mkdirs();
        File home = getInstallationDir();
        if (DIR_UPDATES.canWrite() && home.canWrite()) {
            return true;
        }
        JOptionPane.showMessageDialog(parent,
                LocaleBundle.getText("sb.util.updates.SoftwareUpdateManager.NoWritePermission") + "\n" + home,
                LocaleBundle.getText("sb.util.updates.SoftwareUpdateManager.CompleteUpdateTitle"),
                JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /** The folder the program runs from, which an update replaces files in. */
    public static File getInstallationDir() {
        // This is the working directory, so starting the program from another folder changes it.
        return new File(System.getProperty("user.dir"));
    }

    /** Deletes what was downloaded and not applied. */
    public static void wipeDownloaded() {
        File[] files = DIR_UPDATES.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only zips are removed; other files in the folder stay.
            if (file.getName().endsWith(".zip")) {
                file.delete();
            }
        }
    }

    /** Applies the downloaded modules: each zip is extracted over the program's folder. */
    public static void completeUpdate() {
        File[] files = DIR_UPDATES.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().endsWith(".zip")) {
                LOGGER.info("Applying update " + file);
                Unzip.unzip(file, getInstallationDir());
                // Each zip is deleted once extracted, so a later call does not apply it again.
                // listFiles gives no set order.
                file.delete();
            }
        }
    }

    /** Records the version of the update just applied in the update history. */
    public static void updateVersion(String version) {
        // Keys are numbered after the highest index, e.g. with a highest index of 3 the key is
        // "update_ver_4".
        SettingsLoader.loader.addVersion(HISTORY_KEY + (SettingsLoader.loader.getHighestVersionIndex() + 1), version);
    }

    /** A size in bytes for the user: "512 B", "12.5 KB", "3.2 MB". */
    public static String formatValue(long bytes) {
        // Units are 1024-based with at most one decimal, e.g. 1023 gives "1023 B", 1536 gives "1.5
        // KB" and 2048 gives "2 KB".
        DecimalFormat format = new DecimalFormat("0.#");
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return format.format(bytes / 1024.0) + " KB";
        return format.format(bytes / (1024.0 * 1024.0)) + " MB";
    }
}
