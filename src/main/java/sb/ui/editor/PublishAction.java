/*
 * Action that, on the event dispatch thread, saves pending text and then shows the publish dialog
 * for the active book; it does nothing when no book is active. The static isPublishing flag is
 * true from just before the dialog is shown until setVisible returns.
 */
package sb.ui.editor;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.ui.action.SBAction;
import sb.ui.publish.PublishDialog;

public class PublishAction extends SBAction implements Runnable {
	
	private final Editor editor;
	private static boolean isPublishing;
	
	public PublishAction(final Editor editor) {
		super();
		this.editor = editor;
	}
	
	@Override
	public String getActionKey() {
		return "mit.Editor.File.Publish";
	}
	
	public void run() {
		if (editor.getActiveBook() != null) {
			editor.saveText();
			isPublishing = true;
			PublishDialog pbWizardDlg = editor.getEditorDialogManager().getPublishDialog();
			pbWizardDlg.init();
			pbWizardDlg.setVisible(true);
			isPublishing = false;
		}
	}
	
	public void actionPerformed(final ActionEvent e) {
		SwingUtilities.invokeLater(this);
	}
	
	public static boolean isPublishing() {
		return isPublishing;
	}
}
