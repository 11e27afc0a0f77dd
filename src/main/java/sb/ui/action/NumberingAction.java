/*
 * Toggles numbered-list formatting on the active textbox and records it as one text operation.
 * Pending text edits are committed first, and the static ignore flags of TextEditsManager are
 * raised so the list rewrite is not captured piece by piece. The numbering button's state decides
 * the path: either remove any list and insert an ordered list from the toolbar's start number, or
 * just remove the list. Afterwards the document is refreshed, the selection is restored and a
 * single operation is recorded with the old and new selections.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.SBDocument;

public class NumberingAction extends SBAction
{
	private final Editor editor;

	public NumberingAction(final Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Returns at once unless the toolbar's static userAction flag is set.
		if (!FormattingToolBar.userAction)
			return;

		final TextEditsManager editsManager = editor.getTextEditsManager();
		editsManager.acceptChanges();	// commit existing edits
		TextEditsManager.ignoreTextEdits = true;	// ignore further edits
		TextEditsManager.ignoreComplexTextEdits = true;

		final Textbox textBox = editor.getActiveTextbox();

		if (textBox == null)
		{
			// With no active textbox, the toggle is unselected again and both ignore flags are
			// lowered, because they were already raised above.
			if (e.getSource() instanceof JToggleButton)
			{
				final JToggleButton source = (JToggleButton) e.getSource();
				if (source.isSelected())
					source.setSelected(false);
			}

			TextEditsManager.ignoreTextEdits = false;
			TextEditsManager.ignoreComplexTextEdits = false;
			return;
		}

		// Set old selection and start new edit point
		int selectionStart = textBox.getSelectionStart();
		final int selectionEnd = textBox.getSelectionEnd();

		editsManager.setOldSelection(selectionStart, selectionEnd - selectionStart);

		ActionListener numberAction;

		if (editor.getFormattingToolBar().getNumberingButton().isSelected())
		{
			editsManager.setAttrsState(Boolean.TRUE);
			// replace any existing list with numbering
			RemoveListListener.getInstance(textBox).removeList();

			final FormattingToolBar parentToolbar = editor.getFormattingToolBar();
			numberAction = new InsertOrderedListAction(textBox, parentToolbar.getStartNumber());
		}
		else // remove numbering
		{
			editsManager.setAttrsState(Boolean.FALSE);
			numberAction = new RemoveListListener(textBox);
		}

		numberAction.actionPerformed(e);

		// Update document
		final SBDocument doc = textBox.getDocument();
		doc.refresh(0, doc.getLength());

		// Caret updates on the chain are muted while the caret and selection are reset, then
		// turned back on.
		if (textBox.getChain() != null)
		{
			textBox.getChain().setIgnoreCaretUpdate(true);
		}
		selectionStart = textBox.getSelectionStart();
		// Holds the selection end for now, because select takes a start and an end. It becomes a
		// length only after the start is subtracted below; for example, end 12 and start 5 give 7.
		int selectionLength = textBox.getSelectionEnd();

		textBox.getTextPane().setCaretPosition(0);
		textBox.getTextPane().select(selectionStart, selectionLength);

		if (textBox.getChain() != null)
		{
			textBox.getChain().setIgnoreCaretUpdate(false);
		}
		TextEditsManager.ignoreTextEdits = false;
		TextEditsManager.ignoreComplexTextEdits = false;

		// Set edit point and selection of new operation
		selectionLength -= selectionStart;
		editsManager.setSelection(selectionStart, selectionLength);
		editsManager.addOperation("bn-attribute-name");

		editsManager.acceptChanges();
	}

	@Override
	public String getActionKey()
	{
		return "tbr.btn.Numbering";
	}

	@Override
	public String getIconKey()
	{
		return "tbr.btn.Numbering";
	}

	@Override
	public String getShortDescriptionKey()
	{
		return "tooltip.Numbering";
	}
}
