/*
 * Closes the active book on the Swing event thread. Pending text is saved first. A close thread is
 * then started for the book, after switching from pattern view to layout view when needed.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorCloseBooksThread;

public class CloseBookAction extends SBAction implements Runnable {

    private final Editor editor;

    public CloseBookAction(Editor editor) {
        this.editor = editor;
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent ae) {
        // Defers the work to run() on the event dispatch thread instead of doing it inside the
        // current event.
        SwingUtilities.invokeLater(this);
    }

    public void run() {
        if (editor.getActiveBook() == null) {
            return;
        }
        
        editor.saveText();

        if (editor.isPatternView()) {
            editor.getViewSwitcher().switchToLayoutView();

            // The close is queued behind events posted by the view switch, and the active book is
            // read again when it runs.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    Selnovik selnovik = editor.getActiveBook();
                    new EditorCloseBooksThread(editor, selnovik).start();
                }
            });
        } else {
            new EditorCloseBooksThread(editor, editor.getActiveBook()).start();
        }
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.File.Close";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortDescriptionKey() {
        return getActionKey();
    }
}
