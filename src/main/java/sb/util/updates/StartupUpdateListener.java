/*
 * Shows startup update progress in a progress bar and takes the user through confirmation,
 * download and restart. updated dispatches each UpdateEvent by type: FILE and CONFIRM store the
 * current file name and the formatted total, and TRANSFER grows the bar and rebuilds its text from
 * them. CONFIRM wraps the bar in a non-modal dialog with a cancel button. COMPLETED hides that
 * dialog, asks the user to restart and relaunches the application, while ERROR and CANCELED call
 * SoftwareUpdateManager.wipeDownloaded.
 */
package sb.util.updates;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import sb.Restarter;
import sb.util.bundle.LocaleBundle;
import sb.util.updates.UpdateEvent.EventType;
import sb.widget.WidgetManager;

public class StartupUpdateListener implements UpdateListener {
    /**
     * Filled in order with the current file, the formatted amount transferred so far and the
     * formatted total, matching args.
     */
    protected static final String PATTERN_PROGRESS = "{0} {1} of {2}";

    protected String currFile;
    protected String total;

    /**
     * Formatter, position, buffer and argument array are reused on every TRANSFER event instead of
     * being rebuilt.
     */
    protected MessageFormat formater = new MessageFormat(PATTERN_PROGRESS);
    protected FieldPosition pos = new FieldPosition(0);
    protected StringBuffer buffer = new StringBuffer();
    protected Object[] args = new Object[3];

    protected Component parent;
    protected JProgressBar pgbProcess = new JProgressBar();
    protected JDialog dialog;

    public StartupUpdateListener(Component parent) {
        this.parent = parent;
        pgbProcess.setStringPainted(true);
    }

    public void updated(UpdateEvent evt) {
        EventType type = evt.getType();
        if (type.equals(EventType.TRANSFER)) {
            transfer(evt);
        } else if (type.equals(EventType.FILE)) {
            currFile = (String) evt.getValue();
        } else if (type.equals(EventType.STATUS)) {
            pgbProcess.setString((String) evt.getValue());
        } else if (type.equals(EventType.ERROR)) {
            pgbProcess.setString((String) evt.getValue());
            pgbProcess.setIndeterminate(false);
            SoftwareUpdateManager.wipeDownloaded();
        } else if (type.equals(EventType.UP_TO_DATE)) {
            pgbProcess.setString(LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.UpToDate"));
            pgbProcess.setIndeterminate(false);
            pgbProcess.setValue(pgbProcess.getMaximum());
        } else if (type.equals(EventType.NO_SERVER)) {
            pgbProcess.setString(LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.NoServer"));
            pgbProcess.setIndeterminate(false);
        } else if (type.equals(EventType.CANCELED)) {
            pgbProcess.setIndeterminate(false);
            pgbProcess.setString(LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
            pgbProcess.setValue(0);
            SoftwareUpdateManager.wipeDownloaded();
        } else if (type.equals(EventType.COMPLETED)) {
            completed(evt);
        } else if (type.equals(EventType.CONFIRM)) {
            confirm(evt);
        }
    }

    private void transfer(UpdateEvent evt) {
        // Each TRANSFER value is an Integer increment added to the bar's current value: a bar at
        // 1000 that receives 500 moves to 1500, and its text shows the file name, 1500 formatted,
        // and the total.
        int newValue = pgbProcess.getValue() + (Integer) evt.getValue();
        pgbProcess.setValue(newValue);
        String size = SoftwareUpdateManager.formatValue(newValue);
        args[0] = currFile;
        args[1] = size;
        args[2] = total;
        // The shared buffer is cleared first, because MessageFormat.format appends to it.
        buffer.delete(0, buffer.length());
        formater.format(args, buffer, pos);
        pgbProcess.setString(buffer.toString());
    }

    private void completed(UpdateEvent evt) {
        pgbProcess.setString(LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Finilazing"));

        final String message = LocaleBundle.getText("sb.util.updates.StartupUpdateListener.RestartMessage");
        final String restart = LocaleBundle.getText("sb.util.updates.StartupUpdateListener.Restart");
        final String title = LocaleBundle.getText("sb.util.updates.SoftwareUpdateManager.CompleteUpdateTitle");
        final String completed = LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.UpdateCompleted");
        // Texts and the restart command are gathered before completeUpdate and updateVersion run;
        // the restart itself happens only after the user closes the message.
        final String[] exe = Restarter.getCommandArray();
        SoftwareUpdateManager.completeUpdate();
        SoftwareUpdateManager.updateVersion((String) evt.getValue());
        pgbProcess.setString(completed);
        pgbProcess.setValue(pgbProcess.getMaximum());
        // dialog is the one built by confirm; the progress window is hidden before the modal
        // restart message, whose only option is the restart button.
        dialog.setVisible(false);
        JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                new Object[] {restart}, restart);
        dialog.dispose();
        restart(exe);
    }

    private void confirm(UpdateEvent evt) {
        // requestUserPermission returns the update size, which is formatted into total for the
        // progress text.
        long size = SoftwareUpdateManager.requestUserPermission(evt, parent);
        total = SoftwareUpdateManager.formatValue(size);

        final UpdateSoftwareThread thread = (UpdateSoftwareThread) evt.getSource();
        // If the thread has stopped, no dialog is built and the bar just reads canceled.
        if (thread.isRunning()) {
            if (SoftwareUpdateManager.checkWritePermissions(evt, parent)) {
                int max = Math.round(size);
                // The long size passes through Math.round(float) to an int, and the maximum gets
                // 5% headroom: a size of 1000 gives 1000 + 50 = 1050, so transfers alone leave the
                // bar short of full until COMPLETED fills it.
                pgbProcess.setMaximum(max + Math.round(max * 0.05f)); //max + 5 %
                pgbProcess.setIndeterminate(false);

                JButton btnCancelUpdate = WidgetManager.getButton("sb.util.updates.StartupUpdateListener.CancelUpdate");
                btnCancelUpdate.addActionListener(new Interrupter(thread));
                JOptionPane optionPane = new JOptionPane(pgbProcess, JOptionPane.DEFAULT_OPTION, JOptionPane.DEFAULT_OPTION,
                        null, new Object[]{btnCancelUpdate}, btnCancelUpdate);

                final Dimension dim = pgbProcess.getPreferredSize();
                pgbProcess.setPreferredSize(new Dimension(400, dim.height));

                final String title = LocaleBundle.getText("sb.util.updates.StartupUpdateListener.DialogTitle");
                dialog = optionPane.createDialog(parent, title);

                // Non-modal, so setVisible returns at once instead of blocking until the dialog
                // closes.
                dialog.setModal(false);
                dialog.setVisible(true);
            } else {
                // Without write permission, the update is canceled on the thread itself.
                thread.cancelUpdate();
                pgbProcess.setString(LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
            }
        } else {
            pgbProcess.setString(LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
        }
    }

    /**
     * Starts the given command and exits the running application.
     * @param exe the command to perform.
     */
    protected static void restart(String[] exe) {
        try {
            Runtime.getRuntime().exec(exe);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // Exit is reached only after exec has started the command; a failed exec is rethrown
        // unchecked, and the application keeps running.
        System.exit(1);
    }

    /**
     * Handler for the cancel button that asks the given update thread to cancel; with a null
     * thread, a click does nothing.
     */
    static class Interrupter implements ActionListener {
        private final UpdateSoftwareThread thread;

        Interrupter(UpdateSoftwareThread thread) {
            this.thread = thread;
        }

        public void actionPerformed(ActionEvent e) {
            if (thread != null) {
                thread.cancelUpdate();
            }
        }
    }
}
