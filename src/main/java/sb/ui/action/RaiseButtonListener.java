/*
 * Shows a button's border while the mouse is over it and hides it on exit. In "combo" mode the
 * hovered button's parent is treated as a group, and its child buttons are raised or lowered
 * together, leaving selected toggle buttons as they are. mouseEntered stores the hovered button in
 * a field, and mouseExited reuses it.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class RaiseButtonListener extends MouseAdapter {
    private AbstractButton button;
    /**
     * Only the exact string "combo" turns on group mode; any other value handles the hovered
     * button alone.
     */
    private String combo;

    /**
     * Constructor, set combo to "combo" if there is the sub-toolBar
     */
    public RaiseButtonListener(String in) {
        combo = in;
    }

    public void mouseEntered(MouseEvent me) {
        button = (AbstractButton) me.getSource();
        if (combo.equals("combo")) {
            // Both the parent and every child are cast to AbstractButton, so any other component
            // here throws ClassCastException.
            AbstractButton custComp = (AbstractButton) button.getParent();
            for (Component component : custComp.getComponents()) {
                AbstractButton abstractButton = (AbstractButton) component;
                // Unselected toggle buttons and plain JButtons get a border. A selected toggle
                // button is left alone, so its selected look does not change on hover.
                if (abstractButton instanceof JToggleButton) {
                    if (!abstractButton.isSelected())
                        abstractButton.setBorderPainted(true);
                }
                if (abstractButton instanceof JButton)
                    abstractButton.setBorderPainted(true);
            }
        } else
            button.setBorderPainted(true);
    }

    public void mouseExited(MouseEvent me) {
        if (combo.equals("combo")) {
            AbstractButton custComp = (AbstractButton) button.getParent();
            for (Component component : custComp.getComponents()) {
                AbstractButton abstractButton = (AbstractButton) component;
                if (abstractButton instanceof JToggleButton) {
                    if (!abstractButton.isSelected())
                        abstractButton.setBorderPainted(false);

                }
                if (abstractButton instanceof JButton)
                    abstractButton.setBorderPainted(false);
            }
        } else {
            // A CompoundBorder whose outer part is a LineBorder stays painted after the mouse
            // leaves; every other border is hidden.
            if (button.getBorder() instanceof CompoundBorder && !(((CompoundBorder) button.getBorder()).getOutsideBorder() instanceof LineBorder))
                button.setBorderPainted(false);
            else if (!(button.getBorder() instanceof CompoundBorder))
                button.setBorderPainted(false);
        }
    }
}
