/*
 * After a yes/no confirmation, removes a keyword from the active book and strips its markup from
 * every text thingy, recording one undoable edit that bundles the per-thingy text edits. The
 * keyword name comes from the active textbox's selected text, or from the dialog set through
 * setDlg when there is no selection or no active textbox.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

import sb.model.Keyword;
import sb.model.Selnovik;
import sb.ui.KeywordDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextItemEdit;
import sb.util.bundle.LocaleBundle;

@SuppressWarnings("serial")
public class DeleteKeywordAction extends DeleteTextItemAction
{
	private KeywordDialog dlg;

	public DeleteKeywordAction(Editor editor)
	{
		super(editor);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (dlg != null)
		{
			dlg.dispose();
		}

		String message = LocaleBundle.loadText("msg.DeleteKeyword");
		String title = LocaleBundle.loadText("msg.Title");

		int result = JOptionPane.showConfirmDialog(editor, message, title, JOptionPane.YES_NO_OPTION);

		if (result == JOptionPane.YES_OPTION)
		{
			Selnovik selnovik = editor.getActiveBook();
			if (selnovik != null)
			{
				Textbox textBox = editor.getActiveTextbox();
				String selection;
				if (textBox != null)
				{
					selection = textBox.getSelectedText();
					if (selection == null && dlg != null)
					{
						selection = dlg.getKeyword();
					}
				}
				else //you are accessing through keyword outline
				{
					selection = dlg.getKeyword();
				}

				// If the name matches no keyword in the book, nothing is changed.
				Keyword keyword = selnovik.getKeywordByName(selection);

				if (keyword != null)
				{
					String originalXML = null;
					if (textBox != null)
					{
						// Captured before the markup is removed so that undo can restore this
						// textbox's earlier content.
						originalXML = textBox.getText();
					}

					// Markup is stripped from all text thingies before the keyword itself is
					// removed, and the returned edits are attached to the undo record.
					List<UndoableEdit> deeds = deleteTextItemMarkup(selection,"sbkw"); 
					selnovik.removeKeyword(keyword);
					editor.getEditorTabPane().getKeywordPane().showKeywords();
					TextItemEdit edit = new TextItemEdit(editor, textBox, keyword, null, originalXML);
					edit.setAllOccurrences(keyword.isIdentifyAllOccurrences());
					edit.setAllOccurrencesEdits(deeds);
					editor.getEditorUndoManager().getActiveManager().addEdit(edit);
				}
			}
		}
	}

	public String getActionKey()
	{
		return "action.DeleteKeywordAction";
	}

	public KeywordDialog getDlg()
	{
		return dlg;
	}
	
	public void setDlg(KeywordDialog _dlg)
	{
		this.dlg = _dlg;
	}
}
