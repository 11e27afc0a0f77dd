/*
 * Runs a three-page upgrade flow inside one GridBag container: a buy page with formatted feature
 * text, a registration page that checks the typed or dropped key as it changes, and a success page
 * that offers a restart. The constructor must call initControls, init and initListeners in that
 * order, because init already shows the buy page and the listeners attach to the widgets set up
 * first. A manual key goes through register(), which creates the user inside a DAO transaction.
 * Online activation goes through a KeysUpdater whose events come back to the same listener as the
 * Activate Online button; checkActivation then looks up the first known user by the returned
 * emails and offers a restart. The container, key field and buttons are shared by all pages, and
 * each show method clears the container and adds them again.
 */
package sb.ui.login;

import com.selnovik.key.KeyException;
import com.selnovik.key.KeyManager;
import com.selnovik.key.KeysUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import sb.Registration;
import sb.Selnovik;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.datatransfer.BasicSBDropHandler;
import sb.model.Key;
import sb.model.SelnovikUser;
import sb.model.User;
import sb.ui.editor.Editor;
import sb.ui.editor.RestartThread;
import sb.util.Browser;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Content panel for the upgrade window; every page change swaps the children of the single
 * container rather than the panel itself.
 */
public class UpgradeToProPanel extends JPanel {
    /**
     * The hosting window; the Ok and Restart Now buttons hide it, and it is the parent of the
     * KeysUpdater and of the buy-error dialog.
     */
    protected Window owner;

    private JLabel selnoVikLogo = WidgetManager.getIconLabel("dlg.Login.spslogo");

    /**
     * Holds the current page only; showBuyPanel, showRegisterPanel and showSuccessPanel each call
     * removeAll before adding their rows.
     */
    private JPanel container = new JPanel(new GridBagLayout());

    private static final Color bgColor = new Color(217, 216, 205);

    /**
     * Rich-text feature list for the buy page, built with bold and plain runs in initControls.
     */
    private JEditorPane upgradeMessage = WidgetManager.getEditorPane();
    private JTextArea nextRegisterMessage = WidgetManager.getTextArea();
    private JTextArea successMessage = WidgetManager.getTextArea();

    private JButton btnBuy = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.buyButton");
    private JButton btnNext = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.nextButton");

    /**
     * Shows the key owner's name and email once a key validates; it is reset to a single space so
     * the row keeps a text line's height.
     */
    private JLabel lblFullName = WidgetManager.getTextLabel();
    private JTextField tfRegistrationKey = WidgetManager.getTextField();
    private JButton btnRegister = WidgetManager.getButton("btn.Default.Register");
    private JButton btnActivateOnline = WidgetManager.getButton("sb.ui.login.LimitDialog.ActivateOnline");
    private JButton btnBack = WidgetManager.getButton("btn.Default.Back");

    private JButton btnOk = WidgetManager.getButton("btn.Default.Ok");
    private JButton btnRestartNow = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.RestartNowBtn");
    private Editor editor;
    /**
     * Source of online activation events; its events arrive in the shared activation listener and
     * are routed to checkActivation by event source.
     */
    protected KeysUpdater updater;

    public UpgradeToProPanel(Window owner, Editor editor) {
        this.owner = owner;
        this.editor = editor;
        // Built before initControls so that initListeners can register on it; the second argument
        // is passed as given.
        updater = new KeysUpdater(owner, true);
        // initControls reads editor for the key field's transfer handler, so editor must be
        // assigned before this call and must not be null.
        initControls();
        init();
        initListeners();
    }

