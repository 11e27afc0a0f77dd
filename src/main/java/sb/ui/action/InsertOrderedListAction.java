/*
 * Turns the selected text of a text box into a numbered list that starts at a given number, then
 * refreshes the whole document display.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import sb.ui.textbox.Textbox;
import sb.util.ExceptionHandler;
import sb.util.SBDocument;

/**
 * This action is used to insert numbered lists into Text boxes.
 *
 */
public class InsertOrderedListAction extends AbstractAction {

    private Textbox tb;

    protected int startNumber;

    /**
     * Constructor.
     *
     * @param tb the text box
     * @param startNumber the number the list starts with
     */
    public InsertOrderedListAction(Textbox tb, int startNumber) {
        this.tb = tb;
        this.startNumber = startNumber;
    }

    public void actionPerformed(ActionEvent e) {
        JEditorPane edit = tb.getTextPane();
        
        final SBDocument doc = (SBDocument) edit.getDocument();
        int selStart = edit.getSelectionStart();
        int selEnd = edit.getSelectionEnd();

        try {
            // The range is the selection's start and length: selecting offsets 5 to 20 numbers 15
            // characters, and the list starts at startNumber.
            doc.setNumberings(selStart, selEnd - selStart, true, startNumber);
          
            // The full-document refresh is queued to run after the current event completes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    doc.refresh(0, doc.getLength());
                }
            });
        } catch (BadLocationException ex) {
            // An invalid selection range goes to the shared exception handler instead of
            // propagating.
            ExceptionHandler.handle(ex);
        }
    }
}
