/*
 * Action that, on the event dispatch thread, saves pending text, shows an educational message, and
 * then shows a save-as dialog centered on the screen. On OK it starts a task that saves the book
 * under the entered title.
 */
package sb.ui.editor;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.dialog.EducatingDialog;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.action.SBAction;
import sb.ui.save.SaveAsDialog;
import sb.util.bundle.LocaleBundle;

public class SaveAsAction extends SBAction implements Runnable {
	
	private final Editor editor;
	
	public SaveAsAction(final Editor editor) {
		this.editor = editor;
	}
	
	public void actionPerformed(final ActionEvent e) {
		SwingUtilities.invokeLater(this);
	}
	
	public void run() {
		editor.saveText();
		// The book is captured before the dialog opens, so the task saves the book that was active
		// when the action ran.
		Selnovik selnovik = editor.getActiveBook();
		SaveAsDialog dlg = new SaveAsDialog(editor);
		
		String message = LocaleBundle.getText("lbl.SavingBooksAboutDialog.Message");
		EducatingDialog.showMessage(dlg, "lbl.SavingBooksAboutDialog.Title", message, null,
				SelnovikUser.Education.BOOK_SAVING, true, false);
		
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		if (dlg.getModalResult() == JOptionPane.OK_OPTION) {
			editor.repaint();
			new EditorSaveAsBookTask(selnovik, editor, dlg.getBookTitle()).start();
		}
	}

    @Override
	public String getActionKey() {
		return "mit.Editor.File.DerivativeSaveAs";
	}
	
}
