package sb.util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Provides access to platform specific stuff.
 */
public class Platform
{
    // Searches for the Mac OS X Java extensions, if it's present it's Mac OS X

    /**
     *  evaluates the platform for file paths to initialize preference data.
     */
    private static int platform;

    private static void evaluatePlatform() {
        // The mrj.version property identifies Mac OS X; otherwise an os.name starting with "Win"
        // means Windows, and everything else is treated as Unix.
        if (System.getProperty("mrj.version") != null) platform = MAC;
        else if (System.getProperty("os.name").substring(0, 3).equalsIgnoreCase("Win")) platform = WIN;
        else platform = NIX;
    }


    public static boolean isMac() {
        // platform starts at 0, outside MAC..NIX, which forces the first call to detect it; later
        // calls reuse the cached value.
        if (platform < MAC || platform > NIX) evaluatePlatform();
        return platform == MAC;
    }

    public static boolean isWin() {
        if (platform < MAC || platform > NIX) evaluatePlatform();
        return platform == WIN;
    }

    /**
     *
     * @return application data directory
     */
    public static File getApplicationDataDir()
    {
        if (isWin()) {
            // Each platform has its own per-user data directory; the database lives in a numbered
            // subdirectory below it.
            return new File(System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "Selnovik");
        } else if (isMac()) {
            return new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Selnovik");
        } else {
            return new File(System.getProperty("user.home") + File.separator + ".selnovik");
        }
    }

    public static File getInstalledDBDir(int schemaVersion) {
        return new File(getApplicationDataDir() + File.separator + schemaVersion);
    }

    public static File getInstalledDBPath() {
        return getInstalledDBPath(15);
    }

    /**
     * Provides the directory path of selnovik database
     * @param version Selnovik data base version
     * @return installedDBPath
     */
    public static File getInstalledDBPath(int version) {
        File dbDir = getInstalledDBDir(version);
        // Schemas from version 11 upward keep the database in a "data" subdirectory of the version
        // directory.
        if(version >= 11) {
            return new File(dbDir + File.separator + "data");
        } else {
            return dbDir;
        }
    }

    // Platform encoding
    /**
     * MAC operating system flag
     */
    public static final int MAC = 1;
    /**
     * Windows operating system flag
     */
    public static final int WIN = 2;
    /**
     * Unix like operating systems flag
     */
    public static final int NIX = 3;

    /**
     * Returns boolean with UNIX system info
     * @return true if Unix like O.S else false
     */
    public static boolean isUnix()
    {
        if(platform < MAC || platform > NIX) evaluatePlatform();
        return (platform==NIX);
    }

    /**
     * Loads the application with MAC initializer, Ocean Theme color look and feel for GTK.
     * Or loads the application with System Look and feel based on the Operating system set.
     */
    public static void loadPlatformHooks(){

        try {
            if(isMac()) {
                MacInitializer.init();
            } else if(isUnix()) {
                String version = System.getProperty("java.version");
                // Theme selection depends on the first three characters of java.version: 1.4 uses
                // GTK, 1.5 uses Metal with Ocean, and others use the system look and feel.
                if(version.startsWith("1.4"))
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
                else
                if(version.startsWith("1.5")) {
                    //TODO Make a way to detect the Look and feel and pre-install the theme
                    Class oceanThemeClass = Class.forName("javax.swing.plaf.metal.OceanTheme");
                    // Loaded by reflection so the code still runs where OceanTheme is absent; that
                    // failure becomes a RuntimeException below.
                    MetalTheme ocean = (MetalTheme)oceanThemeClass.newInstance();
                    MetalLookAndFeel.setCurrentTheme(ocean);
                    UIManager.setLookAndFeel(new MetalLookAndFeel());
                } else
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                //Disable paintValue of slider to avoid drawing numbers and boxes.
                if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
                    // With GTK the slider would otherwise paint its value numbers and boxes.
                    UIManager.put("Slider.paintValue", Boolean.FALSE);
                }
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            System.out.println("Active L&F: " + UIManager.getLookAndFeel().getName());
        } catch (ClassNotFoundException ex){
            throw new RuntimeException(ex);
        } catch (InstantiationException ex){
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex){
            throw new RuntimeException(ex);
        } catch (UnsupportedLookAndFeelException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return the database location, passed through the VM commandline
     * or the default location for the current platform.
     */
    public static File getDatabasePath()
    {
        File dbPath;
        String path = getDatabasePathVmArg();
        if (path == null) {
            // Without the selnovik.db.path system property the default installed path for schema
            // 15 is used.
            dbPath = getInstalledDBPath(15);
        } else {
            dbPath = new File(path);
        }
        return dbPath;
    }

    public static String getDatabasePathVmArg() {
        return System.getProperty("selnovik.db.path");
    }

    /**
     * go from highest down, trying to find existing database.
     * @param currentVersion
     * @return the highest version with an existing database directory, or 0
     */
    public static int findHighestExistingDbVersion(int currentVersion) {
        int version = currentVersion;
        // Counts down until a version directory exists; returns 0 when none exists, even if
        // directory 0 is missing.
        while(!getInstalledDBDir(version).exists() && version > 0) {
            version--;
        }
        return version;
    }

    public static List<String> getBadFontFamilyNames() {
        List<String> bad = new LinkedList<String>();
        if(Platform.isUnix()) {
            // These font families are only listed as bad on Unix; other platforms get an empty
            // list.
            bad.add("aakar");
            bad.add("Rekha");
        }
        return bad;
    }
}