    /**
     * Configures fonts, texts and the key field's paste and drop support; it does no layout.
     */
    protected void initControls() {
        setBackground(bgColor);

        Font font12 = new Font("SansSerif", Font.PLAIN, 12);

        // Setting the kit replaces the pane's document with one created by this kit, and that
        // document is later cast to SBDocument.
        upgradeMessage.setEditorKit(new SBEditorKit());
        upgradeMessage.setEditable(false);
        upgradeMessage.setFocusable(false);
        upgradeMessage.setOpaque(false);

        // Each bold lead-in ends with a space and each plain part ends with a newline, so every
        // bold/plain pair forms one paragraph. The closing text has no newline, so it ends the
        // last paragraph.
        String msg1 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.message1") + '\n';
        String msg1Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.message1Bold") + ' ';
        String msgBulleted1 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted1") + '\n';
        String msgBulleted1Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted1Bold") + ' ';
        String msgBulleted2 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted2") + '\n';
        String msgBulleted2Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted2Bold") + ' ';
        String msgBulleted3 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted3") + '\n';
        String msgBulleted3Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted3Bold") + ' ';
        String msgBulleted4 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted4") + '\n';
        String msgBulleted4Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted4Bold") + ' ';
        String msgBulleted5 = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted5") + '\n';
        String msgBulleted5Bold = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageBulleted5Bold") + ' ';
        String msg1End = LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.message1End");

        SBDocument doc = (SBDocument) upgradeMessage.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, "SansSerif");
        StyleConstants.setFontSize(attrs, 11);

