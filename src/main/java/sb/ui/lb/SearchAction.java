/*
 * Searches by title for the trimmed search text, or runs browseAll when the text is empty, inside
 * a transaction. The result goes to refresh(List), so every search becomes a new history entry
 * that Back can return from.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.List;

import sb.dao.DaoManager;
import sb.ui.action.SBAction;

/**
 * Lists the books whose title contains the text in the search field; an empty field lists all
 * books.
 */
class SearchAction extends SBAction {
    private final LibraryBrowser browser;

    SearchAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        String text = browser.getSearchText();
        List<String> bookCodes;
        boolean started = DaoManager.startTransaction();
        try {
            bookCodes = text.length() == 0 ? browser.getSearch().browseAll()
                : browser.getSearch().browseByTitle(text);
        } finally {
            // Runs even when the search throws; the exception then propagates and the result pane
            // is left unchanged.
            DaoManager.commitTransaction(started);
        }
        // The result pane and the history are updated only after the transaction has ended.
        browser.getResultPane().getResultPaneModel().refresh(bookCodes);
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.SearchAction";
    }
}
