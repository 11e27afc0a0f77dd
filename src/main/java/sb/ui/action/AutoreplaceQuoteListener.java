/*
 * Holds one process-wide switch for automatic quote replacement. A single listener instance copies
 * a checkbox menu item's state into that static flag, which other code reads through
 * isAutoreplace.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

public class AutoreplaceQuoteListener implements ActionListener {
    static AutoreplaceQuoteListener instance;

    /**
     * Static, so every caller sees the same value; it starts off.
     */
    static boolean isAutoreplace = false;

    protected AutoreplaceQuoteListener() {
    }

    public void actionPerformed(ActionEvent e) {
        // The event source must be a JCheckBoxMenuItem, or the cast throws ClassCastException.
        JCheckBoxMenuItem chb = (JCheckBoxMenuItem)e.getSource();
        setAutoreplace(chb.isSelected());
    }
    
    public static AutoreplaceQuoteListener getInstance(){
        if( instance == null ){
            instance = new AutoreplaceQuoteListener();
        }
        return instance;
    }

    public static boolean isAutoreplace() {
        return isAutoreplace;
    }

    public static void setAutoreplace(boolean value) {
        isAutoreplace = value;
    }
}
