/*
 * Stand-in for Quaqua's ch.randelshofer.quaqua.QuaquaViewportUI (a Mac look and feel that no
 * registry serves): a viewport UI that keeps its viewport in the private field "viewport", which
 * sb.ui.textbox.QuaquaFixedViewportUI reads by reflection.
 */
package ch.randelshofer.quaqua;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicViewportUI;

public class QuaquaViewportUI extends BasicViewportUI {
    private JViewport viewport;

    public void installUI(JComponent c) {
        super.installUI(c);
        viewport = (JViewport) c;
    }

    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        viewport = null;
    }
}