        SimpleAttributeSet attrsBold = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrsBold, "SansSerif");
        StyleConstants.setFontSize(attrsBold, 11);
        StyleConstants.setBold(attrsBold, true);

        // Every insert goes at the current length, so the runs are appended in the order written.
        // A BadLocationException leaves the text as far as it got.
        try {
            doc.insertString(doc.getLength(), msg1Bold, attrsBold);
            doc.insertString(doc.getLength(), msg1, attrs);
            doc.insertString(doc.getLength(), msgBulleted1Bold, attrsBold);
            doc.insertString(doc.getLength(), msgBulleted1, attrs);
            doc.insertString(doc.getLength(), msgBulleted2Bold, attrsBold);
            doc.insertString(doc.getLength(), msgBulleted2, attrs);
            doc.insertString(doc.getLength(), msgBulleted3Bold, attrsBold);
            doc.insertString(doc.getLength(), msgBulleted3, attrs);
            doc.insertString(doc.getLength(), msgBulleted4Bold, attrsBold);
            doc.insertString(doc.getLength(), msgBulleted4, attrs);
            doc.insertString(doc.getLength(), msgBulleted5Bold, attrsBold);
            doc.insertString(doc.getLength(), msgBulleted5, attrs);
            doc.insertString(doc.getLength(), msg1End, attrs);

            // A second pass over the whole text adds 7 points below each paragraph; replace=false
            // merges this with the existing attributes instead of dropping the font settings.
            attrs = new SimpleAttributeSet();
            StyleConstants.setSpaceBelow(attrs, 7);
            doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
        } catch (BadLocationException ex) {
        }

        doc.setEnabled(false);

        nextRegisterMessage.setFont(font12);
        nextRegisterMessage.setEditable(false);
        nextRegisterMessage.setFocusable(false);
        nextRegisterMessage.setOpaque(false);
        // Word wrapping together with line wrapping breaks long localized text between words
        // rather than mid-word.
        nextRegisterMessage.setWrapStyleWord(true);
        nextRegisterMessage.setLineWrap(true);

        nextRegisterMessage.setText(LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.message2"));

        successMessage.setFont(font12);
        successMessage.setEditable(false);
        successMessage.setFocusable(false);
        successMessage.setOpaque(false);
        successMessage.setWrapStyleWord(true);
        successMessage.setLineWrap(true);

        successMessage.setText(LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.messageSuccess"));
        lblFullName.setText(" ");

        // Takes the editor's key transfer handler and installs a link-action drop target, so a key
        // can be pasted or dragged into the field; both routes fire the document listener that
        // validates it.
        tfRegistrationKey.setTransferHandler(editor.getTransferManager().getSbkTransferHandler());
        tfRegistrationKey.setDropTarget(new DropTarget(tfRegistrationKey, DnDConstants.ACTION_LINK, new BasicSBDropHandler(), true));
    }


    /**
     * Wraps the container in a bordered gradient holder placed on a painter panel, then shows the
     * first page.
     */
    protected void init() {
        container.setOpaque(false);
        selnoVikLogo.setOpaque(false);

        GradientCanvas firstUserControlsHolder = new GradientCanvas();
        firstUserControlsHolder.setLayout(new BorderLayout());
        firstUserControlsHolder.add(container);
        // loginPainter uses a null layout, so these bounds alone position the holder at (200,30)
        // with a size of 450x320; with a layout manager they would be overridden.
        firstUserControlsHolder.setBounds(200, 30, 450, 320);

        firstUserControlsHolder.setBorder(new LineBorder(Color.gray));
        UserLoginPainter loginPainter = new UserLoginPainter();
        loginPainter.setBackground(bgColor);
        loginPainter.setLayout(null);
        loginPainter.add(firstUserControlsHolder);
        add(loginPainter);

        // The buy page is the starting state; Back returns to it from the registration page.
        showBuyPanel();
    }

    /**
     * Wires the page navigation, the key validation and the two activation paths.
     */
    protected void initListeners() {
        btnBuy.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The purchase address comes from settings. If the browser cannot be
                        // opened, the error dialog shows the URL so the user can open it by hand.
                        String url = SelnovikConstants.SETTINGS.getString("url.buy");
                        try {
                            Browser.openURL(url);
                        } catch (Exception ex) {
                            String message1 = LocaleBundle.loadText("sb.ui.login.FirstTimeWizard.HelpUrlError") + ' ' + url;
                            String title = LocaleBundle.loadText("dlg.LoginWindow.Title");
                            JOptionPane.showMessageDialog(owner, message1, title, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });

        btnNext.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showRegisterPanel();
                    }
                });

        btnBack.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showBuyPanel();
                    }
                });

        btnRegister.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The success page appears only when register returns true; on false the
                        // registration page stays as it is, with no message.
                        if (register()) {
                            showSuccessPanel();
                        }
                    }
                });

        btnOk.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Only hides the owner; restarting is left to the Restart Now button or
                        // the confirmation in checkActivation.
                        owner.setVisible(false);
                    }
                });

        btnRestartNow.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        owner.setVisible(false);
                        new RestartThread(editor).start();
                    }
                });

        // Revalidates on every text insert and removal. changedUpdate is left empty because
        // attribute changes do not alter the key text.
        tfRegistrationKey
                .getDocument()
                .addDocumentListener(
                        new DocumentListener() {
                            public void insertUpdate(DocumentEvent e) {
                                checkRegistrationAvailability();
                            }

                            public void removeUpdate(DocumentEvent e) {
                                checkRegistrationAvailability();
                            }

                            public void changedUpdate(DocumentEvent e) {
                            }
                        });

        // One listener serves both the button and the updater; comparing the event source decides
        // between starting an update and handling its result.
        ActionListener activationListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (e.getSource().equals(btnActivateOnline)) {
                            handleActivation();
                        } else if (e.getSource().equals(updater)) {
                            checkActivation(e);
                        }
                    }
                };
        updater.addListener(activationListener);
        btnActivateOnline.addActionListener(activationListener);
    }

    /**
     * Starts the online key update; its outcome arrives later as an event and is handled by
     * checkActivation.
     */
    protected void handleActivation() {
        updater.update();
    }

    /**
     * NO_NEW_KEYS and FAILURE each show a warning titled after the enclosing Dialog or Frame and
     * return early. Any other result, or an event that is not an UpdateKeysEvent, goes on to the
     * user lookup.
     */
    protected void checkActivation(ActionEvent e) {
        if (e instanceof KeysUpdater.UpdateKeysEvent) {
            KeysUpdater.UpdateKeysEvent.Result result =
                    ((KeysUpdater.UpdateKeysEvent) e).getResult();
            if (result.equals(KeysUpdater.UpdateKeysEvent.Result.NO_NEW_KEYS)) {
                Window parent = SwingUtilities.getWindowAncestor(this);
                String title =
                        (parent instanceof Dialog)
                                ? ((Dialog) parent).getTitle()
                                : ((Frame) parent).getTitle();
                JOptionPane.showMessageDialog(
                        this,
                        LocaleBundle.getText("sb.ui.KeyChainDialog.NoKeysInAccount"),
                        title,
                        JOptionPane.WARNING_MESSAGE);
                return;
            } else if (result.equals(KeysUpdater.UpdateKeysEvent.Result.FAILURE)) {
                Window parent = SwingUtilities.getWindowAncestor(this);
                String title =
                        (parent instanceof Dialog)
                                ? ((Dialog) parent).getTitle()
                                : ((Frame) parent).getTitle();
                JOptionPane.showMessageDialog(
                        this,
                        LocaleBundle.getText("sb.ui.KeyChainDialog.WrongKey"),
                        title,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // The transaction opens before the lookup, and the finally block commits it whether the
        // lookup succeeds, finds nothing or throws.
        DaoManager.startTransaction();
        try {
            // The source cast holds because the shared listener calls this method only when the
            // source equals updater.
            List<String> emails = ((KeysUpdater) e.getSource()).getEmails();
            User selectedUser = null;
            // The first email with a stored user wins. For example, with emails [a, b] where only
            // b has a user, b is chosen; if none matches, no dialog appears.
            for (String email : emails) {
                selectedUser = DaoManager.getUserDao().findByEmail(email);
                if (selectedUser != null) break;
            }
            if (selectedUser != null) {
                // The found user is cast to SelnovikUser before initialization, so findByEmail is
                // expected to return that subtype here.
                Initializer.initialize((SelnovikUser) selectedUser);

                String message1 =
                        LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.Restart");
                Window window = SwingUtilities.getWindowAncestor(this);
                String title =
                        (window instanceof Dialog)
                                ? ((Dialog) window).getTitle()
                                : ((Frame) window).getTitle();
                int result =
                        JOptionPane.showConfirmDialog(
                                this, message1, title, JOptionPane.YES_NO_OPTION);
                // The restart runs only on Yes; No or closing the dialog leaves the application
                // running with the new keys initialized.
                if (result == JOptionPane.YES_OPTION) {
                    new RestartThread(editor).start();
                }
            }
        } catch (Exception e1) {
            Logger.getLogger(getClass()).error("", e1);
        }
        finally {
            DaoManager.commitTransaction();
        }
    }

    /**
     * Normalizes the key the same way register does: trimmed, dashes removed, upper-cased, so "
     * ab12-cd34 " becomes "AB12CD34".
     */
    protected void checkRegistrationAvailability() {
        String regname = "";
        String key = tfRegistrationKey.getText().trim().replaceAll("-", "").toUpperCase();
        // The check is posted with invokeLater, so it runs after the document event has been
        // delivered and updates the button and label on the event thread.
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        btnRegister.setEnabled(validateRegistration("", key));
                    }
                });
    }

    /**
     * Accepts keys that pass either the pro check or the pro-upgrade check. The label is filled
     * only when parseKey also returns a key; otherwise the result is still true and the label
     * stays blank.
     */
    private boolean validateRegistration(String fullName, String regKey) {
        lblFullName.setText(" ");

        if (Registration.validate_pro(regKey) || Registration.validate_pro_upgrade(regKey)) {
            Key key = KeyManager.parseKey(regKey);
            if (key != null) {
                String firstName = KeyManager.getFirstName(regKey);
                String lastName = KeyManager.getLastName(regKey);
                String email = KeyManager.getEmail(regKey);
                // MessageFormat fills {0} {1} ({2}) with the first name, last name and email, and
                // the label shows them in bold HTML.
                lblFullName.setText(MessageFormat.format("<html><b>{0} {1} " + '(' + "{2}" + ')' + "</b></html>", firstName, lastName, email));
            }
            return true;
        }

        return false;
    }

    /**
     * Lays out five rows: the message, Buy, the register hint, a filler and Next. The filler's
     * weighty of 1 takes the extra height, which pins Next to the bottom right in column 1.
     */
    public void showBuyPanel() {
        JPanel filler = new JPanel();
        filler.setOpaque(false);

        container.removeAll();

        container.add(upgradeMessage,
                new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 0, 5), 0, 0));
        container.add(btnBuy,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
        container.add(nextRegisterMessage,
                new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        container.add(filler,
                new GridBagConstraints(0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        container.add(btnNext,
                new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // After removeAll/add on a shown container, Swing does not lay out again by itself;
        // without these calls the old page would stay on screen.
        invalidate();
        validate();
        repaint();
    }

    /**
     * Shows the key row, the owner label and a button strip. Rows 1 and 2 are left empty, and
     * GridBagLayout collapses them.
     */
    public void showRegisterPanel() {
        container.removeAll();

        JLabel lblName = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.FullName");
        lblName.setOpaque(false);

        JLabel lblRegistrationKey = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.RegistrationKey");
        lblRegistrationKey.setOpaque(false);

        String directionsLabel = LocaleBundle.loadText("sb.ui.login.RegistrationDialog.Directions");
        JLabel directions = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.Directions");

        JPanel filler = new JPanel();
        filler.setOpaque(false);

        JPanel filler2 = new JPanel();
        filler2.setOpaque(false);

        // Back, Activate Online and Register sit side by side in the filler panel's default
        // FlowLayout in column 2.
        filler2.add(btnBack);
        filler2.add(btnActivateOnline);
        filler2.add(btnRegister);

        // Register starts disabled each time this page is shown; only a change in the key field
        // enables it again.
        btnRegister.setEnabled(false);

        container.setOpaque(false);
        container.setLayout(new GridBagLayout());
        container.add(directions,
                new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 2), 0, 0));
        container.add(lblRegistrationKey,
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 10, 5, 2), 0, 0));
        container.add(tfRegistrationKey,
                new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 5, 10), 0, 0));
        container.add(lblFullName,
                new GridBagConstraints(0, 4, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 10), 0, 0));
        container.add(filler,
                new GridBagConstraints(0, 5, 3, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 10, 5, 2), 0, 0));
        container.add(filler2,
                new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        invalidate();
        validate();
        repaint();
    }

    /**
     * Refreshes the editor's register and upgrade menu entries before rebuilding the page, so the
     * menu reflects the new registration.
     */
    public void showSuccessPanel() {
        container.removeAll();
        editor.getEditorMenuBar().refreshRegisterAndUpgrade();

        JPanel filler1 = new JPanel();
        filler1.setOpaque(false);

        JPanel filler2 = new JPanel();
        filler2.setOpaque(false);

        // Relabels the shared Ok button with the restart-later text; it still only hides the
        // owner, and the new label remains on the button afterward.
        btnOk.setText(LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.RestartLaterBtn"));

        container.add(successMessage,
                new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        container.add(filler1,
                new GridBagConstraints(0, 3, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        // This filler has weightx 1 in column 0, so it takes the spare width and pushes Restart
        // Now and Ok to the right edge.
        container.add(filler2,
                new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        container.add(btnRestartNow,
                new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        container.add(btnOk,
                new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        invalidate();
        validate();
        repaint();
    }

    /**
     * Normalizes the key like checkRegistrationAvailability and tries the pro check first, then
     * the pro-upgrade check. Both branches create the user in a transaction and reset and re-fetch
     * Selnovik's registration info after the commit.
     */
    protected boolean register() {
        String regKeySignature =
                tfRegistrationKey
                        .getText()
                        .trim()
                        .replaceAll("-", "")
                        .toUpperCase();
        String userName = " ";

        if (Registration.validate_pro(regKeySignature)) {
            try {
                DaoManager.startTransaction();
                UserManager.createUser(regKeySignature);
                DaoManager.commitTransaction();
                Selnovik.resetRegInfo();
                Selnovik.getRegInfo();
                return true;
            } catch (KeyException e) {
                // A KeyException from user creation is logged at debug level only, and control
                // falls through to return false.
                Logger.getLogger(getClass()).debug("", e);
            }
        }
        else if (Registration.validate_pro_upgrade(regKeySignature)){
            try {
                DaoManager.startTransaction();
                UserManager.createUser(regKeySignature);
                DaoManager.commitTransaction();
                Selnovik.resetRegInfo();
                Selnovik.getRegInfo();
                return true;
            } catch (KeyException e) {
                Logger.getLogger(getClass()).debug("", e);
            }
        }
        return false;
    }

}
