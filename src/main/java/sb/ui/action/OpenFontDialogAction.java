/*
 * Opens the font dialog, preloading the input attributes of the textbox when exactly one text item
 * is selected. With several items selected, nothing is shown. With none, or with one non-text
 * item, the dialog opens without new attributes being set. actionPerformed defers run to the Swing
 * event thread.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyledEditorKit;

import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.FontDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

public class OpenFontDialogAction extends SBAction implements Runnable
{
	private final Editor editor;

	public OpenFontDialogAction(final Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void run()
	{
		if (editor.getSelectionModel().size() == 1)
		{
			final PageItem pageItem = editor.getSelectionModel().get(0);

			if (pageItem instanceof TextThingy)
			{
				final Textbox textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(pageItem);
				final AttributeSet attrs = ((StyledEditorKit) textBox.getEditorKit()).getInputAttributes();
				FontDialog.getFontDialog(editor).setAttributes(attrs);
			}
		}
		else if (editor.getSelectionModel().size() > 1)
		{
			return;
		}

		FontDialog.getFontDialog(editor).setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		SwingUtilities.invokeLater(this);
	}

	@Override
	public String getActionKey()
	{
		return "mit.Editor.Format.Font";
	}
}
