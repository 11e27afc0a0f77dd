package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import sb.ui.textbox.Textbox;
import sb.util.ExceptionHandler;
import sb.util.SBDocument;

/**
 * Turns the selected paragraphs of a textbox into a bulleted list.
 */
public class InsertUnorderedListListener implements ActionListener {

	protected Textbox tb;

	/**
	 * Creates the listener for the given textbox.
	 */
	public InsertUnorderedListListener(Textbox tb) {
		this.tb = tb;
	}

	/**
	 * Sets bullets on the selection and refreshes the document afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		
		final JEditorPane edit = tb.getTextPane();
		final SBDocument doc = (SBDocument)edit.getDocument();
		int selStart = edit.getSelectionStart();
		int selEnd = edit.getSelectionEnd();
		try {
			// The length is selEnd minus selStart; an empty selection passes length 0 and only
			// affects the paragraph at the caret, as far as setBullets allows.
			doc.setBullets(selStart, selEnd - selStart, true);
			// The whole document is refreshed later on the event thread, after the bullet change
			// has been applied.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					doc.refresh(0, doc.getLength());
				}
			});
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}
}
