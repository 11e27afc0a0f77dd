/*
 * Opens the find/replace dialog on the find or replace tab chosen at construction, seeding the
 * search word and start position from whatever is being edited. The keyword or weblink table
 * editor is used when its tab is shown and editing; otherwise the active textbox is used, and
 * failing that the word is cleared. Selected text becomes the find word and the search starts at
 * the selection start; otherwise it starts at the caret. Once the dialog is shown, its state is
 * reset and its buttons updated before the tab and focus are set.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

import sb.biz.FindReplaceProcessor;
import sb.ui.FindReplaceDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.ui.textbox.Textbox;

public class OpenFindReplaceDialogAction extends SBAction
{
	private final Editor editor;
	private boolean bReplaceFlag;

	public OpenFindReplaceDialogAction(final Editor editor, final boolean bReplaceTab)
	{
		this.editor = editor;
		this.bReplaceFlag = bReplaceTab;

		// set the properties of this action
		setProperties();
	}

	@Override
	public void actionPerformed(final ActionEvent ae)
	{
		final FindReplaceProcessor processor = editor.getFindReplaceProcessor();
		final FindReplaceDialog dlg = editor.getEditorDialogManager().getFindReplaceDialog();

		processor.init();

		final EditorTabPane editorTabPane = editor.getEditorTabPane();

		final Textbox textbox = editor.getActiveTextbox();
		// tab 1 is the keyword pane, tab 2 the weblink pane
		if (editorTabPane.getSelectedIndex() == 1 && editorTabPane.getKeywordPane().isEditing())
		{
			final JTextComponent tableEditor = (JTextComponent) editorTabPane.getKeywordPane().getEditorComponent();

			String text = tableEditor.getSelectedText();
			if (text != null)
			{
				dlg.setFindWord(text);

				processor.setPosition(tableEditor.getSelectionStart());
			}
			else
			{
				dlg.setFindWord("");

				processor.setPosition(tableEditor.getCaretPosition());
			}
		}
		else if (editorTabPane.getSelectedIndex() == 2 && editorTabPane.getWeblinkPane().isEditing())
		{
			final JTextComponent tableEditor = (JTextComponent) editorTabPane.getWeblinkPane().getEditorComponent();

			String text = tableEditor.getSelectedText();
			if (text != null)
			{
				dlg.setFindWord(text);

				processor.setPosition(tableEditor.getSelectionStart());
			}
			else
			{
				dlg.setFindWord("");

				processor.setPosition(tableEditor.getCaretPosition());
			}
		}
		else if (textbox != null)
		{
			String text = textbox.getSelectedText();

			// A textbox selection is used only when it holds no whitespace: "cat" becomes the find
			// word, but "black cat" leaves it empty and the search starts at the caret. Table
			// editor selections are taken as they are.
			if (text != null && isSingleWord(text))
			{
				dlg.setFindWord(text);

				processor.setPosition(textbox.getSelectionStart());
			}
			else
			{
				dlg.setFindWord("");

				processor.setPosition(textbox.getCaretPosition());
			}
		}
		else
		{
			dlg.setFindWord("");
		}

		dlg.setLocationRelativeTo(editor);
		dlg.setVisible(true);

		dlg.setDialogState(FindReplaceDialog.State.UNCHANGED);
		dlg.handleButtons();

		if (bReplaceFlag)
		{
			dlg.setReplaceTab();

			final Object selectedItem = dlg.getFindWord();
			// On the replace tab, the replace field gets focus only when a non-blank find word is
			// present; otherwise the find field does.
			if (selectedItem != null && selectedItem.toString().trim().length() > 0)
			{
				dlg.getReplaceField().requestFocus();
			}
			else
			{
				dlg.getFindWhatField().requestFocus();
			}
		}
		else
		{
			dlg.setFindTab();

			dlg.getFindField().requestFocus();
		}
	}

	/**
	 * Returns false for null or empty text and for any text containing a whitespace character as
	 * judged by Character.isWhitespace; for example, "a\tb" gives false.
	 */
	private static boolean isSingleWord(final String text)
	{
		if (text == null || text.length() == 0)
		{
			return false;
		}
		boolean result = true;
		final char[] ch = text.toCharArray();
		for (final char aCh : ch)
		{
			if (Character.isWhitespace(aCh))
			{
				result = false;
				break;
			}
		}

		return result;
	}

	@Override
	public String getActionKey()
	{
		return bReplaceFlag ? "mit.Editor.Edit.Replace" : "mit.Editor.Edit.Find";
	}
}
