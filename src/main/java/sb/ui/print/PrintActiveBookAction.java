/*
 * A menu and toolbar action that repaints the editor and queues a task on the event thread to save
 * the editor's text and show the print dialog for the active book. In full-screen mode the task
 * builds a new dialog owned by the full-screen window; otherwise it reuses the editor's shared
 * dialog.
 */
package sb.ui.print;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.ui.action.SBAction;
import sb.ui.editor.Editor;

/**
 * Handles the printing of the activebook.
 */
public class PrintActiveBookAction extends SBAction
{

    private final Editor editor;

    public PrintActiveBookAction(Editor editor)
    {
        super(false, false);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e)
    {
        editor.repaint();

        // The Thread subclass is passed to invokeLater as a Runnable, so run executes on the event
        // dispatch thread and no separate thread is started.
        SwingUtilities.invokeLater(
                new PrintDialogDisplayer());
    }

    @Override
    public String getShortDescriptionKey()
    {
        return "mit.Editor.File.Print";
    }

    @Override
    public String getIconKey()
    {
        return "tbr.btn.Print";
    }

    @Override
    public String getActionKey()
    {
        return "mit.Editor.File.Print";
    }

    private class PrintDialogDisplayer extends Thread
    {
        PrintDialogDisplayer()
        {
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run()
        {
            editor.saveText();
            final PrintDialog printDialog;
            // A fresh dialog needs its printer list loaded, whereas the shared dialog only needs
            // the current book.
            if (editor.isFullScreen())
            {
                printDialog = new PrintDialog(editor.getFullScreenWindow(),
                        editor, editor.getActiveBook());
                printDialog.setBook(editor.getActiveBook());
                printDialog.refreshPrinters();
            }
            else
            {
                printDialog = editor.getEditorDialogManager().getPrintDialog();
                printDialog.setBook(editor.getActiveBook());
            }
            printDialog.setVisible(true);
        }

    }
}
