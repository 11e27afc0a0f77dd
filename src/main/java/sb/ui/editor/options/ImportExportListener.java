/*
 * Handles the Options dialog's settings import and export buttons: the import button imports, and
 * any other source exports. Both call Settings with the options dialog as parent. A true result
 * shows a success message, and false shows nothing. An exception is logged and its message is
 * placed into a localized failure text shown as an error dialog.
 */
package sb.ui.editor.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;
import sb.util.settings.Settings;

/**
 * Action listener for settings import/export.
 * 
 */
class ImportExportListener implements ActionListener {
    /**
     * Used both to reach the options dialog through its dialog manager and as parent of the result
     * messages.
     */
    private Editor editor;

    /**
     * Constructor.
     * 
     * @param editor editor instance
     */
    ImportExportListener(Editor editor) {
        this.editor = editor;
    }

    /**
     * Settings import/export action handler.
     * @param e selected option
     */
    public void actionPerformed(ActionEvent e) {
        // Looked up on every action so the comparison uses the editor's current options dialog.
        OptionsDialog optionsDialog = editor.getEditorDialogManager()
            .getOptionsDialog();
        if (e.getSource().equals(optionsDialog.btnImport)) {
            try {
                // Success is only reported when the call returns true.
                if (Settings.importSettings(optionsDialog)) {
                    JOptionPane.showMessageDialog(editor, LocaleBundle
                        .getText("sb.ui.editor.options.OptionsDialog"
                            + ".ImportSuccess"));
                }
            } catch (Exception e1) {
                Logger.getRootLogger().error("", e1);
                String message = LocaleBundle
                    .getText("sb.ui.editor.options.OptionsDialog."
                        + "ImportFailure");
                // The exception message fills the {0} placeholder of the localized failure text; a
                // null message is formatted as "null".
                message = MessageFormat.format(message, e1
                    .getMessage());

                String title =
                    LocaleBundle.getText("msg.Title");
                JOptionPane.showMessageDialog(editor, message,
                    title, JOptionPane.ERROR_MESSAGE);
            }
        } else {
            try {
                // Export mirrors import, differing only in the Settings call and message keys.
                if (Settings.exportSettings(optionsDialog)) {
                    JOptionPane.showMessageDialog(editor, LocaleBundle
                        .getText("sb.ui.editor.options.OptionsDialog"
                            + ".ExportSuccess"));
                }
            } catch (Exception e1) {
                Logger.getRootLogger().error("", e1);
                
                String message = LocaleBundle
                    .getText("sb.ui.editor.options.OptionsDialog."
                        + "ExportFailure");
                message = MessageFormat.format(message, e1
                    .getMessage());

                String title =
                    LocaleBundle.getText("msg.Title");
                JOptionPane.showMessageDialog(editor, message,
                    title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
