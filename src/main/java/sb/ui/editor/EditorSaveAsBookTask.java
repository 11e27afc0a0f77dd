/*
 * Runs a Save As or Save Draft task by making a copy of the book and saving that copy instead of
 * the original. The pending editor text is written first, the copy is made by BookCreator in the
 * way the flags and book state call for, and it replaces selnovikToBeSaved before the parent save
 * runs. When the task finishes, the copy is opened in the editor.
 */
package sb.ui.editor;

import javax.swing.SwingUtilities;

import sb.biz.BookCreator;
import sb.biz.UserManager;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.util.bundle.LocaleBundle;

public class EditorSaveAsBookTask extends EditorSaveBookTask
{
    private String title;
    private Selnovik saveAsSelnovik;
    /**
     * Set only by the Save Draft constructor; in that case title stays null.
     */
    private boolean draft;

    /*
     * Save As Book task.
     */
    public EditorSaveAsBookTask( Selnovik selnovik, Editor editor, String title )
    {
         super( editor, selnovik );
         this.title = title;
    }

    /*
     * Save Draft task.
     */
    public EditorSaveAsBookTask( Selnovik selnovik, Editor editor )
    {
        super( editor, selnovik );
        this.draft = true;
    }

    public int calculateTaskLength()
    {
        // The extra unit is the indicator step taken after the copy is made.
        return super.calculateTaskLength() + 1;
    }

    protected void doWork()
    {
        // Pending editor text is written first so that the copy includes it.
        editor.saveText();

        // Create a copy of the book
        saveAsSelnovik = copyBook( selnovikToBeSaved );
        indicator.increment();

        // The copy is the one to be saved
        selnovikToBeSaved = saveAsSelnovik;
        super.doWork();
    }

    protected Selnovik copyBook( Selnovik origSelnovik )
    {
        final SelnovikUser user = UserManager.getActiveUser();
        final BookCreator bookCreator =
                new BookCreator(user, sb.Selnovik.VERSION_AND_BUILD);

        Selnovik selnovik;

        // The checks run in order: a draft request comes first, and a published book becomes a
        // derivative even if it is also a prime version. Only the draft path ignores title.
        if ( draft )
        {

            indicator.setText( LocaleBundle.loadText(
                    "sb.ui.save.SaveAsBookTask.CreatingCopy" ) );
            selnovik = bookCreator.copyToDraftVersion( origSelnovik );

        }
        else if ( origSelnovik.isPublished() )
        {

            indicator.setText( LocaleBundle.loadText(
                    "sb.ui.save.SaveAsBookTask.CreatingDerivative" ) );

            selnovik = bookCreator.copyToDerivativeVersion(
                    origSelnovik, title );

        }
        else if( origSelnovik.isPrimeVersion() )
        {
            // copy to prime
            indicator.setText( LocaleBundle.loadText(
                    "sb.ui.save.SaveAsBookTask.CreatingCopy" ) );

            selnovik = bookCreator.copyToPrimeVersion( origSelnovik, title );
        }
        else
        {
            // clone derivative
            indicator.setText( LocaleBundle.loadText(
                    "sb.ui.save.SaveAsBookTask.CreatingCopy" ) );

            selnovik = bookCreator.cloneDerivativeVersion( origSelnovik, title );
        }

        return selnovik;
    }

    protected void finished()
    {
        // The parent's refresh is queued first, so the copy opens after it runs on the event
        // thread.
        super.finished();

        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                editor.openBook( saveAsSelnovik );
            }
        } );
    }

}
