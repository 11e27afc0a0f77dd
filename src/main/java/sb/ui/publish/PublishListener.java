/*
 * Translates publishing update events into changes on a progress indicator and the PublishPanel.
 * START shows an indeterminate indicator, FILE switches it to a byte count sized to the file, and
 * TRANSFER advances it. COMPLETED either hides the indicator and shows the panel's final pane or
 * reports failure. The error flag, cleared by START and set by ERROR, stops a later COMPLETED from
 * showing the final pane or a second failure message.
 */
package sb.ui.publish;

import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;

import sb.biz.publish.OnlinePublisher;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateListener;

public class PublishListener implements UpdateListener {
    protected PublishPanel parent;
    protected ProgressIndicator indicator;
    protected boolean error;

    public PublishListener(PublishPanel parent, OnlinePublisher thread) {
        this.parent = parent;
        Window window = SwingUtilities.getWindowAncestor(parent);
        // The indicator belongs to the window that contains the panel and gets an interrupter that
        // cancels the publisher.
        indicator = new ProgressIndicator(window, 0, true);
        indicator.addInterruptListener(new PublishInterrupter(indicator, thread));
        indicator.setStringLength(10000);
    }

    public void updated(UpdateEvent event) {
        switch (event.getType()) {
            case START:
                error = false;
                //init indicator
                indicator.setIndeterminate(true);
                indicator.setValue(0);
                indicator.setText((String) event.getValue());
                indicator.setVisible(true);
                indicator.fitToMessage();
                break;

            case FILE:
                indicator.setIndeterminate(false);
                File destFile = (File) event.getValue();
                // The file length in bytes is narrowed to int for the progress maximum, and
                // TRANSFER values are added toward it.
                indicator.setMaximum((int) destFile.length());
                indicator.fitToMessage();
                break;

            case CONFIRM:
                indicator.setVisible(false);
                parent.setPublishEnabled(true);
                break;

            case TRANSFER:
                Integer value = (Integer) event.getValue();
                indicator.setValue(indicator.getValue() + value.intValue());
                break;

            case STATUS:
                indicator.setText((String) event.getValue());
                indicator.fitToMessage();
                break;

            case CANCELED:
                indicator.setVisible(false);
                // it means that user had canceled whole online interaction
                boolean close = (Boolean) event.getValue();
                if (close) {
                    Window window = SwingUtilities.getWindowAncestor(parent);
                    window.setVisible(false);
                }
                break;

            case COMPLETED:
                boolean success = ((Boolean) event.getValue()).booleanValue();

                // Example: a COMPLETED event with true after an ERROR event shows neither the
                // final pane nor a further message, since the error text is already on the panel.
                if (success && !error) {
                    // sets indicator to end position
                    indicator.setValue(indicator.getMaximum());
                    indicator.setVisible(false);

                    parent.createFinalPane();
                } else {
                    if (!error) {
                        parent.setError(LocaleBundle.getText("sb.ui.publish.PublishListener.FailedToPublish"));
                        indicator.setVisible(false);
                    }
                }
                break;

            case NO_SERVER:
                indicator.setVisible(false);
                // The event value is passed through unchanged, and the panel decides how to
                // present the missing server.
                parent.handleNoServer(event.getValue());
                break;

            case ERROR:
                error = true;
                parent.setError((String) event.getValue());
                indicator.setVisible(false);
                break;
        }
    }

}
