/*
 * Clears BN formatting over the selection in a textbox's editor pane, then refreshes the whole
 * document on the event thread. One shared instance is reused: getInstance stores the given
 * textbox in it and returns it, so the textbox from the latest getInstance call is the one acted
 * on.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import sb.ui.textbox.Textbox;
import sb.util.ExceptionHandler;
import sb.util.SBDocument;
import sb.util.SEditorPane;

public class RemoveListListener implements ActionListener {
    protected Textbox tb;
    /**
     * The shared instance starts with a null textbox, so getInstance must run before removeList or
     * actionPerformed.
     */
    protected static RemoveListListener ref = new RemoveListListener(null);

    public static RemoveListListener getInstance(Textbox tb) {
        ref.tb = tb;
        return ref;
    }

    protected RemoveListListener(Textbox tb) {
        this.tb = tb;
    }

    public void removeList() {
        SEditorPane editMain = tb.getTextPane();
        SBDocument doc = (SBDocument) editMain.getDocument();
        int start = editMain.getSelectionStart();
        int end = editMain.getSelectionEnd();
        try {
            // A bare caret passes a length of 0. A BadLocationException is handed to
            // ExceptionHandler.
            doc.clearBN(start, end - start);
        } catch (BadLocationException ex) {
            ExceptionHandler.handle(ex);
        }
    }

    public void actionPerformed(ActionEvent e) {
        removeList();
        // doc is captured now, so a later getInstance call cannot change which document the queued
        // refresh covers.
        final SBDocument doc = (SBDocument) tb.getTextPane().getDocument();
        // The refresh of the range 0 to the document length is queued on the event thread and runs
        // after the current event, when clearBN has already returned.
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        doc.refresh(0, doc.getLength());
                    }
                });

    }

}
