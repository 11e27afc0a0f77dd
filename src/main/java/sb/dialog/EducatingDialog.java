/*
 * Shows informational or confirmation dialogs that the user can switch off for good, through a
 * per-key flag kept by DoNotShowAgainManager, or that are limited to one showing per session,
 * through the static alreadyShown list. Each static show method checks the shared
 * isOneInstanceStarted flag and the stored flag, then builds an instance and calls setVisible. The
 * constructor stores the message, help topic and key before setup() builds the inner
 * ContentPanePanel. That panel's button listener writes the check box back to the stored flag,
 * sets modalResult, clears isOneInstanceStarted and disposes. Confirmation mode makes setVisible
 * run on the calling thread, so the caller can read the modal result once it returns.
 */
package sb.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import sb.biz.Permissions;
import sb.model.SelnovikUser;
import sb.ui.educating.DoNotShowAgainManager;
import sb.util.HelpBrowser;
import sb.util.Platform;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * An SDialog that shows an informing message with an OK button.
 * <p/>
 * When constructed with a key from sb.model.SelnovikUser.Education it also offers a
 * "do not show this message again" check box, and a help button when a help topic is given.
 */
public class EducatingDialog
    extends SDialog
{
    /**
     * Static, so one flag serves every dialog of this class. While it is true, each static show
     * method returns without building a dialog; setVisible sets it to its argument, and the OK and
     * Cancel handlers clear it.
     */
    protected static boolean isOneInstanceStarted = false;
    /**
     * Built in setup(); the static helpers reach into it to swap the icon or hide Cancel.
     */
    protected EducatingDialog.ContentPanePanel contentPane;

    /**
     * Either a String, shown in a label, or a Component added as it is; jbInit casts any other
     * type to Component.
     */
    protected Object message;
    /**
     * Help topic passed to HelpBrowser.openToTopic; when null, the Help button is neither laid out
     * nor given a listener.
     */
    protected String helpFile;
    /**
     * Key for the stored do-not-show-again flag; when null there is no check box, and the session
     * list never records the dialog.
     */
    protected SelnovikUser.Education doNotShowIdx;

    /**
     * Keys already shown this session on the oncePerSession paths; this class only adds entries
     * and never removes them.
     */
    protected static transient java.util.List<SelnovikUser.Education> alreadyShown = new ArrayList<SelnovikUser.Education>();
    protected static transient java.util.List alreadyShown4Comps = new ArrayList();
    /**
     * Set only by setConfirmationMode; it makes setVisible run synchronously.
     */
    protected boolean confirmMode;

    protected EducatingDialog(Frame owner, String titleId, Object message, String helpFile,
            sb.model.SelnovikUser.Education doNotShowIdx) {
        super(owner, titleId, true);
        // The ContentPanePanel built by setup() reads message, helpFile and doNotShowIdx from this
        // instance, so they must be assigned before setup() runs.
        this.message = message;
        this.helpFile = helpFile;
        this.doNotShowIdx = doNotShowIdx;
        setup();
    }

    protected EducatingDialog(Dialog owner, String titleId, Object message, String helpFile,
            sb.model.SelnovikUser.Education doNotShowIdx) {
        super(owner, titleId, true);
        this.message = message;
        this.helpFile = helpFile;
        this.doNotShowIdx = doNotShowIdx;
        setup();
    }

    /**
     * When book editing is not allowed the call does nothing, whether showing or hiding. In
     * confirm mode the body runs on the calling thread, so a modal dialog blocks there and
     * getModalResult can be read on return. Otherwise the body is queued on the event dispatch
     * thread and this method returns at once.
     */
    public void setVisible(final boolean bVisible) {
        if (!Permissions.isBookEditingAllowed())
            return;

        Runnable runnable = new Runnable() {
            public void run() {
                // Opens or closes the gate that the static show methods check.
                isOneInstanceStarted = bVisible;
                EducatingDialog.super.setVisible(bVisible);

                if (bVisible) { // bring into the foreground
                    EducatingDialog.super.toFront();
                }
            }
        };

        if (confirmMode) {
            runnable.run();
        }
        else {
            EventQueue.invokeLater(runnable);
        }
    }

    protected void setup() {
        // Fixed size for each platform; only showNoQuickTimeMessage replaces it, by calling
        // pack().
        if (Platform.isMac()) { // mac
            setSize(new Dimension(500, 200));
        }
        else if (Platform.isUnix()) { // linux
            setSize(new Dimension(500, 250));
        }
        else { // Windows or other OSs
            setSize(new Dimension(450, 200));
        }

        setResizable(false);
        center();

        // content pane
        contentPane = new ContentPanePanel();
        setContentPane(contentPane);

        installDefaultActions();
        // Enter triggers OK, which stores the flag and closes with result 0.
        getRootPane().setDefaultButton(contentPane.btnOk);

        contentPane.btnOk.requestFocus(false);

        // Focus is requested again once the dialog is shown, because a request made before the
        // window is displayed may not take effect.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                contentPane.btnOk.requestFocus();
            }
        });
    }

    /**
     * Returns the list object itself, so changes made through it alter which keys the
     * oncePerSession checks treat as already shown.
     */
    public static List<SelnovikUser.Education> getAlreadyShown() {
        return alreadyShown;
    }

    /**
     * Makes the dialog modal and reveals Cancel, which jbInit hides by default. Callers that want
     * only OK must hide Cancel again after this call.
     */
    protected void setConfirmationMode() {
        confirmMode = true;
        setModal(true);
        contentPane.btnCancel.setVisible(true);
        contentPane.invalidate();
    }

    /**
     * Convenience form with oncePerSession true and, through the next overload, a non-modal
     * dialog.
     */
    public static void showMessage(Frame editor, String titleId, Object message, String helpURL,
            sb.model.SelnovikUser.Education doNotShowIdx) {
        showMessage(editor, titleId, message, helpURL, doNotShowIdx, true);
    }

    public static void showMessage(Frame editor, String titleId, Object message, String helpURL,
            sb.model.SelnovikUser.Education doNotShowIdx, boolean oncePerSession) {
        showMessage(editor, titleId, message, helpURL, doNotShowIdx, oncePerSession, false);
    }

    /**
     * Shows the dialog only when no educating dialog is open and the stored flag for the key is
     * unset. With oncePerSession, a key is recorded after its first showing. For example, two
     * calls with the same key and oncePerSession true show one dialog, while a null key is never
     * recorded and shows each time.
     */
    public static void showMessage(Frame editor, String titleId, Object message, String helpURL,
            sb.model.SelnovikUser.Education doNotShowIdx, boolean oncePerSession, boolean isModal) {
        if (!isOneInstanceStarted && (doNotShowIdx == null || !DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx))) {

            if (!oncePerSession) {
                EducatingDialog edDlg = new EducatingDialog(editor, titleId, message, helpURL, doNotShowIdx);
                edDlg.setModal(isModal);
                edDlg.setVisible(true);
            } else if (doNotShowIdx == null || !alreadyShown.contains(doNotShowIdx)) {
                EducatingDialog edDlg = new EducatingDialog(editor, titleId, message, helpURL, doNotShowIdx);
                edDlg.setModal(isModal);
                edDlg.setVisible(true);
                if (doNotShowIdx != null) {
                    // Recorded right after setVisible; for a non-modal dialog the window itself
                    // appears later, from the event queue.
                    alreadyShown.add(doNotShowIdx);
                }
            }
        }
    }

    /**
     * Same gating as the Frame overload, with the new dialog owned by a Dialog.
     */
    public static void showMessage(Dialog parent, String titleId, Object message, String helpURL,
            sb.model.SelnovikUser.Education doNotShowIdx, boolean oncePerSession, boolean isModal) {
        if (!isOneInstanceStarted && (doNotShowIdx == null || !DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx))) {

            if (!oncePerSession) {
                EducatingDialog edDlg = new EducatingDialog(parent, titleId, message, helpURL, doNotShowIdx);
                edDlg.setModal(isModal);
                edDlg.setVisible(true);
            } else if (doNotShowIdx == null || !alreadyShown.contains(doNotShowIdx)) {
                EducatingDialog edDlg = new EducatingDialog(parent, titleId, message, helpURL, doNotShowIdx);
                edDlg.setModal(isModal);
                edDlg.setVisible(true);
                if (doNotShowIdx != null) {
                    alreadyShown.add(doNotShowIdx);
                }
            }
        }
    }

    /**
     * Returns 0 for OK and 2 for Cancel, and also 0 when the dialog is not shown at all. The owner
     * must be a Frame or a Dialog, since anything else fails the cast.
     */
    public static int showConfirmMessage(Window owner, String titleId, Object message, String helpURL,
            sb.model.SelnovikUser.Education doNotShowIdx, boolean oncePerSession) {

        int result = 0;

        if (!isOneInstanceStarted && (doNotShowIdx == null || !DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx))) {
            if (!oncePerSession) {
                EducatingDialog edDlg;

                if (owner instanceof Frame) {
                    edDlg = new EducatingDialog((Frame)owner, titleId, message, helpURL, doNotShowIdx);
                }
                else {
                    edDlg = new EducatingDialog((Dialog)owner, titleId, message, helpURL, doNotShowIdx);
                }

                // Confirmation mode makes setVisible block until the modal dialog closes, so the
                // result is ready on the next line.
                edDlg.setConfirmationMode();
                edDlg.setVisible(true);
                result = edDlg.getModalResult();
            } else if (doNotShowIdx == null || !alreadyShown.contains(doNotShowIdx)) {
                EducatingDialog edDlg;

                if (owner instanceof Frame) {
                    edDlg = new EducatingDialog((Frame)owner, titleId, message, helpURL, doNotShowIdx);
                }
                else {
                    edDlg = new EducatingDialog((Dialog)owner, titleId, message, helpURL, doNotShowIdx);
                }

                edDlg.setConfirmationMode();
                edDlg.setVisible(true);
                result = edDlg.getModalResult();
                if (doNotShowIdx != null) {
                    alreadyShown.add(doNotShowIdx);
                }
            }
        }

        return result;
    }

    /**
     * Uses the fixed AUTO_UPDATE key and skips the session list, so the message comes back on each
     * call until the stored flag is set. The order matters: setConfirmationMode first gives
     * synchronous modal display and reveals Cancel. The error icon then replaces the information
     * icon, and Cancel is hidden again so only OK remains.
     */
    public static void showAutoUpdateMessage(Window parent, String titleId, Object message) {
        if (!isOneInstanceStarted) {
            SelnovikUser.Education doNotShowIdx = SelnovikUser.Education.AUTO_UPDATE;
            if (!DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx)) {
                EducatingDialog edDlg;

                if (parent instanceof Frame) {
                    edDlg = new EducatingDialog((Frame)parent, titleId, message, null, doNotShowIdx);
                }
                else {
                    edDlg = new EducatingDialog((Dialog)parent, titleId, message, null, doNotShowIdx);
                }

                edDlg.setConfirmationMode();
                edDlg.contentPane.lblInfoImage.setIcon((Icon)UIManager.getLookAndFeelDefaults().get("OptionPane.errorIcon"));
                edDlg.contentPane.btnCancel.setVisible(false);
                edDlg.setVisible(true);
            }
        }
    }

    /**
     * Same steps as showAutoUpdateMessage, keyed by QT_NOT_FOUND.
     */
    public static void showNoQuickTimeMessage(Window parent, String titleId, Object message) {
        if (!isOneInstanceStarted) {
            SelnovikUser.Education doNotShowIdx = SelnovikUser.Education.QT_NOT_FOUND;
            if (!DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx)) {
                EducatingDialog edDlg;

                if (parent instanceof Frame) {
                    edDlg = new EducatingDialog((Frame)parent, titleId, message, null, doNotShowIdx);
                }
                else {
                    edDlg = new EducatingDialog((Dialog)parent, titleId, message, null, doNotShowIdx);
                }

                edDlg.setConfirmationMode();
                edDlg.contentPane.lblInfoImage.setIcon((Icon)UIManager.getLookAndFeelDefaults().get("OptionPane.errorIcon"));
                edDlg.contentPane.btnCancel.setVisible(false);

                // pack() sizes the dialog to its content instead of the fixed size from setup(); a
                // null reference then centers it on the screen.
                edDlg.pack();
                edDlg.setLocationRelativeTo(null);
                edDlg.setVisible(true);
            }
        }
    }

    /**
     * Inner class, so it reads message, helpFile and doNotShowIdx from the enclosing dialog and
     * writes that dialog's modalResult.
     */
    protected class ContentPanePanel extends JPanel {
        protected JLabel lblInfoMessage = WidgetManager.getTextLabel();
        protected JLabel lblInfoImage = WidgetManager.getTextLabel();
        protected JCheckBox chbDntShowAgain = WidgetManager.getCheckBox("chb.EducatingDialog.DoNotShowAgain");
        protected JButton btnOk  = WidgetManager.getOkButton();
        protected JButton btnCancel = WidgetManager.getCancelButton();
        protected JButton btnHlp = WidgetManager.getTextButton("sb.ui.educating.EducatingDialog.Help"); // may not be visible
        protected JPanel pnlButtons = WidgetManager.getPanel();

        protected ContentPanePanel() {
            jbInit();
            bindGUIEvents();

            // The box starts ticked when the flag is already stored for this key.
            if (doNotShowIdx != null) {
                chbDntShowAgain.setSelected(DoNotShowAgainManager.getDoNotShowAgainFlag(doNotShowIdx));
            }
        }

        public JCheckBox getChbDntShowAgain() {
            return chbDntShowAgain;
        }

        public JPanel getPnlButtons() {
            return pnlButtons;
        }

        protected void bindGUIEvents() {
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // OK saves the box state only when there is a key, sets result 0, reopens the
                    // gate for further dialogs and disposes.
                    if (e.getSource().equals(btnOk)) {
                        if (doNotShowIdx != null) {
                            // sb.model.SelnovikUser.Education flag
                            DoNotShowAgainManager.setDoNotShowAgainFlag(doNotShowIdx, chbDntShowAgain.isSelected());
                        }

                        modalResult = 0;
                        isOneInstanceStarted = false;
                        dispose();
                    }
                    else if (e.getSource().equals(btnHlp)) {
                        HelpBrowser.openToTopic(helpFile);
                    }
                    else if (e.getSource().equals(btnCancel)) {
                        // Cancel saves the box state as OK does and sets result 2.
                        DoNotShowAgainManager.setDoNotShowAgainFlag(doNotShowIdx, chbDntShowAgain.isSelected());

                        modalResult = 2;
                        isOneInstanceStarted = false;
                        dispose();
                    }
                }
            };

            btnOk.addActionListener(actionListener);
            btnCancel.addActionListener(actionListener);

            // Without a help topic the Help button gets no listener; jbInit also leaves it out of
            // the layout.
            if (helpFile != null) {
                btnHlp.addActionListener(actionListener);
            }
        }

        protected void jbInit() {
            // pre-controls
            if (message instanceof String) {
                // The same String test is used again below to choose which component fills the
                // message cell.
                lblInfoMessage.setText((String)message);
            }

            lblInfoImage.setIcon((Icon)UIManager.getLookAndFeelDefaults().get("OptionPane.informationIcon"));
            
            // do not show again chb
            chbDntShowAgain.setFont(chbDntShowAgain.getFont().deriveFont(chbDntShowAgain.getFont().getSize2D() * 0.85f));
            // The font line above scales the check box text to 85 percent of its size; for
            // example, 12 points becomes 10.2 points.
            chbDntShowAgain.setOpaque(false);
            
            // buttons
            btnCancel.setVisible(false);
            
            // All controls sit in row 1 of this panel and are ordered by column index.
            pnlButtons.setLayout(new GridBagLayout());
            pnlButtons.setOpaque(false);
            
            // At column 0 with weightx 1, the check box takes the free width and pushes the
            // buttons to the right edge.
            if (doNotShowIdx != null) {
                pnlButtons.add(chbDntShowAgain, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            // On Mac the order is Cancel, Help, OK with OK rightmost; elsewhere it is OK, Cancel,
            // Help.
            if (Platform.isMac()) { // mac configuration
                pnlButtons.add(btnCancel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                if (helpFile != null) {
                    // Help takes OK's height so the buttons line up.
                    btnHlp.setPreferredSize(new Dimension(btnHlp.getPreferredSize().width, btnOk.getPreferredSize().height));
                    pnlButtons.add(btnHlp, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                }

                pnlButtons.add(btnOk, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                
            } else { // windows / other configuration
                pnlButtons.add(btnOk, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                
                pnlButtons.add(btnCancel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    
                if (helpFile != null) {
                    btnHlp.setPreferredSize(new Dimension(btnHlp.getPreferredSize().width, btnOk.getPreferredSize().height));
                    pnlButtons.add(btnHlp, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                }
            }

            // panel
            setLayout(new GridBagLayout());
            // The icon spans rows 0 and 1 at column 0; the message occupies column 1 of row 0.
            add(lblInfoImage, new GridBagConstraints(0, 0, 1, 2, 0, 0,
				GridBagConstraints.PAGE_START, GridBagConstraints.NONE, new Insets(15, 15, 5, 5), 0, 0));
			
			if (message instanceof String) {
            	add(lblInfoMessage, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                	GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(15, 5, 5, 5), 0, 0));
			}
			else {
            	// Any message that is not a String is added directly, so it must be a Component.
            	add((Component)message, new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(15, 5, 5, 5), 0, 0));
			}
			
            // The button panel spans both columns in row 2, and its weights of 1 give it the space
            // left over.
            add(pnlButtons, new GridBagConstraints(0, 2, 2, 1, 1, 1,
            	GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            
            // alignment
            alignSizes(new JComponent[] {btnCancel, btnHlp, btnOk});
        }
    }
}
