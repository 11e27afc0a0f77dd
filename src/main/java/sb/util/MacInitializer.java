package sb.util;

import javax.swing.UIManager;

/**
 * Mac start-up: the menu bar at the top of the screen and the system look and feel.
 */
public class MacInitializer {

    public static void init() throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, javax.swing.UnsupportedLookAndFeelException {
        // Set before the look and feel, so the screen menu bar applies to menu bars created later.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
}
