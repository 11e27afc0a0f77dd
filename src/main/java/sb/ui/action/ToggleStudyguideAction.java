/*
 * Copies a check-box menu item's state into the editor: checking it both enables and shows the
 * study guide, and unchecking it disables and hides it. The event source must be a
 * JCheckBoxMenuItem, since it is cast without a check.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

import sb.ui.editor.Editor;

public class ToggleStudyguideAction extends SBAction
{
	private Editor editor;


	public ToggleStudyguideAction(Editor editor)
	{
		this.editor = editor;
	}

		@Override
    public String getActionKey()
		{
			return "action.ToggleStudyguideAction";
		}

		@Override
    public void actionPerformed(ActionEvent e)
		{
			JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();

			editor.getEditorStateManager().setStudyguideEnabled(item.isSelected());
			editor.getEditorStateManager().setStudyGuideVisible(item.isSelected());
		}

}
