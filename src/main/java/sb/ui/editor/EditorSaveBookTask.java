/*
 * Saves a book from the editor and then records it among the active user's recently opened books.
 * The pending editor text is written first, then the parent save runs, then the user is made
 * persistent and the book code is added inside one transaction. When the task finishes, the title,
 * shell bar, menu and save actions are refreshed on the Swing event thread.
 */
package sb.ui.editor;

import javax.swing.SwingUtilities;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.task.SaveBookTask;

public class EditorSaveBookTask extends SaveBookTask
{
    protected Editor editor;

    /*
     * Save Book task.
     */
    public EditorSaveBookTask( Editor editor, Selnovik selnovik )
    {
        super( selnovik, editor.getSystemIndicator() );
        this.editor = editor;
    }

    public int calculateTaskLength()
    {
        // The two extra units match the two increments: one after the recent-book update and one
        // in finished.
        return super.calculateTaskLength() + 2;
    }

    protected void doWork()
    {
        editor.saveText();

        // Save the book
        super.doWork();

        // Add the book into recently opened books
        final SelnovikUser activeUser = UserManager.getActiveUser();

        // The user is made persistent before addRob, so the change is committed with this
        // transaction.
        DaoManager.startTransaction();
        DaoManager.getUserDao().makePersistent( activeUser );

        activeUser.addRob( selnovikToBeSaved.getBookCode() );

        DaoManager.commitTransaction();
        indicator.increment();
    }

    protected void finished()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                editor.refreshShellBar();
                editor.refreshTitle();

                editor.getEditorMenuBar().refreshRecentOpenBooks();

                indicator.increment();

                // Refresh toolbar and menu item
                editor.getActionManager().getSaveBook().setEnabled( false );

                editor.getEditorStateManager().configureSaveAs();
            }
        } );
    }
}
