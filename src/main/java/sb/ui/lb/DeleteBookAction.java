/*
 * Asks the user to confirm deleting the selected books. On yes, it hands their codes to a
 * background delete task that reports through the browser's shared progress indicator.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import sb.ui.action.SBAction;
import sb.util.bundle.LocaleBundle;

/**
 * Deletes the selected books from the library after the user confirms.
 */
class DeleteBookAction extends SBAction {
    private final LibraryBrowser browser;

    DeleteBookAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        Collection<String> bookCodes = browser.getResultPane().getSelectedBookCodes();
        // With nothing selected, no dialog is shown at all.
        if (bookCodes.isEmpty()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(browser,
            LocaleBundle.getText("sb.ui.LibraryBrowser.DeleteConfirm"),
            LocaleBundle.getText("sb.ui.LibraryBrowser.DeleteTitle"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than yes, including closing the dialog, leaves the library untouched.
        if (answer == JOptionPane.YES_OPTION) {
            new LbDeleteBookTask(browser, bookCodes, browser.getProgressIndicator()).start();
        }
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.DeleteAction";
    }

    @Override
    public String getIconKey() {
        return "delete-book";
    }
}
