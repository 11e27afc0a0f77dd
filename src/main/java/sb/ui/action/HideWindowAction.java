/*
 * Hides the window given at construction with setVisible(false), which does not dispose it, so it
 * can be shown again.
 */
package sb.ui.action;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class HideWindowAction extends AbstractAction {
    private Window owner;

    public HideWindowAction(Window owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.setVisible(false);
    }
}
