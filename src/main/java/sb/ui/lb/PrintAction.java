/*
 * Takes exactly one selected book: the copy open in the editor if there is one, otherwise the book
 * read from the library in its own transaction. It checks the book metadata's DRM print level,
 * then either warns and stops or builds the print dialog, loads its printer list and shows it.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.model.Level;
import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.print.PrintDialog;
import sb.util.bundle.LocaleBundle;

/**
 * Opens the print dialog for the selected book, as open in the editor or read from the library.
 */
class PrintAction extends SBAction {
    private final Editor editor;
    private final LibraryBrowser browser;

    PrintAction(Editor editor, LibraryBrowser browser) {
        this.editor = editor;
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        Collection<String> bookCodes = browser.getResultPane().getSelectedBookCodes();
        // Zero or several selected books do nothing, matching updateActions, which enables print
        // only for one.
        if (bookCodes.size() != 1) {
            return;
        }
        String bookCode = bookCodes.iterator().next();
        // An open copy is preferred, so the dialog prints the book as the editor holds it rather
        // than as stored.
        Selnovik book = browser.getOpenedBook(bookCode);
        if (book == null) {
            boolean started = DaoManager.startTransaction();
            book = DaoManager.getBookDao().findByBookCodeInitialized(bookCode);
            DaoManager.commitTransaction(started);
        }
        // When printing is denied, only a warning is shown and no dialog is built.
        if (!DrmManager.bookDrmAllows(book.getBookMetadata(), Level.BOOK_PRINT)) {
            JOptionPane.showMessageDialog(browser, LocaleBundle.getText("sb.ui.LibraryBrowser.PrintNotAllowed"),
                LocaleBundle.getText("lbl.PrintDlg.Title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        PrintDialog printDialog = new PrintDialog(browser, editor, book);
        printDialog.setBook(book);
        // The printer list is refreshed before the dialog becomes visible, so it is current when
        // shown.
        printDialog.refreshPrinters();
        printDialog.setVisible(true);
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.PrintAction";
    }

    @Override
    public String getIconKey() {
        return "print-book";
    }
}
