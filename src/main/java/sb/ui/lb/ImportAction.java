/*
 * Lets the user choose one or more files in a file chooser that is created on first use and then
 * reused. If the user approves, it starts an LBImportTask for those files with the browser's
 * progress indicator.
 */
package sb.ui.lb;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import sb.ui.action.SBAction;
import sb.ui.exim.EximFileChooser;
import sb.util.bundle.LocaleBundle;

class ImportAction extends SBAction {
    private EximFileChooser fileChooser;
    protected final LibraryBrowser browser;

    ImportAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<File> sefFiles = showImportFileSelectionDialog(browser);
        // Null means the dialog was not approved, so nothing is imported.
        if (sefFiles == null)
            return;
        new LBImportTask(browser, sefFiles, browser.getProgressIndicator()).start();
    }

    public List<File> showImportFileSelectionDialog(Component parent) {
        // The chooser is created and configured on the first call only; later calls reuse it with
        // its settings unchanged.
        if (fileChooser == null) {
            fileChooser = new EximFileChooser(2);
            fileChooser.setFileView(fileChooser.getFileView());
            fileChooser.setText("btn.selectBooksDlg.Import");
            fileChooser.setMultiSelectionEnabled(true);
        }
        int userResponse = fileChooser.showDialog(parent, LocaleBundle.loadText("mit.Default.Import"));
        if (userResponse == JFileChooser.APPROVE_OPTION) {
            // Returns a fixed-size list view of the chosen files.
            return Arrays.asList(fileChooser.getSelectedFiles());
        }
        return null;
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.ImportAction";
    }

    @Override
    public String getIconKey() {
        return "import-book";
    }
}
