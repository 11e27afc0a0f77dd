/*
 * Closes the browser through the exit action, which saves its columns, and then tells the
 * listeners which books to open. The codes are read before the browser is hidden.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.Collection;

import sb.ui.action.SBAction;

/**
 * Opens the selected books in the editor and closes the browser.
 */
class OpenBookAction extends SBAction {
    private final LibraryBrowser browser;

    OpenBookAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        Collection<String> bookCodes = browser.getResultPane().getSelectedBookCodes();
        // With no selection, the browser stays open and no listener is called.
        if (bookCodes.isEmpty()) {
            return;
        }
        // Exit runs first, so the browser is already hidden when the listeners open the books.
        browser.getActionManager().getExitAction().actionPerformed(null);
        browser.fireBooksOpened(bookCodes);
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.OpenAction";
    }

    @Override
    public String getIconKey() {
        return "open-book";
    }
}
