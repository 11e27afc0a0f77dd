/*
 * Removes the weblink markup at the current selection or caret in the active textbox, saves the
 * text and drops the weblink from the book once no page references it. It then records an undoable
 * edit that holds the earlier XML.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.model.Weblink;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextItemEdit;
import sb.util.SBDocument;

@SuppressWarnings("serial")
public class DeleteSelectedWeblinkAction extends SBAction
{
	private final Editor editor;

	public DeleteSelectedWeblinkAction(Editor editor)
	{
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e)
	{
		Selnovik selnovik = editor.getActiveBook();
		Textbox textBox = editor.getActiveTextbox();

		if (selnovik == null || textBox == null)
		{
			return;
		}

		String selection = textBox.getSelectedText();

		// Without a selection, the text item around the caret is selected so its full text can be
		// matched against the book's weblinks.
		if (selection == null) // let's check if we are on weblink front
		{
			SBDocument doc = (SBDocument) textBox.getTextPane().getDocument();
			int[] bounds = doc.getTextItemBounds(textBox.getCaretPosition());
			textBox.setSelectionStart(bounds[0]);
			textBox.setSelectionEnd(bounds[1]);
			selection = textBox.getSelectedText();
		}

		Weblink weblink = selnovik.getWeblinkByText(selection);

		if (weblink != null)
		{
			// Taken before unmarking so that undo can restore the original text.
			String originalXML = textBox.getText();
			textBox.unmarkTextItem(selection,textBox.getSelectionStart());

			textBox.saveTextToThingy();
			textBox.updateRepeating();
			weblink.refreshPages();
			editor.getTextEditsManager().updateOriginalContent();
			
			// remove weblink if no longer in any pages. 
			if(!weblink.isReferenced())
			{
				selnovik.removeWeblink(weblink);
			}

			TextItemEdit edit = new TextItemEdit(editor, textBox, weblink, null, originalXML);
			// Unlike the keyword action, removeCurrent stays true even when the weblink was
			// removed from the book.
			edit.setRemoveCurrent(true);
			editor.getEditorUndoManager().getActiveManager().addEdit(edit);

			editor.getEditorTabPane().getWeblinkPane().showWeblinks();
		}
	}

	public String getActionKey()
	{
		return "action.DeleteSelectedWeblinkAction";
	}
}
