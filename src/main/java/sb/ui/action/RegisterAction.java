/*
 * Shows the registration panel in a modal LimitDialog and hides the Register menu item when the
 * panel closes with result 0.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.Permissions;
import sb.ui.editor.Editor;
import sb.ui.login.LimitDialog;

public class RegisterAction extends SBAction {
    private final Editor editor;

    public RegisterAction(final Editor editor) {
        this.editor = editor;
    }


    public void actionPerformed(final ActionEvent e) {
        // Reader mode applies when there is no registration key or its level reports isPlayer.
        final boolean isReader = Permissions.getRegistrationKey() == null ||
                Permissions.getRegistrationKey().getLevel().isPlayer();
        final LimitDialog ld = new LimitDialog(editor, isReader);
        ld.getLimitPanel().showRegistrationPanel();
        ld.setModal(true);
        ld.setVisible(true);

        // Any result other than 0 leaves the Register menu item visible for another attempt.
        if (ld.getLimitPanel().getModalResult() == 0) {
            editor.getEditorMenuBar().getRegisterMenuItem().setVisible(false);
        }
    }

    public String getActionKey() {
        return "action.RegisterAction";
    }
}
