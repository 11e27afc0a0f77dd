/*
 * Shows the editor's shared add-user dialog and, when it closes with a modal result of 0,
 * registers the key entered in it with KeyManager.
 */
package sb.ui.action;

import com.selnovik.key.KeyManager;

import java.awt.event.ActionEvent;

import sb.ui.AddUserDialog;
import sb.ui.editor.Editor;

public class AddUserAction extends SBAction {

	protected Editor editor;
	
	public AddUserAction(Editor editor) {
		this.editor = editor;
	}

	@Override
	public String getActionKey() {
		return "action.AddUserAction";
	}

	public void actionPerformed(ActionEvent e) {
        AddUserDialog dialog = editor.getEditorDialogManager().getAddUserDialog();
        // The dialog instance is reused across calls, so it is cleared before each showing; pack
        // then sizes it and a null anchor centres it on screen.
        dialog.clear();
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        int modalResult = dialog.getModalResult();
        if (modalResult == 0){
			KeyManager.addRegKey(dialog.getUserKey());
		}
	}	

}
