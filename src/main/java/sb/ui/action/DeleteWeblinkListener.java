/*
 * After a yes/no confirmation, removes the weblink shown in the given WeblinkDialog from that
 * dialog's textbox and saves the text. It then updates the book's content or study guide text item
 * for the weblink, refreshes the weblink pane and records an undoable edit.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import sb.model.Selnovik;
import sb.model.Weblink;
import sb.ui.WeblinkDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextItemEdit;
import sb.util.bundle.LocaleBundle;

@SuppressWarnings("serial")
public class DeleteWeblinkListener extends DeleteTextItemAction
{
	private WeblinkDialog dlg;
	
	public DeleteWeblinkListener(Editor editor, WeblinkDialog dlg)
	{
		super(editor);
		this.dlg = dlg;
	}

	public void actionPerformed(ActionEvent e)
	{
		String message = LocaleBundle.loadText("msg.DeleteWeblink");
		String title = LocaleBundle.loadText("msg.Title");
		
		int result = JOptionPane.showConfirmDialog(editor, message, title, JOptionPane.YES_NO_OPTION);
		
		if (result == JOptionPane.YES_OPTION)
		{
			Textbox textBox = dlg.getTextBox();
			// Captured before unmarking so the undo edit can restore the textbox.
			String originalXML = textBox.getText();
			dlg.dispose();
			
			Selnovik selnovik = editor.getActiveBook();
			Weblink weblink = selnovik.getWeblinkByText(dlg.getWeblinkWord());
			
			//delete
			textBox.unmarkTextItem(dlg.getWeblinkWord(),textBox.getSelectionStart());
		
			textBox.saveTextToThingy();
			textBox.updateRepeating();
			editor.getTextEditsManager().updateOriginalContent();
			
			//update the text item for content or study guide
			if(textBox.getTextThingy().isContent())
			{
				selnovik.getTextItemHandler().updateContentTextItem(weblink, true);
			}
			else if(textBox.getTextThingy().isStudyGuide())
			{
				selnovik.getTextItemHandler().updateStudyguideTextItem(weblink, true);
			}
			
			editor.getEditorTabPane().getWeblinkPane().showWeblinks();
			
			TextItemEdit edit = new TextItemEdit(editor, textBox, weblink, null, originalXML);
			
			editor.getEditorUndoManager().getActiveManager().addEdit(edit);
		}		
		
	}
}
