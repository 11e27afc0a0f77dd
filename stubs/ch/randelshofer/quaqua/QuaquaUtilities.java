/*
 * Stand-in for Quaqua's ch.randelshofer.quaqua.QuaquaUtilities (a Mac look and feel that no
 * registry serves). Only the private getUI lookup that sb.ui.textbox.QuaquaFixedViewportUI reaches
 * by reflection.
 */
package ch.randelshofer.quaqua;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class QuaquaUtilities {

    private static ComponentUI getUI(Component c) {
        if (c instanceof JComponent) {
            try {
                // every Swing component class has a public getUI()
                Object ui = c.getClass().getMethod("getUI").invoke(c);
                return ui instanceof ComponentUI ? (ComponentUI) ui : null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
