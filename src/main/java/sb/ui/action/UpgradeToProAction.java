/*
 * Shows the upgrade dialog modally, with the editor passed as both constructor arguments, so
 * actionPerformed returns only after the dialog has been closed.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.login.UpgradeToProDialog;

public class UpgradeToProAction extends SBAction
{
	private final Editor editor;


	public UpgradeToProAction(Editor editor)
	{
		this.editor = editor;
	}


	public void actionPerformed(ActionEvent e)
	{
		UpgradeToProDialog dialog = new UpgradeToProDialog(editor, editor);
		dialog.setModal(true);
		dialog.setVisible(true);
	}


	@Override
	public String getActionKey()
	{
		return "action.UpgradeToProAction";
	}

}
