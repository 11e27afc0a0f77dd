/*
 * Shows a modal dialog with an icon, a message label, a progress bar and an optional stop button
 * while a task runs, and reports progress through the ProgressListener callbacks. Each setter
 * stores its value in one reused Runnable and queues it with SwingUtilities.invokeLater, so the
 * Swing widgets change only on the event dispatch thread. show() starts a one-shot timer that
 * makes the dialog visible after timeInterval milliseconds, and setVisible(false) stops that
 * timer, so a caller that hides the indicator sooner never shows the dialog. The stop button sets
 * the stopped flag and notifies the registered InterruptListeners, and hide() disposes the dialog.
 */
package sb.util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Modal progress dialog. The setters pass their changes to the event dispatch thread
 * through SwingUtilities.invokeLater.
 */
public class ProgressIndicator implements ProgressListener {

    /**
     * fireInterruptEvent notifies these in registration order when the stop button is pressed;
     * addInterruptListener keeps out duplicates.
     */
    private final Collection<InterruptListener> interruptListeners = new LinkedList<InterruptListener>();

    private final JDialog progressDialog;
    private final JLabel lblProgress;
    private JLabel informIcon;
    private JButton btnStop;
    private final JProgressBar pbrProgress;
    /**
     * Set by the stop button and cleared by show(); workers poll it through isStopped.
     */
    private boolean stopped;
    /**
     * One-shot timer that shows the dialog; hide() and clear() stop it and set it to null, and
     * show() recreates it.
     */
    private Timer timer;
    /**
     * Each setter reuses one of these runnables and overwrites its field, so several calls made
     * before the event dispatch thread runs it apply only the latest value. hide() sets them to
     * null, and the setters recreate them on demand.
     */
    private SetVisibleRunnable setVisibleRunnable = new SetVisibleRunnable();
    private SetValueRunnable setValueRunnable = new SetValueRunnable();
    private SetTitleRunnable setTitleRunnable = new SetTitleRunnable();
    private SetTextRunnable setTextRunnable = new SetTextRunnable();
    private ButtonVisibleRunnable buttonVisibleRunnable = new ButtonVisibleRunnable();
    private MinimumRunnable minimumRunnable = new MinimumRunnable();
    private MaximumRunnable maximumRunnable = new MaximumRunnable();
    private IndeterminateRunnable indeterminateRunnable = new IndeterminateRunnable();
    /**
     * Caption length past which setText cuts the text at the next space.
     */
    protected int stringLength = 60;
    /**
     * Delay in milliseconds between show() and the dialog appearing; with 0 the dialog appears at
     * the timer's first tick.
     */
    private int timeInterval = 0;

    public ProgressIndicator(Window parent) {
        this(parent, 0, true);
    }

