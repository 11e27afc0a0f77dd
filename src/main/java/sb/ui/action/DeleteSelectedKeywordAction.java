/*
 * Removes the keyword markup at the current selection or caret in the active textbox, saves the
 * text back and records an undoable edit. When the event comes from inside a KeywordDialog, that
 * dialog is told not to identify the keyword again; otherwise the keyword's
 * identify-all-occurrences flag is cleared. If no page references the keyword afterwards, it is
 * removed from the book and the undo record is marked to match.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import sb.model.Keyword;
import sb.model.Selnovik;
import sb.ui.KeywordDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextItemEdit;
import sb.ui.undo.edits.TextItemEditData;
import sb.util.SBDocument;

@SuppressWarnings("serial")
public class DeleteSelectedKeywordAction extends SBAction
{
	private final Editor editor;

	public DeleteSelectedKeywordAction(Editor editor)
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

		// With no selected text, the selection is widened to the bounds of the text item under the
		// caret, so the keyword can be looked up by its full text.
		if (selection == null) // let's check if we are on keyword front
		{
			SBDocument doc = (SBDocument) textBox.getTextPane().getDocument();
			int[] bounds = doc.getTextItemBounds(textBox.getCaretPosition());
			textBox.setSelectionStart(bounds[0]);
			textBox.setSelectionEnd(bounds[1]);
			selection = textBox.getSelectedText();
		}

		Keyword keyword = selnovik.getKeywordByName(selection);

		if (keyword != null)
		{
			//prepare for undo
			int[] bounds = new int[]{textBox.getSelectionStart(),textBox.getSelectionEnd()};
			String originalXML = textBox.getText();
			
			//delete
			textBox.unmarkTextItem(selection,textBox.getSelectionStart());
			
			//tells the keywordDialog not to add it for any pages the user chooses
			Window dlg = SwingUtilities.getWindowAncestor((Component) e.getSource());
			if(dlg != null && dlg instanceof KeywordDialog)
			{
				((KeywordDialog)dlg).setIdentifyFlag(false);
				((KeywordDialog)dlg).setDeletedCurrent(true);
			}
			//in case user hits cancel on keyword dialog
			else
			{
				keyword.setIdentifyAllOccurrences(false);
			}
			
			textBox.saveTextToThingy();
			textBox.updateRepeating();
			// Pages are refreshed before the isReferenced check below.
			keyword.refreshPages();
			editor.getTextEditsManager().updateOriginalContent();
			
			List<TextItemEditData> editDatas = new LinkedList<TextItemEditData>();
			TextItemEditData data = new TextItemEditData(textBox.getTextThingy());
			data.addBounds(bounds);
			editDatas.add(data);
			
			// remove keyword if no longer in any pages. 
			TextItemEdit edit = new TextItemEdit(editor, textBox, keyword, null, originalXML);
			edit.setRemovedItemDatas(editDatas);
			// removeCurrent starts out true and is switched to false only when the whole keyword
			// is dropped from the book.
			edit.setRemoveCurrent(true);
			if(!keyword.isReferenced())
			{
				selnovik.removeKeyword(keyword);
				edit.setRemoveCurrent(false);
				if(dlg != null && dlg instanceof KeywordDialog)
				{
					((KeywordDialog)dlg).setDeleteEnabled(false);
				}
			}
			editor.getEditorUndoManager().getActiveManager().addEdit(edit);

			editor.getEditorTabPane().getKeywordPane().showKeywords();
		}
	}

	public String getActionKey()
	{
		return "action.DeleteSelectedKeywordAction";
	}
}
