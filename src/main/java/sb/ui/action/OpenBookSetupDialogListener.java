/*
 * Shows the book setup dialog for the editor's active book. actionPerformed only queues run
 * through invokeLater, so the active book is read when the Swing event thread runs it, not when
 * the menu option fired.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import sb.ui.BookSetupDialog;
import sb.ui.editor.Editor;

/**
 * Implements the Book setup menu option.
 */
public class OpenBookSetupDialogListener implements ActionListener, Runnable
{
	private final Editor editor;

	public OpenBookSetupDialogListener(final Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void run()
	{
		final BookSetupDialog dlg = editor.getEditorDialogManager().getBookSetupDialog();
		dlg.setBook(editor.getActiveBook());
		dlg.setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		SwingUtilities.invokeLater(this);
	}
}
