/*
 * Handles the Options dialog's close buttons: OK validates and closes with modal result 0, and any
 * other source closes with result 2. A validation exception shows its message and leaves the
 * dialog open. On cancel, a running update thread first prompts Interrupt / Continue / Cancel:
 * Interrupt cancels the update, Cancel keeps the dialog open, and Continue closes it and leaves
 * the update running.
 */
package sb.ui.editor.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import sb.util.bundle.LocaleBundle;
import sb.util.updates.SoftwareUpdateManager;
import sb.util.updates.UpdateSoftwareThread;

/**
 * Action handler for Options dialog close buttons.
 * 
 */
class CloseListener implements ActionListener {
    /**
     * Dialog whose buttons are compared against the event source and whose modal result is set.
     */
    private OptionsDialog optionsDialog;

    /**
     * Constructor.
     * 
     * @param optionsDialog edited options
     */
    CloseListener(OptionsDialog optionsDialog) {
        this.optionsDialog = optionsDialog;
    }

    /**
     * Action handler for dialog close buttons.
     * @param ae action event
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource().equals(optionsDialog.btnOk)) {
            try {
                // Validation failure is signalled by an exception; its message is shown and the
                // early return keeps the dialog visible.
                optionsDialog.validateData();
                optionsDialog.setModalResult(0);
            } catch (Exception ex) {
                String title = optionsDialog.getTitle();
                JOptionPane.showMessageDialog(optionsDialog, ex.getMessage(),
                    title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // Only a thread that is still alive triggers the prompt; without one the dialog closes
            // at once.
            UpdateSoftwareThread updateThread = SoftwareUpdateManager.
                getUpdateNowThread();
            if (updateThread != null && updateThread.isAlive()) {
                String message = LocaleBundle.getText(
                    "sb.ui.editor.updates.UpdatesPanel.UpdateInProgress");
                String title = LocaleBundle.getText(
                    "sb.ui.editor.options.OptionsDialog.Updates");
                String defaultValue = LocaleBundle.getText(
                    "sb.ui.editor.updates.UpdatesPanel.Continue");
                Object[] options = {
                    LocaleBundle.getText(
                        "sb.ui.editor.updates.UpdatesPanel.Interrupt"),
                    defaultValue,
                    LocaleBundle.getText("btn.Default.Cancel")
                };
                // The returned index matches the options order: 0 Interrupt, 1 Continue, 2 Cancel;
                // closing the prompt returns -1 and falls through like Continue.
                int result = JOptionPane.showOptionDialog(optionsDialog,
                    message, title, JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, defaultValue);
                if (result == 0) {
                    updateThread.cancelUpdate();
                } else if (result == 2) {
                    return;
                }
            }
            // Result 2 marks a non-OK close, whether or not an update was interrupted.
            optionsDialog.setModalResult(2);
        }
        // Reached on OK after successful validation and on every non-aborted cancel.
        optionsDialog.setVisible(false);
    }
}
