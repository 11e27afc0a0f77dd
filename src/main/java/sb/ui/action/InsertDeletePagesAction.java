/*
 * Opens a dialog for inserting or deleting pages, chosen by the flag fixed at construction, and
 * passes the chosen range to the editor's page handler. actionPerformed queues run on the event
 * thread only when a book is open.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.model.BookletType;
import sb.ui.InsertPagesDialog;
import sb.ui.editor.Editor;

public class InsertDeletePagesAction extends SBAction implements Runnable {

	protected boolean insert;
	protected InsertPagesDialog dlg;
	
	protected Editor editor;
	
	public InsertDeletePagesAction(Editor editor, boolean insert) {
		this.editor = editor;
		this.insert = insert;
		
		setProperties();
	}
	
	public void run() {
		// The dialog is built once and reused; its controls are reset on every run.
		if (dlg == null)
			dlg = new InsertPagesDialog(editor, insert);
		
		dlg.resetControls();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		
		// Only a modal result of 0 applies the change. Content pages are targeted when the chosen
		// booklet is a book.
		if (dlg.getModalResult() == 0) {
			boolean inContent = (dlg.getBookletType().equals(BookletType.BOOK)); 
			
			if (insert)
				editor.getPagesHandler().insert(dlg.getInsertIndex(), dlg.getPageCount(), inContent, true);									
			else
				editor.getPagesHandler().delete(dlg.getDeleteIndex(), dlg.getPageCount(), inContent, true);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if (editor.getActiveBook() == null)
			return;
		
		SwingUtilities.invokeLater(this);		
	}


    @Override
    public String getActionKey() {
        return insert ? "mit.Editor.Insert.Pages" : "mit.Editor.Delete.Pages";
    }
}
