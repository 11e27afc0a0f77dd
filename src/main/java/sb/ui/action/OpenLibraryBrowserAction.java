package sb.ui.action;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.ui.editor.Editor;

/**
 * Opens the Library Browser on the event dispatch thread.
 */
public class OpenLibraryBrowserAction extends SBAction implements Runnable
{
    private final Editor editor;

    /**
     * Default constructor.
     *
     * @param editor Editor reference.
     */
    public OpenLibraryBrowserAction(Editor editor)
    {
        this.editor = editor;
        setEnabled(true);
    }

    /**
     * Performs an action with a given ActionEvent.
     *
     * @param ae Source ActionEvent.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Deferred to a later turn of the event dispatch thread so the wait cursor set in run can
        // show while the browser is being displayed.
        SwingUtilities.invokeLater(this);
    }

    public void run()
    {
        editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        editor.getLibraryBrowser().display();
        // Not restored if display() throws, which would leave the wait cursor showing.
        editor.setCursor(Cursor.getDefaultCursor());
    }

    public String getActionKey()
    {
        return "mit.Editor.File.OpenLibraryBrowser";
    }

    public String getIconKey()
    {
        return "tbr.btn.LibraryBrowser";
    }

    public String getShortDescriptionKey()
    {
        return getActionKey();
    }
}
