/*
 * Handles the confirm step of WeblinkDialog: it checks the dialog's fields, creates or updates a
 * Weblink in the active book, may mark the selected text in the dialog's textbox, and records one
 * undoable edit. The checks run in a fixed order: word, URL present, URL valid, name, description
 * present, description length, then name unique. The first failure focuses the matching field,
 * shows a localized error and leaves the dialog open. On success the thingy toolbar is reset and
 * the dialog is hidden.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.undo.UndoableEdit;

import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Weblink;
import sb.ui.WeblinkDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextEdit;
import sb.ui.undo.edits.TextItemEdit;
import sb.util.UrlValidator;
import sb.util.bundle.LocaleBundle;

public class InsertWeblinkAction implements ActionListener {

	private Editor editor;
	private WeblinkDialog dlg;
	
	public InsertWeblinkAction(Editor editor, WeblinkDialog dlg){
		this.editor = editor;
		this.dlg = dlg;		
	}

	public void actionPerformed(ActionEvent e) {
		
		Selnovik selnovik = editor.getActiveBook();
		
		// Without an active book nothing happens and the dialog stays open.
		if(selnovik==null) return;
		
		String title = LocaleBundle.loadText(Editor.getEditorId());

		String url = dlg.getUrl();		
		String weblinkWord = dlg.getWeblinkWord().trim();
		String weblinkName = dlg.getWeblinkName().trim();
		
		//all information should be filled
		if((weblinkWord==null)||(weblinkWord.length()<=0)){
			dlg.getWeblinkTextField().requestFocus();
			String message = LocaleBundle.loadText("action.InsertWeblinkAction.WeblinkWord");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if((url==null)||(url.length()<=0)){
			dlg.getUrlTextField().requestFocus();
			String message = LocaleBundle.loadText("action.InsertWeblinkAction.Url");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		//url validation
		if(!UrlValidator.isValid(url)){			
			dlg.getUrlTextField().requestFocus();
			// The entered URL is written back into the dialog before the error is shown.
			dlg.setUrl(url);
			String message = LocaleBundle.loadText("action.InsertWeblinkAction.WrongUrl");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);			
			return;
		}
		
		if((weblinkName==null)||(weblinkName.length()<=0)){
			dlg.getWeblinkNameField().requestFocus();
			String message = LocaleBundle.loadText("action.InsertWeblinkAction.WeblinkName");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);			
			return;
		}
		
		if((dlg.getDescriptionText()==null)||(dlg.getDescriptionText().trim().length()==0)){
			dlg.getPaneDescription().requestFocus();
			String message = LocaleBundle.loadText("dlg.KeywordWeblink.Descr");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);			
			return;
		}
		
		// Length is measured on the untrimmed description: 1023 characters pass, and 1024 or more
		// are rejected.
		if(dlg.getDescriptionText().length()>=1024){
			dlg.getPaneDescription().requestFocus();
			String message = LocaleBundle.loadText("dlg.KeywordWeblink.LongDescr");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);		
			return;
		}
				
		// checkUniqueName returns true when another weblink already has the name.
		if(checkUniqueName(weblinkWord, weblinkName)){
			dlg.getWeblinkNameField().requestFocus();
			String message = LocaleBundle.loadText("action.InsertWeblinkAction.NotUniqueWeblinkName");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);			
			return;
		}
		
		//New weblink
		Weblink weblink = selnovik.getWeblinkByText(weblinkWord);
		Weblink oldWeblink = null;
		if(weblink == null) {
			weblink = new Weblink(selnovik,weblinkName);
		} else {
			// edit the original weblink record by creating a new one
			// referencing the original
			selnovik.removeWeblink(weblink);
			oldWeblink = new Weblink(weblink);
			weblink = new Weblink(weblink, weblinkName);
		}
		weblink.setText(weblinkWord);
		weblink.setUrl(UrlValidator.handleURL(url));
		weblink.setDescription(dlg.getDescription());
		String originalXML = null;
		final Textbox textbox = dlg.getTextBox();
		if(textbox != null) {
			// The textbox text is captured before markWeblink changes it, so the undo edit gets
			// the original markup. It stays null when the dialog has no textbox.
			originalXML = textbox.getText();
		}
		
		List<UndoableEdit> deeds = null;
		// if there is a selection in the text, mark
		// the weblink starting at that selection
		if(textbox != null && textbox.getSelectedText() != null &&
				(textbox.getSelectedText().length() > 0)) {
				TextThingy thingy = textbox.getTextThingy();
				String original = thingy.getDataAsString();
				textbox.markWeblink(weblinkWord, textbox.getSelectionStart());
				textbox.saveTextToThingy();
				textbox.updateRepeating();
				// save text change
				TextEdit edit = new TextEdit(editor, thingy, 
						DocumentEvent.EventType.INSERT, original, thingy.getDataAsString(), 0, 0);
				edit.setFocusManagementEnabled(false); 
				edit.setSelectionManagement(false);
				deeds = Arrays.asList(new UndoableEdit[]{edit});
				// invokeLater runs after this handler returns, which is after the dialog is
				// hidden, so focus goes back to the text pane.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textbox.getTextPane().requestFocus();
					}
				});
		}
		
		editor.getTextEditsManager().updateOriginalContent();
		
		if (selnovik.getWeblinks().contains(weblink)) {
			selnovik.replaceWeblink(weblink);
		}
		else {
			selnovik.addWeblink(weblink);
		}
		
		weblink.refreshPages();
		selnovik.weblinksChanged();
		// oldWeblink is null for a new link, and a new Weblink built from weblink is stored rather
		// than the live instance.
		TextItemEdit edit = new TextItemEdit(editor,textbox,
				oldWeblink,
				new Weblink(weblink), originalXML);
		if(deeds != null) {
			edit.setAllOccurrencesEdits(deeds);
		}
		editor.getEditorUndoManager().getActiveManager().addEdit(edit);
		
		//Reset toolbar selection
		editor.getThingyToolBar().reset();
		
		dlg.setVisible(false);
	}
	
	/**
	 * Checks whether another weblink already uses the given name.
	 * 
	 * @param weblinkWord text of the weblink being edited
	 * @param weblinkName name to check
	 * @return true if the name is already taken
	 */
	private boolean checkUniqueName(String weblinkWord, String weblinkName){
		boolean notUnique = false;

		// The weblink for weblinkWord is taken out of the book while the name is looked up and
		// then put back, so a link being edited does not clash with its own name. Example: editing
		// the word "river" and keeping its name finds no other owner and returns false.
		Selnovik selnovik = editor.getActiveBook();
		
		Weblink weblink = selnovik.getWeblinkByText(weblinkWord);
		selnovik.removeWeblink(weblink);
		
		Weblink weblinkByName = selnovik.getWeblinkByName(weblinkName);
		if(weblink!=null){
			selnovik.addWeblink(weblink);
		}
		
		if(weblinkByName!=null){
			notUnique = true;
		}
		return notUnique;
	}
}