    /**
     * The widgets are built before the dialog because createDialog places them, and timeInterval
     * is set before createTimer reads it.
     */
    public ProgressIndicator(Window parent, int timeInterval, boolean stopButton) {
        lblProgress = WidgetManager.getTextLabel("msg.Title");
        pbrProgress = WidgetManager.getProgressBar();
        informIcon = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));
        btnStop = new JButton(LocaleBundle.loadText("sb.util.ProgressIndicator.Stop"));
        btnStop.addActionListener(stopListener);

        this.timeInterval = timeInterval;
        timer = createTimer();
        progressDialog = createDialog(parent, stopButton);
    }

    /**
     * Builds the modal dialog holding the icon, the message label, the progress bar
     * and optionally the stop button.
     *
     * @param parent the owner, a Frame or a Dialog
     * @param stopButton whether the stop button is added
     * @return the dialog
     */
    private JDialog createDialog(Window parent, boolean stopButton) {

        JDialog result;
        // Only a Frame or Dialog owner works: any other Window type makes the cast throw
        // ClassCastException, while null falls through to an ownerless dialog.
        if (parent instanceof Frame) {
            result = new JDialog((Frame) parent, true);
        } else {
            result = new JDialog((Dialog) parent, true);
        }
        // The window's close button does nothing, so the dialog goes away only through
        // setVisible(false) or hide(); the stop button is the user's way to interrupt.
        result.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        result.setResizable(false);
        // The Mac layout gets a taller fixed size; fitToMessage can replace the fixed size later
        // by packing.
        if (Platform.isMac()) {
            result.setSize(300, 140);
        } else {
            result.setSize(300, 110);
        }
        // A null argument centers the dialog on the screen rather than on the owner.
        result.setLocationRelativeTo(null);
        Container contentPane = new JPanel(new GridBagLayout());
        // The icon sits in column 0 spanning rows 0 to 2, the label and bar sit in column 1 at
        // rows 1 and 2, and the stop button spans both columns in row 3.
        contentPane.add(informIcon, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 8, 0, 8), 0, 0));
        contentPane.add(lblProgress, new GridBagConstraints(1, 1, 1, 1, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(pbrProgress, new GridBagConstraints(1, 2, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        if (stopButton) {
            contentPane.add(btnStop, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        }
        result.setContentPane(contentPane);
        return result;
    }

    /**
     * The timer fires once after timeInterval and calls setVisible(true), which in turn queues the
     * change for the event dispatch thread.
     */
    private Timer createTimer() {
        Timer newTimer = new Timer(timeInterval, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(true);
            }
        });
        newTimer.setRepeats(false);

        return newTimer;
    }

    /**
     * Stops the timer, detaches and removes the stop button, drops the cached runnables, then
     * empties and disposes the dialog. Later setter calls rebuild their runnables through the null
     * checks, and show() builds a new timer.
     */
    public void hide() {

        if (timer != null) {
            timer.stop();
        }
        timer = null;
        
        if (btnStop != null) {
            btnStop.removeActionListener(stopListener);
            if (btnStop.getParent() != null) {
                btnStop.getParent().remove(btnStop);
            }
        }

        setValueRunnable = null;
        setTitleRunnable = null;
        setTextRunnable = null;
        buttonVisibleRunnable = null;
        minimumRunnable = null;
        maximumRunnable = null;
        indeterminateRunnable = null;
        stopListener = null;
        setVisibleRunnable = null;
        progressDialog.removeAll();
        progressDialog.dispose();
    }

    /**
     * Clears any earlier stop request and restarts the one-shot timer, so the dialog appears only
     * if no setVisible(false) arrives before the delay has passed.
     */
    public void show() {
        setStopped(false);
        if (timer == null) {
            timer = createTimer();
        }
        timer.restart();
    }
    private ActionListener stopListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            stopProcess();
        }
    };

    /**
     * The flag is set before the listeners are notified, so a listener that checks isStopped
     * already sees true.
     */
    private void stopProcess() {
        stopped = true;
        fireInterruptEvent();
    }

    public void setButtonVisible(boolean visible) {
        if (buttonVisibleRunnable == null) {
            buttonVisibleRunnable = new ButtonVisibleRunnable();
        }
        buttonVisibleRunnable.visible = visible;
        SwingUtilities.invokeLater(buttonVisibleRunnable);
    }

    public void setIndeterminate(boolean determinate) {
        if (indeterminateRunnable == null) {
            indeterminateRunnable = new IndeterminateRunnable();
        }
        indeterminateRunnable.indeterminate = determinate;
        SwingUtilities.invokeLater(indeterminateRunnable);
    }

    public void setMaximum(int maxValue) {
        if (maximumRunnable == null) {
            maximumRunnable = new MaximumRunnable();
        }
        maximumRunnable.value = maxValue;
        SwingUtilities.invokeLater(maximumRunnable);
    }

    public int getMaximum() {
        return pbrProgress.getMaximum();
    }

    public void setMinimum(int minValue) {
        if (minimumRunnable == null) {
            minimumRunnable = new MinimumRunnable();
        }
        minimumRunnable.value = minValue;
        SwingUtilities.invokeLater(minimumRunnable);
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setText(String caption) {
        // Null or empty captions are ignored, and the current text stays.
        if (caption == null || caption.length() == 0) {
            return;
        }

        // With stringLength 60, an 80 character caption whose first space at or after index 60 is
        // at index 65 becomes its first 65 characters plus " ... "; with no such space the caption
        // is kept whole.
        if (caption.length() > stringLength) {  // Label window is quite small so be careful
            int index = caption.indexOf(" ", stringLength);
            if (index > 0) {
                caption = caption.substring(0, index) + " ... ";
            }
        }

        
        if (setTextRunnable == null) {
            setTextRunnable = new SetTextRunnable();
        }
        if (setTextRunnable.text != caption || !setTextRunnable.text.equals(caption)) {
            setTextRunnable.text = caption;
        }
        SwingUtilities.invokeLater(setTextRunnable);
    }

    /**
     * Adds one to the value the bar shows now, so a setValue still waiting in the event queue is
     * not counted: after setValue(5) with the bar at 2, an immediate increment requests 3.
     */
    public void increment() {
        setValue(pbrProgress.getValue() + 1);
    }

    public void setValue(int value) {
        if (setValueRunnable == null) {
            setValueRunnable = new SetValueRunnable();
        }
        // Nothing is queued when the value equals the last one requested, which keeps repeated
        // calls from flooding the event queue.
        if (setValueRunnable.value != value) {
            setValueRunnable.value = value;
            SwingUtilities.invokeLater(setValueRunnable);
        }
    }

    public int getValue() {
        return pbrProgress.getValue();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setVisible(boolean visible) {
        if (setVisibleRunnable == null) {
            setVisibleRunnable = new SetVisibleRunnable();
        }
        // Hiding also stops the pending timer, so a task that finishes before the delay never
        // shows the dialog.
        if (!visible && timer != null) {
            timer.stop();
        }
        // A request equal to the last one is dropped; the comparison is with the last requested
        // state, not with the dialog's actual visibility.
        if (setVisibleRunnable.visible != visible) {
            setVisibleRunnable.visible = visible;
            SwingUtilities.invokeLater(setVisibleRunnable);
        }
    }

    public boolean isVisible() {
        return progressDialog.isVisible();
    }

    public void setTitle(String title) {
        if (setTitleRunnable == null) {
            setTitleRunnable = new SetTitleRunnable();
        }
        // An update is queued only when the given String reference differs from the last one
        // passed.
        if (setTitleRunnable.title != title) {
            setTitleRunnable.title = title;
            SwingUtilities.invokeLater(setTitleRunnable);
        }
    }

    /**
     * This method allows the Indicator to send a Interrupt event to
     * all registered (addInterruptListener) InterruptListeners
     */
    protected void fireInterruptEvent() {
        // Runs on the event dispatch thread, since stopProcess is only reached from the stop
        // button's action listener.
        for (InterruptListener interruptListener : interruptListeners) {
            interruptListener.interrupt();
        }
    }

    public void addInterruptListener(InterruptListener listener) {
        if (!interruptListeners.contains(listener)) {
            interruptListeners.add(listener);
        }
    }

    public void removeInterruptListener(InterruptListener listener) {
        interruptListeners.remove(listener);
    }

    private class SetVisibleRunnable implements Runnable {

        private boolean visible;

        /**
         * For a modal dialog, setVisible(true) does not return until the dialog is hidden, but
         * Swing keeps dispatching events meanwhile, so the other queued runnables still update the
         * widgets.
         */
        public void run() {
            pbrProgress.setVisible(visible);
            lblProgress.setVisible(visible);
            informIcon.setVisible(visible);
            progressDialog.setVisible(visible);
        }
    }

    private class ButtonVisibleRunnable implements Runnable {

        private boolean visible;

        public void run() {
            btnStop.setVisible(visible);
        }
    }

    private class IndeterminateRunnable implements Runnable {

        private boolean indeterminate;

        public void run() {
            pbrProgress.setIndeterminate(indeterminate);
        }
    }

    private class SetTextRunnable implements Runnable {

        private String text;

        public void run() {
            lblProgress.setText(text);
        }
    }

    private class SetTitleRunnable implements Runnable {

        private String title;

        public void run() {
            progressDialog.setTitle(title);
        }
    }

    private class MinimumRunnable implements Runnable {

        private int value;

        public void run() {
            pbrProgress.setMinimum(value);
        }
    }

    private class MaximumRunnable implements Runnable {

        private int value;

        public void run() {
            pbrProgress.setMaximum(value);
        }
    }

    private class SetValueRunnable implements Runnable {

        private int value;

        public void run() {
            pbrProgress.setValue(value);
        }
    }

    /**
     * Each progress message also advances the bar by one step and is logged at info level.
     */
    public void progress(String message) {
        setText(message);
        increment();

        // Trace this operation:
        Logger.getRootLogger().info(message);
    }

    /**
     * Shows the message without advancing the bar and logs it at error level.
     */
    public void error(String message) {
        setText(message);
        Logger.getRootLogger().error(message);
    }

    public void started() {
    }

    public void finished(boolean canceled) {
    }

    /**
     * Releases the listeners and the icon, button and timer references; show() later creates a
     * fresh timer.
     */
    public void clear() {
        interruptListeners.clear();
        informIcon = null;
        btnStop = null;
        timer.stop();
        timer = null;
    }

    public JDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Changes only the current timer's initial delay, which restart() uses; a timer recreated by
     * show() after hide() or clear() goes back to timeInterval.
     */
    public void setDelay(int delay) {
        this.timer.setInitialDelay(delay);
    }

    public void setStringLength(int length) {
        this.stringLength = length;
    }

    public void setButtonText(String text) {
        this.btnStop.setText(text);
    }

    /**
     * Packs on the event dispatch thread, resizing the dialog from its fixed size to fit the
     * current message.
     */
    public void fitToMessage() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                progressDialog.pack();
            }
        });
    }
}
