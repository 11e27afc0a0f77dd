/*
 * Exports the books selected in the result pane. It first saves any of those books that are open
 * in the browser with unsaved changes, stamping them with the active user. It then hands the codes
 * to ExportFileUI together with the browser's progress indicator.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.Collection;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.model.User;
import sb.ui.action.SBAction;
import sb.ui.exim.ExportFileUI;

class ExportAction extends SBAction {
    private final LibraryBrowser browser;

    ExportAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Collection<String> bookCodes = browser.getResultPane().getSelectedBookCodes();
        saveBooks(UserManager.getActiveUser(), bookCodes);
        ExportFileUI.export(browser, bookCodes, browser.getProgressIndicator());
        Logger.getRootLogger().info("ExportAction.actionPerformed: " + Thread.currentThread().getName());
    }

    protected void saveBooks(User user, Iterable<String> bookCodes) {
        Selnovik book;
        for (String bookCode : bookCodes) {
            book = browser.getOpenedBook(bookCode);
            // Skips codes whose book is not open in the browser (null) or has no unsaved changes.
            // Each saved book gets its own transaction.
            if (book != null && book.isDirty()) {
                book.stamp(user);
                DaoManager.startTransaction();
                DaoManager.getBookDao().makePersistent(book);
                DaoManager.commitTransaction();
            }
        }
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.ExportAction";
    }

    @Override
    public String getIconKey() {
        return "export-book";
    }
}
