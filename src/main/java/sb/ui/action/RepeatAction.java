package sb.ui.action;

import java.awt.event.ActionEvent;

public class RepeatAction extends SBAction {

    /**
     * Placeholder for a repeat function; actionPerformed takes no action.
     */
    public RepeatAction() {
    }

    /**
     * Does nothing on purpose.
     */
    public void actionPerformed(ActionEvent e) {
    }

    public String getActionKey() {
        return "mit.Editor.Edit.Repeat";
    }
}
