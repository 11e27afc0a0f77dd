/*
 * For exactly one selected book, reads its metadata from the library and fills the metadata dialog
 * taken from the editor's dialog manager, with the browser as owner. It then shows the dialog in
 * read-only form.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;
import java.util.Collection;

import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.metadata.MetadataDialog;

/**
 * Shows the properties of the selected book, read only.
 */
class PropertiesAction extends SBAction {
    private final LibraryBrowser browser;
    private final Editor editor;

    PropertiesAction(LibraryBrowser browser, Editor editor) {
        this.browser = browser;
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        Collection<String> bookCodes = browser.getResultPane().getSelectedBookCodes();
        // Zero or several selected books do nothing; updateActions enables this action only when
        // exactly one is selected.
        if (bookCodes.size() != 1) {
            return;
        }
        MetadataDialog dlg = editor.getEditorDialogManager().getMetadataDialog();
        boolean started = DaoManager.startTransaction();
        // The finally block ends the transaction even if the lookup or initDialog throws.
        try {
            BookMetadata metadata = DaoManager.getBookMetadataDao().findByBookCode(bookCodes.iterator().next());
            dlg.initDialog(browser, metadata, true, MetadataDialog.DEFAULT);
        } finally {
            DaoManager.commitTransaction(started);
        }
        // The dialog is shown only after the transaction has ended, so no transaction stays open
        // while the user looks at it.
        dlg.setVisible(true);
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.PropertiesAction";
    }

    @Override
    public String getIconKey() {
        return "properties-book";
    }
}
