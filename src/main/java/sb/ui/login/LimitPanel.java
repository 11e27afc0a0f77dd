/*
 * Builds the swappable content of the trial and licence window. On construction it picks one of
 * three layouts (first run, trial running, trial expired) from the registration state. Later it
 * swaps in login, registration or success layouts by clearing and refilling the shared `container`
 * grid. Every button and the KeysUpdater report to one ButtonsHandler, which dispatches by event
 * source to the handle methods. Those methods set `modalResult`, `selectedUser` and `reader`,
 * which the caller reads through the getters after `owner` has been hidden or disposed. Purchase
 * and store texts are styled documents whose link runs carry a URL under the attribute key sbwl;
 * LinkListener opens that URL.
 */
package sb.ui.login;

import com.selnovik.key.KeyException;
import com.selnovik.key.KeyManager;
import com.selnovik.key.KeysUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import sb.Registration;
import sb.Selnovik;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.kit.XMLStyledDocument;
import sb.model.BookMetadata;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.SelnovikUser;
import sb.model.User;
import sb.ui.KeyChainDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.RestartThread;
import sb.ui.exim.ExportFileUI;
import sb.util.Browser;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.RegistrationInfo;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Dialog to operate with trial details of application.
 *
 */
public class LimitPanel extends JPanel
{   
	/**
	 * Action-map name that ties the Enter keystroke to the OK click. initControls registers the
	 * same string in three input maps, so all of them resolve to the one action.
	 */
	protected static final String ENTER_KEY = "ENTER";
	
	/**
	 * Placeholder in the no-key text that is replaced by the number of trial days left. The splice
	 * code skips exactly three characters after the match, which equals this marker's length.
	 */
	protected static final String MARKER = "[x]";
	
    /**
     * Window that hosts this panel and is hidden and disposed to end the dialog. When the trial is
     * not expired, initTrialGUI casts it to RootPaneContainer to set the default button, so it
     * must be such a window in that case.
     */
    protected Window owner;
    /**
     * Stays true until resetAsRegister clears it. While true, showRegistrationPanel shows
     * Activate, Register and Cancel buttons, and register() shows the success layout instead of
     * closing the window.
     */
    protected boolean isFromHelp = true;
    protected JTextArea message = WidgetManager.getTextArea();
    protected JButton btnPurchase       = WidgetManager.getTextButton("sb.ui.login.LimitDialog.PurchaseButton");
    protected JButton btnContinue       = WidgetManager.getTextButton("sb.ui.login.LimitDialog.ContinueButton");
    protected JButton btnRegister       = WidgetManager.getTextButton("sb.ui.login.LimitDialog.RegisterButton");
    protected JButton btnReader         = WidgetManager.getTextButton("sb.ui.login.LimitDialog.ReaderButton");
    protected JButton btnActivateOnline = WidgetManager.getButton("sb.ui.login.LimitDialog.ActivateOnline");
    protected JButton btnExport         = WidgetManager.getTextButton("sb.ui.login.LimitDialog.ExportButton");
    protected JButton btnExit           = WidgetManager.getTextButton("sb.ui.login.LimitDialog.ExitButton");
    private JLabel selnoVikLogo = WidgetManager.getIconLabel("dlg.Login.spslogo");
    protected JLabel lblWelcome = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.Welcome2");
    protected JLabel lblNeedKey = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.NeedKey");
    protected JLabel lblRegister = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.RegisterSelnovik");
    protected JLabel lblReady = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.ReadyToRegister");
    protected JLabel lblRegTrialDaysLeft = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.TrialRegisterDaysLeft");
    protected JLabel lblSelectAuthorKey = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.SelectAuthorKey");
    protected JLabel lblUserName      = WidgetManager.getTextLabel("lbl.LoginWindow.UserName");
    protected JRadioButton rdbHaveKey = WidgetManager.getRadioButton("sb.ui.login.LimitDialog.rdbHaveKey");
    protected JRadioButton rdbNoKey   = WidgetManager.getRadioButton("sb.ui.login.LimitDialog.rdbNoKey");
    /**
     * Label text is copied from the radio before initControls clears the radio's own text. This
     * lets long labels wrap in a text area, and a click on the area selects the radio.
     */
    protected JTextArea haveKeyTa  = new JTextArea(rdbHaveKey.getText());
    /**
     * Same arrangement as haveKeyTa, but its click only selects the radio while trial days remain.
     */
    protected JTextArea noKeyTa    = new JTextArea(rdbNoKey.getText());
    protected JTextArea endMsg     = new JTextArea(LocaleBundle.getText("sb.ui.login.LimitDialog.StartMessage2"));
    /**
     * Shared key-entry panel placed in several layouts. A listener on its key field document keeps
     * btnRegister enabled only while the typed key validates.
     */
    protected RegistrationPanel registrationPanel = new RegistrationPanel();
    /**
     * The single GridBag panel whose children every show method removes and rebuilds. Only one
     * layout is visible at a time.
     */
    protected JPanel container = new JPanel(new GridBagLayout());
    protected JComboBox cmbUser = WidgetManager.getComboBox();
    protected JButton btnOk     = WidgetManager.getButton("btn.Default.Ok");
    protected JButton btnCancel = WidgetManager.getButton("btn.Default.Cancel");
    /**
     * Result user, set by handleOk, register and checkActivation. It stays null when none of them
     * picked or created a user.
     */
    protected User selectedUser;
    protected static final Color bgColor = new Color(217, 216, 205);
    /**
     * Purchase text pane reused by the initPurchase variants. Each variant installs a fresh
     * SBEditorKit, and JEditorPane then swaps in a new document, so earlier text is not kept.
     */
    protected JEditorPane msgPurchase = new JEditorPane();
    protected JButton btnRestartNow = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.RestartNowBtn");
    protected JButton btnRestartLater = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.RestartLaterBtn");
    /**
     * True only after startReader. register and checkActivation set it back to false, and isReader
     * exposes it.
     */
    private boolean reader;
    protected JLabel lblClickTry = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.ClickTryMsg");
    protected JLabel lblPurchaseMsg = WidgetManager.getTextLabel("sb.ui.login.LimitDialog.PurchaseMsg");
    /**
     * Starts as CANCEL_OPTION. handleOk, handleRegister and a successful activation in
     * checkActivation set it to OK_OPTION; Cancel, Restart later, Continue and Reader leave it
     * unchanged.
     */
    private int modalResult = JOptionPane.CANCEL_OPTION;
    /**
     * Registration info captured when the panel is built and assigned only here.
     * validateRegistration reads its isTrial flag to decide whether trial keys count.
     */
    protected RegistrationInfo ri = Selnovik.getRegInfo();
    private Editor editor;
    /**
     * One handler instance shared by every button and by the updater, so all user actions funnel
     * through a single dispatch method.
     */
    protected ActionListener actionListener = new ButtonsHandler();
    /**
     * Online key updater bound to the owner window. initListeners registers actionListener with
     * it, so its result events reach checkActivation.
     */
    protected KeysUpdater updater; 
    /**
     * Set by showRegistrationPanel. checkActivation offers an immediate restart for a pro-level
     * key only when this is true.
     */
    private boolean fromRegisterMenu;
    
    public LimitPanel(Window owner, Editor editor, boolean reader)
    {
        // The order of the calls below matters. The updater must exist before initListeners
        // registers with it, and initTrialGUI runs last because it builds the first layout from
        // controls that initControls has already styled.
        super(new BorderLayout());
        this.owner = owner;
        this.reader = reader;
        this.editor = editor;
        this.updater = new KeysUpdater(owner, true);
        this.initControls();
        this.initListeners();
        this.initTrialGUI();
    }
    
    
    /** 
     * Init controls. 
     */
    protected void initControls()
    {
        // Gives OK and Cancel a common size so they line up when shown together.
        SDialog.alignSizes(new JComponent[]{btnOk, btnCancel});
        this.setBackground(bgColor);
        Font font16 = new Font("SansSerif", Font.BOLD, 16);
        lblWelcome.setFont(font16);
        lblWelcome.setOpaque(false);

        lblReady.setFont(font16);
        lblReady.setOpaque(false);

        lblRegTrialDaysLeft.setFont(font16);
        lblRegTrialDaysLeft.setOpaque(false);

        lblNeedKey.setFont(font16);
        lblNeedKey.setOpaque(false);

        lblRegister.setFont(font16);
        lblRegister.setOpaque(false);

        lblSelectAuthorKey.setFont(font16);
        lblSelectAuthorKey.setOpaque(false);

        Font font12Bold = new Font("SansSerif", Font.BOLD, 12);
        rdbHaveKey.setFont(font12Bold);
        rdbHaveKey.setOpaque(false);

        rdbNoKey.setFont(font12Bold);
        rdbNoKey.setOpaque(false);

        // Clears the radio's caption, which now lives only in haveKeyTa. The text area was created
        // from the caption before this line ran.
        rdbHaveKey.setText("");
        Font font12 = new Font("SansSerif", Font.PLAIN, 12);
        haveKeyTa.setFont(font12);
        haveKeyTa.setEditable(false);
        haveKeyTa.setFocusable(false);
        haveKeyTa.setOpaque(false);
        haveKeyTa.setWrapStyleWord(true);
        haveKeyTa.setLineWrap(true);

        rdbNoKey.setText("");
        noKeyTa.setFont(font12);
        noKeyTa.setEditable(false);
        noKeyTa.setFocusable(false);
        noKeyTa.setOpaque(false);
        noKeyTa.setWrapStyleWord(true);
        noKeyTa.setLineWrap(true);

        // Clicking the wrapped label acts like clicking the radio button itself.
        haveKeyTa.addMouseListener(
                new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        rdbHaveKey.setSelected(true);
                    }
                }
        );

        noKeyTa.addMouseListener(
                new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        // Selection from the label is ignored once the trial has 0 or fewer days
                        // left, so the no-key choice cannot be picked after the trial ends.
                        if (Selnovik.getTrialDaysLeft() > 0)
                        {
                            rdbNoKey.setSelected(true);
                        }
                    }
                }
        );
        
        // Grouping makes the two radios mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(rdbHaveKey);
        bg.add(rdbNoKey);

        Font font10 = new Font("SansSerif", Font.PLAIN, 10);
        message.setFont(font10);
        message.setEditable(false);
        message.setFocusable(false);
        message.setOpaque(false);
        message.setWrapStyleWord(true);
        message.setLineWrap(true);

        endMsg.setFont(font10);
        endMsg.setEditable(false);
        endMsg.setFocusable(false);
        endMsg.setOpaque(false);
        endMsg.setWrapStyleWord(true);
        endMsg.setLineWrap(true);
        
        // Enter is registered in all three input maps so the binding fires whether focus is on the
        // panel, inside it, or anywhere else in the window.
        InputMap focusedInputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap windowInputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        InputMap allInputMap = this.getInputMap(JComponent.WHEN_FOCUSED);
        
        ActionMap actionMap = this.getActionMap();
                                
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        focusedInputMap.put(ks, ENTER_KEY);
        windowInputMap.put(ks, ENTER_KEY);
        allInputMap.put(ks, ENTER_KEY);
        
        actionMap.put(ENTER_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Enter clicks OK only while the user combo is displayable. Only showLoginPanel
                // adds the combo to the container, so Enter has no effect here in the other
                // layouts.
                if (cmbUser.isDisplayable())
                {
                    btnOk.doClick();
                }
            }
        });
    }
    
    
    /** 
     * Make initial GUI. 
     */
    protected void initTrialGUI()
    {
        container.setOpaque(false);
        selnoVikLogo.setOpaque(false);

        // The content grid sits inside a gradient holder. The holder is placed at absolute bounds
        // inside the painter, whose layout is null.
        GradientCanvas firstUserControlsHolder = new GradientCanvas();
        firstUserControlsHolder.setLayout(new BorderLayout());
        firstUserControlsHolder.add(container);
        
        // Mac and Unix get a larger holder (530x400 instead of 450x340), always at offset 200,30.
        if (!Platform.isMac() && !Platform.isUnix())
        {
            firstUserControlsHolder.setBounds(200, 30, 450, 340);
        }
        else
        {
            firstUserControlsHolder.setBounds(200, 30, 530, 400);
        }
        
        firstUserControlsHolder.setBorder(new LineBorder(Color.gray));

        UserLoginPainter loginPainter = new UserLoginPainter();
        loginPainter.setBackground(bgColor);

        // With a null layout, the setBounds call above alone decides the holder's position and
        // size.
        loginPainter.setLayout(null);
        loginPainter.add(firstUserControlsHolder);
        this.add(loginPainter);

        // The have-key choice is preselected in every case.
        rdbHaveKey.setSelected(true);
        String text = LocaleBundle.loadText("sb.ui.login.LimitDialog.StartMessage");
        // An expired trial disables the no-key choice and keeps the start message. Otherwise the
        // text becomes the no-key string with the day count spliced in, and Continue becomes the
        // window's default button for Enter.
        if (Selnovik.isTrialExpired())
        {
            rdbNoKey.setEnabled(false);
            noKeyTa.setEnabled(false);
        }
        else
        {
            text = LocaleBundle.loadText("sb.ui.login.LimitDialog.rdbNoKey");
            int ind = text.indexOf(MARKER);
            if (ind > -1)
            {
                // Example: text "You have [x] days" with 12 days left becomes "You have 12 days";
                // substring(ind + 3) resumes just after the three marker characters.
                text = text.substring(0, ind) + Integer.toString(Selnovik.getTrialDaysLeft()) + text.substring(ind + 3);
            }
            ((RootPaneContainer)owner).getRootPane().setDefaultButton(btnContinue);
        }
        
        message.setText(text);
        // A first-run registration state takes precedence over expiry, so a first run gets the
        // unregistered layout even when the trial has already expired.
        if (Selnovik.getRegInfo().isFirstTime())
        {
            showUnregisteredTrialPanel();
        }
        else if (Selnovik.isTrialExpired())
        {
            showExpiredTrialPanel();
        }
        else
        {
            showRegisteredTrialPanel();
        }
    }

    public void resetAsRegister()
    {
        // Switches to the register-from-menu mode. In this mode showRegistrationPanel shows a
        // single OK button and a successful register() closes the window instead of showing the
        // success layout.
        isFromHelp = false;

        String text = LocaleBundle.loadText("sb.ui.login.LimitDialog.StartMessage");
        message.setText(text);
        text = LocaleBundle.loadText("sb.ui.login.LimitDialog.rdbNoKey");
        int ind = text.indexOf(MARKER);
        int dayleft = Selnovik.getTrialDaysLeft();
        // A negative day count is clamped, so an expired trial that reports -3 days shows 0.
        if (dayleft < 0)
        {
            dayleft = 0;
        }
        if (ind > -1)
        {
            text = text.substring(0, ind) + Integer.toString(dayleft) + text.substring(ind + 3);
        }
        noKeyTa.setText(text);
        // Re-lays out and repaints at once so the replaced texts appear without waiting for
        // another layout pass.
        invalidate();
        validate();
        repaint();
    }
    
    
    /** 
     * Init listeners. 
     */
    protected void initListeners()
    {
        // All buttons share one listener; ButtonsHandler tells them apart by event source.
        this.btnContinue.addActionListener(actionListener);
        this.btnActivateOnline.addActionListener(actionListener);
        this.btnExit.addActionListener(actionListener);
        this.btnPurchase.addActionListener(actionListener);
        this.btnExport.addActionListener(actionListener);
        this.btnRegister.addActionListener(actionListener);
        this.btnOk.addActionListener(actionListener);
        this.btnReader.addActionListener(actionListener);
        this.btnCancel.addActionListener(actionListener);
        this.btnRestartLater.addActionListener(actionListener);
        this.btnRestartNow.addActionListener(actionListener);
        
        // Updater results arrive through the same listener and are routed to checkActivation.
        updater.addListener(actionListener);
        
        // Any change to the key text (insert, remove or attribute change) triggers the same
        // availability check.
        DocumentListener listener = new DocumentListener()
        {

            public void insertUpdate(DocumentEvent e)
            {
                checkRegistrationAvailability();
            }

            public void removeUpdate(DocumentEvent e)
            {
                checkRegistrationAvailability();
            }

            public void changedUpdate(DocumentEvent e)
            {
                checkRegistrationAvailability();
            }
        };
        registrationPanel.tfRegistrationKey.getDocument().addDocumentListener(listener);
    }
    

    /** 
     * Show login panel. 
     */
    protected void showLoginPanel()
    {
        // Replaces the current layout with the choose-an-author screen. The combo is emptied first
        // so repeated calls do not duplicate users.
        container.removeAll();
        cmbUser.removeAllItems();
        // The renderer shows each entry as email followed by first and last name.
        cmbUser.setRenderer(new UserRenderer());
        // The title is set only when the owner is a JFrame; dialog owners keep their title.
        if (owner instanceof JFrame)
        {
            ((Frame)owner).setTitle(lblSelectAuthorKey.getText());
        }

        cmbUser.setEditable(false);
        cmbUser.setAutoscrolls(true);

        List<SelnovikUser> users = UserManager.getUsersList();

        // Users whose code equals READERCODE are left out of the choice list.
        for (SelnovikUser user : users)
        {
            if (!user.codeEquals("READERCODE"))
            {
                cmbUser.addItem(user);
            }
        }

        // The last_login parameter is read inside its own short transaction.
        DaoManager.startTransaction();
        String lastLogin = DaoManager.getSystemParameterDao().get("last_login");
        DaoManager.commitTransaction();

        // The stored login is used only when present and non-empty; otherwise the combo keeps its
        // default selection.
        if (lastLogin != null && lastLogin.length() > 0)
        {
            cmbUser.setSelectedItem(lastLogin);
        }

        JPanel filler = new JPanel();
        filler.setOpaque(false);

        // Grid rows: 0 is the title across two columns, 1 is the name label and combo, 2 is a
        // filler with all the vertical weight, and 3 is OK at the bottom right.
        container.add(lblSelectAuthorKey, new GridBagConstraints(0,0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,   new Insets(0,5,5,5), 0,0));
        container.add(lblUserName,        new GridBagConstraints(0,1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,   new Insets(0,5,5,5), 0,0));
        container.add(cmbUser,            new GridBagConstraints(1,1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,   new Insets(0,5,5,5), 0,0));
        container.add(filler,             new GridBagConstraints(0,2, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0,0));
        container.add(btnOk,              new GridBagConstraints(1,3, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,   new Insets(0,5,5,5), 0,0));


        // Forces an immediate relayout and repaint after the children were swapped.
        this.invalidate();
        this.validate();
        this.repaint();
    }
    
    
    /** 
     * Show registration panel. 
     */
    public void showRegistrationPanel()
    {
        // Spacer panel for row 3. It is the only child with vertical weight, so it pushes the
        // button row to the bottom.
        JPanel p = WidgetManager.getPanel();
        p.setOpaque(false);

        // Marks that the registration layout has been shown, so checkActivation asks about
        // restarting when a pro key arrives.
        fromRegisterMenu = true;
        container.removeAll();

        // Grid rows: 0 is the title, 1 the store text with its link, 2 the key panel, 3 the
        // stretching spacer, and 4 a horizontal spacer followed by buttons.
        container.add(lblRegister, new GridBagConstraints(0,0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,   new Insets(0,5,0,5), 0,0));

        container.add(getStoreEditorPane(), 
                new GridBagConstraints(0,1, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,2,0,5), 0,0));
        
        container.add(registrationPanel,   new GridBagConstraints(0,2, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,   new Insets(0,0,0,0), 0,0));
        container.add(p,                   new GridBagConstraints(0,3, 4, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,   new Insets(0,0,0,0), 0,0));
        // A second spacer with horizontal weight in column 0 of row 4 pushes the buttons to the
        // right.
        p = WidgetManager.getPanel();
        p.setOpaque(false);
        container.add(p,                   new GridBagConstraints(0,4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,   new Insets(5,5,5,5), 0,0));


        // In help mode Register starts disabled until the typed key validates. Button order is
        // Cancel, Activate, Register on Mac and Activate, Register, Cancel elsewhere. In
        // register-from-menu mode only OK is added, at column 2 of row 2.
        if(isFromHelp)
        {
            btnRegister.setEnabled(false);

            if (Platform.isMac())
            {
                container.add(btnCancel,         new GridBagConstraints(1,4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,   new Insets(0,5,5,5), 0,0));
                container.add(btnActivateOnline,    new GridBagConstraints(2,4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,   new Insets(0,5,5,5), 0,0));
                container.add(btnRegister,       new GridBagConstraints(3,4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,   new Insets(0,5,5,5), 0,0));
            }
            else
            {
                container.add(btnActivateOnline,    new GridBagConstraints(1,4,1,1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0,5,5,5), 0, 0));
                container.add(btnRegister,       new GridBagConstraints(2,4,1,1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0,5,5,5), 0, 0));
                container.add(btnCancel,         new GridBagConstraints(3,4,1,1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0,5,5,5), 0, 0));
            }

        }
        else
        {
            container.add(btnOk,    new GridBagConstraints(2,2,1,1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
        }

        updater.setAddUser(true);

        this.invalidate();
        this.validate();
        this.repaint();
    }

    /**
     * Returns true at the first space-separated key that passes either check and is acceptable for
     * the current registration state. If none does, it optionally shows a warning dialog and
     * returns false.
     */
    private boolean validateRegistration(String fullName, String regKeyStr, boolean showWarning)
    {
        // Resets the owner label to a single space rather than empty text before any owner name is
        // shown.
        registrationPanel.lblFullName.setText(" ");
        boolean hasValid = false;
        // Example: "AAA BBB" checks AAA and then BBB, and stops at the first one that is accepted.
        String[] keys = regKeyStr.split(" ");
        for (String regKey : keys)
        {
            // The check that takes the full name is tried first; the key-only check runs only when
            // it fails.
            if (Registration.validate1_3(fullName, regKey))
            {
                // While the current registration is a trial, a key that also passes the trial
                // check does not count. Outside a trial, any key that passes the first check
                // counts.
                hasValid = !ri.isTrial() || !Registration.validate_trial1_3(fullName, regKey);
            }
            else if (Registration.validate(regKey))
            {
                // Parsing only feeds the owner display. A null parse leaves the label blank, but
                // acceptance is still decided by the validity checks.
                Key key = KeyManager.parseKey(regKey);
                if (key != null)
                {
                    String firstName = KeyManager.getFirstName(regKey);
                    String lastName = KeyManager.getLastName(regKey);
                    String email = KeyManager.getEmail(regKey);

                    // Shows the key owner's first name, last name and email in bold HTML under the
                    // key field.
                    registrationPanel.lblFullName.setText(MessageFormat.format(
                            "<html><b>{0} {1} ({2})</b></html>",
                            firstName, lastName, email));
                }
                hasValid = !ri.isTrial() || !Registration.validate_trial(regKey);
            }
            // A key that fails both checks leaves hasValid false, because any earlier true value
            // would already have returned.
            if (hasValid)
            {
                return true;
            }
        }
        // The live check in checkRegistrationAvailability passes false, so typing never opens a
        // dialog.
        if (showWarning)
        {
            String title = LocaleBundle.loadText("sb.ui.login.RegistrationDialog.Title");
            String msg = LocaleBundle.loadText("sb.ui.login.RegistrationDialog.InvaildKey");
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }

    /** 
     * Show unregistered trial panel. 
     */
    protected void showUnregisteredTrialPanel()
    {

        // First-run layout: welcome, key entry, a purchase and trial link text, then Reader and
        // Register buttons. The key panel's own label is hidden, and its directions text asks the
        // user to insert a key.
        registrationPanel.directions.setText(LocaleBundle.getText("sb.ui.login.LimitPanel.InsertKeyHere"));
        registrationPanel.lblRegistrationKey.setVisible(false);
        initPurchase();

        container.removeAll();

        // Row numbers are sparse (0, 9, 12, 15, 17). GridBag collapses empty rows, so the gaps
        // only fix the order.
        container.add(lblWelcome,       new GridBagConstraints(0,0, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(registrationPanel,new GridBagConstraints(0,9, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0));
        container.add(msgPurchase,      new GridBagConstraints(0,12, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,3,0,5), 0,0));

        // The glue in column 0 has all the horizontal weight and pushes the two buttons to the
        // right.
        container.add(Box.createHorizontalGlue(), new GridBagConstraints(0,15, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0,0));

        container.add(btnReader,    new GridBagConstraints(2,15, 1, 1, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0,0));
        container.add(btnRegister,  new GridBagConstraints(3,15, 1, 1, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0,0));

        JLabel l = new JLabel(" ");
        l.setOpaque(false);
        // A blank label with vertical weight 1 soaks up spare height, keeping the content at the
        // top.
        container.add(l,    new GridBagConstraints(0,17, 3, 1, 1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
        // Register stays disabled until the key field's listener finds a valid key.
        btnRegister.setEnabled(false);
    }


    /** 
     * Show registered trial panel. 
     */
    protected void showRegisteredTrialPanel()
    {
        // Layout for a registered trial: welcome, days left, Continue, key entry and the purchase
        // link only, with no trial link.
        registrationPanel.directions.setText(LocaleBundle.getText("sb.ui.login.RegistrationDialog.RegisteredTrial"));
        initPurchaseRegistered();

        container.removeAll();

        // show trial message
        String newText = this.lblRegTrialDaysLeft.getText().replaceFirst("\\[0\\]", "0");
        // The label's "[0]" is escaped because replaceFirst takes a regex. Example: 5 days left
        // turns "[0] days left" into "5 days left". At 0 or fewer days the text shows 0 and
        // Continue is disabled.
        if(Selnovik.getTrialDaysLeft() > 0)
        {
            newText = this.lblRegTrialDaysLeft.getText().replaceFirst("\\[0\\]",
                    String.valueOf(Selnovik.getTrialDaysLeft()));
        }
        else
        {
            btnContinue.setEnabled(false);
        }
        // The label keeps the substituted text, and the layout below then shows it.
        lblRegTrialDaysLeft.setText(newText);

        container.add(lblWelcome,               new GridBagConstraints(0,0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(lblRegTrialDaysLeft,      new GridBagConstraints(0,1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(btnContinue,              new GridBagConstraints(1,2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(lblReady,                 new GridBagConstraints(0,3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));

        container.add(registrationPanel,        new GridBagConstraints(0,9, 2, 1,1,0,GridBagConstraints.NORTHWEST,   GridBagConstraints.HORIZONTAL,  new Insets(0,0,0,0), 0,0));

        container.add(lblNeedKey,               new GridBagConstraints(0,11 ,2, 1, 1, 0, GridBagConstraints.NORTHWEST,  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Here msgPurchase spans only column 0, while Register sits in column 1 further down.
        container.add(msgPurchase,              new GridBagConstraints(0, 12, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 5), 0, 0));

        container.add(btnRegister,              new GridBagConstraints(1,15,1,1,1,0,  GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5), 0,0));

        JLabel l = new JLabel(" ");
        l.setOpaque(false);
        container.add(l,    new GridBagConstraints(0,17, 2, 1, 1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
        // Register stays disabled until a typed key validates.
        btnRegister.setEnabled(false);
    }

    /**
     * Expired-trial layout. It mirrors the registered-trial grid but replaces the welcome and
     * days-left rows with an expired notice and a wrapping message.
     */
    protected void showExpiredTrialPanel()
    {
        registrationPanel.directions.setText(LocaleBundle.getText("sb.ui.login.RegistrationDialog.RegisteredTrial"));
        initPurchaseRegistered();

        container.removeAll();
        JLabel lblExpired = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.lblExpiredTrial");
        String lblContinue = LocaleBundle.getText("sb.ui.login.RegistrationDialog.lblContinueEditing");
        JTextArea msgContinue = new JTextArea();
        msgContinue.setText(lblContinue);
        // The message uses the expired label's font in bold, so both rows match in family and
        // size.
        msgContinue.setFont(lblExpired.getFont().deriveFont(Font.BOLD));
        msgContinue.setOpaque(false);
        msgContinue.setLineWrap(true);
        msgContinue.setWrapStyleWord(true);
        msgContinue.setEditable(false);
        msgContinue.setFocusable(false);
        // Continue is relabelled for continuing in the reader, but a click still goes through
        // handleContinue.
        btnContinue.setText(LocaleBundle.getText("sb.ui.login.RegistrationDialog.btnContinueInReader"));

        container.add(lblExpired,             new GridBagConstraints(0,0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(msgContinue,            new GridBagConstraints(0,1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(btnContinue,            new GridBagConstraints(1,2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));
        container.add(lblReady,               new GridBagConstraints(0,3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0,0));

        container.add(registrationPanel,      new GridBagConstraints(0,9, 2, 1,1,0,GridBagConstraints.NORTHWEST,   GridBagConstraints.HORIZONTAL,  new Insets(0,0,0,0), 0,0));

        container.add(lblNeedKey,             new GridBagConstraints(0,11 ,2, 1, 1, 0, GridBagConstraints.NORTHWEST,  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        container.add(msgPurchase,            new GridBagConstraints(0, 12, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 5), 0, 0));

        container.add(btnRegister,            new GridBagConstraints(1,15,1,1,1,0,  GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5), 0,0));

        JLabel l = new JLabel(" ");
        l.setOpaque(false);
        container.add(l,    new GridBagConstraints(0,17, 2, 1, 1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
        btnRegister.setEnabled(false);

        // Revalidates the container so the newly added children are laid out.
        container.revalidate();
    }
    
    
    
    /** 
     * Check for availability. 
     */
    protected void checkRegistrationAvailability()
    {
        // The key is normalized the same way as in register(): trimmed, dashes removed and
        // upper-cased. Example: " ab-cd " becomes "ABCD".
        final String key = registrationPanel.tfRegistrationKey.getText().trim().replaceAll("-","").toUpperCase();

        // Validation and button enabling run in a later event-queue turn, not inside the document
        // notification. The check uses an empty full name and no warning.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                boolean isEnabled = validateRegistration("", key, false);

                btnRegister.setEnabled(isEnabled);
            }
        });
    }

    /**
     * Builds a fresh link style: the buy URL from settings under sbwl, the weblink colour,
     * underline and Lucida Sans. Callers may overwrite sbwl on the returned set, as initPurchase
     * does for the trial link.
     */
    private static SimpleAttributeSet createUrlAttrs()
    {
        SimpleAttributeSet urlAttrs = new SimpleAttributeSet();
        urlAttrs.addAttribute("sbwl", SelnovikConstants.SETTINGS.getString("url.buy"));
        StyleConstants.setForeground(urlAttrs, SBDocument.WEBLINK_COLOR);
        StyleConstants.setUnderline(urlAttrs, true);
        StyleConstants.setFontFamily(urlAttrs, "Lucida Sans");
        return urlAttrs;
    }
    
    
    /** 
     * Init purchase link. 
     */
    private void initPurchase()
    {
        // A new kit gives a new document, so repeated calls do not pile up text.
        msgPurchase.setEditorKit(new SBEditorKit());
        msgPurchase.setFocusable(false);
        msgPurchase.setEditable(false);
        
        // The cast relies on SBEditorKit creating an XMLStyledDocument.
        XMLStyledDocument doc = (XMLStyledDocument) msgPurchase.getDocument();

        SimpleAttributeSet textAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(textAttrs, new JLabel().getFont().getFamily());

        String text = LocaleBundle.getText("sb.ui.login.LimitDialog.PurchaseOrTrialText");
        // Both placeholder offsets are taken from the original template. The steps below assume
        // both are present and that [0] comes before [1].
        int indexPurchase = text.indexOf("[0]");
        int indexFreeTrial = text.indexOf("[1]");

        try 
        {
            doc.superInsertString(doc.getLength(), text, textAttrs);
            // Removing "[0]" and inserting the purchase text shifts everything after it, so the
            // trial offset is corrected by -3 and then by the purchase text's length. Example: in
            // "Buy [0] or [1]." [1] is at 11; with "here" it moves to 11 - 3 + 4 = 12.
            doc.superRemove(indexPurchase, 3);
            // insert purchase
            String purchaseText = LocaleBundle.getText("sb.ui.login.LimitDialog.BuyOneText");
            doc.superInsertString(indexPurchase, purchaseText, createUrlAttrs());
            indexFreeTrial -= 3;
            indexFreeTrial += purchaseText.length();
            // insert trial
            String freeTrialText = LocaleBundle.getText("sb.ui.login.LimitDialog.GetTrialText");
            doc.superRemove(indexFreeTrial, 3);
            // A separate attribute set is made with sbwl replaced by the trial URL, so the
            // purchase run keeps the buy URL.
            MutableAttributeSet urlAttrs = createUrlAttrs();
            urlAttrs.addAttribute("sbwl", SelnovikConstants.SETTINGS.getString("url.trial"));
            doc.superInsertString(indexFreeTrial, freeTrialText, urlAttrs);
        }
        catch (BadLocationException ex)
        {
            // A bad offset is only printed; the pane keeps whatever text was inserted up to that
            // point.
            ex.printStackTrace();
        }
        
        doc.setEnabled(false);
        // The listener shows a hand cursor over link runs and opens their URL on click.
        LinkListener lst = new LinkListener();
        msgPurchase.addMouseListener(lst);
        msgPurchase.addMouseMotionListener(lst);
        msgPurchase.setOpaque(false);
    }
    
    /** 
     * Init purchase link for registered user. 
     */
    private void initPurchaseRegistered()
    {
        // Same template as initPurchase, but only the purchase link is kept.
        msgPurchase.setEditorKit(new SBEditorKit());
        XMLStyledDocument doc = (XMLStyledDocument) msgPurchase.getDocument();

        SimpleAttributeSet textAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(textAttrs, new JLabel().getFont().getFamily());

        String text = LocaleBundle.getText("sb.ui.login.LimitDialog.PurchaseOrTrialText");
        int indexPurchase = text.indexOf("[0]");
        int indexFreeTrial = text.indexOf("[1]");

        try 
        {
            doc.superInsertString(doc.getLength(), text, textAttrs);
            // Removes everything from the start of [0] to the end of [1], which is indexFreeTrial
            // + 3 - indexPurchase characters. Example: "Buy [0] or [1]." loses 11 + 3 - 4 = 10
            // characters, leaving "Buy ." before "here" is inserted at 4.
            doc.superRemove(indexPurchase, indexFreeTrial + 3  - indexPurchase);
            // insert purchase
            String purchaseText = LocaleBundle.getText("sb.ui.login.LimitDialog.BuyOneText");
            doc.superInsertString(indexPurchase, purchaseText, createUrlAttrs());
        }
        catch (BadLocationException ex)
        {
            ex.printStackTrace();
        }

        // Same link listener wiring as initPurchase, so the remaining purchase link is clickable.
        doc.setEnabled(false);
        LinkListener lst = new LinkListener();
        msgPurchase.addMouseListener(lst);
        msgPurchase.addMouseMotionListener(lst);
        msgPurchase.setOpaque(false);
    }

    private void initPurchaseExpired()
    {
        // The text takes its font name and size from lblClickTry so it matches that label.
        SimpleAttributeSet textAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(textAttrs, lblClickTry.getFont().getFontName());
        StyleConstants.setFontSize(textAttrs, lblClickTry.getFont().getSize());
        msgPurchase.setEditorKit(new SBEditorKit());
        msgPurchase.setOpaque(false);
        msgPurchase.setEditable(false);
        XMLStyledDocument doc = (XMLStyledDocument) msgPurchase.getDocument();

        String text = LocaleBundle.getText("sb.ui.login.LimitDialog.PurchaseFromTrialExpired");
        String text1 = LocaleBundle.getText("sb.ui.login.LimitDialog.TrialExpired") + '\n';
        String linktext = LocaleBundle.getText("sb.ui.login.LimitDialog.PurchaseFromTrialExpiredLinkText");
        // The template goes in first, and its [0] is replaced by the link text only when present.
        // The expired header plus a newline is prepended last, so the offset found in the template
        // is still correct when the link is inserted.
        doc.superInsertString(0, text, textAttrs);
        int index = text.indexOf("[0]");
        if (index >= 0)
        {
            try
            {
                doc.superRemove(index, 3);
                doc.superInsertString(index, linktext, createUrlAttrs());
            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
        }
        doc.superInsertString(0, text1, textAttrs);

        doc.setEnabled(false);
        LinkListener lst = new LinkListener();
        msgPurchase.addMouseListener(lst);
        msgPurchase.addMouseMotionListener(lst);
        msgPurchase.setOpaque(false);
    }
    
    
    /** 
     * Register user. 
     */
    protected void register()
    {
        // Normalized the same way as in checkRegistrationAvailability, so a key that enabled
        // Register is read identically here.
        String regKeyStr = registrationPanel.tfRegistrationKey.getText().trim().replaceAll("-","").toUpperCase();

        // The assert is checked only when assertions are enabled in the JVM.
        assert regKeyStr != null && regKeyStr.length() > 0;

        // Every space-separated key is processed, and each accepted key creates a user in its own
        // transaction. selectedUser ends as the last user created.
        String[] keys = regKeyStr.split(" ");
        try
        {
            for (String regKeySignature : keys)
            {
                // A key that fails validate is accepted only if it parses to the SB_UPGRADE level.
                // A KeyException from parsing is caught outside the loop, so the remaining keys
                // are skipped.
                if (Registration.validate(regKeySignature)) 
                {
                    DaoManager.startTransaction();
                    selectedUser = UserManager.createUser(regKeySignature);
                    DaoManager.commitTransaction();
                }
                else
                {
                    Key tmpKey = KeyManager.parseKey(regKeySignature);
                    if (tmpKey.getLevel().equals(Level.SB_UPGRADE))
                    {
                        DaoManager.startTransaction();
                        selectedUser = UserManager.createUser(regKeySignature);
                        DaoManager.commitTransaction();
                    }
                }
            }
        }
        catch (KeyException e)
        {
            Logger.getLogger(getClass()).debug("", e);
        }


        // Drops and reloads the global registration info so later checks see the new registration.
        Selnovik.resetRegInfo();
        Selnovik.getRegInfo();

        // With reader cleared, the branch below depends only on isFromHelp. Help mode shows the
        // success layout and hides the editor's Register menu item when an editor exists;
        // otherwise the window closes.
        reader = false;

        if (isFromHelp || reader)
        {
            showSuccessPanel();
            if (editor != null)
            {
                editor.getEditorMenuBar().getRegisterMenuItem().setVisible(false);
            }
        }
        else
        {
            hideDialog();
        }
    }


    /** 
     * Show success message. 
     */
    public void showSuccessPanel()
    {
        // Replaces the layout with a success message and Restart now and Restart later buttons.
        container.removeAll();

        JTextArea successMessage = WidgetManager.getTextArea();

        Font font12 = new Font("SansSerif", Font.BOLD, 16);
        successMessage.setFont(font12);
        successMessage.setEditable(false);
        successMessage.setFocusable(false);
        successMessage.setOpaque(false);
        successMessage.setWrapStyleWord(true);
        successMessage.setLineWrap(true);
        successMessage.setText(LocaleBundle.getText("sb.ui.login.LimitPanel.messageRegister"));

        JPanel filler = new JPanel();
        filler.setOpaque(false);

        JPanel filler2 = new JPanel();
        filler2.setOpaque(false);

        btnOk.setText(LocaleBundle.getText("sb.ui.login.UpgradeToProPanel.RestartLaterBtn"));

        container.add(successMessage,       new GridBagConstraints(0,0,3,1,1,0,GridBagConstraints.NORTHWEST,   GridBagConstraints.HORIZONTAL,  new Insets(5,5,0,5), 0,0));

        // The filler has all the vertical weight and filler2 all the horizontal weight, pinning
        // the two buttons to the bottom right.
        container.add(filler,               new GridBagConstraints(0,3, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,  GridBagConstraints.BOTH, new Insets(5,5,0,5), 0,0));
        container.add(filler2,              new GridBagConstraints(0, 4,1,1,1,0,GridBagConstraints.SOUTHEAST,   GridBagConstraints.HORIZONTAL,  new Insets(5,5,5,5), 0,0));
        // Restart now goes to handleRestart; Restart later only closes the window.
        container.add(btnRestartNow,        new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.SOUTHEAST,   GridBagConstraints.NONE,        new Insets(5,5,5,5), 0,0));
        container.add(btnRestartLater,      new GridBagConstraints(2,4,1,1,0,0,GridBagConstraints.SOUTHEAST,   GridBagConstraints.NONE,        new Insets(5,5,5,5), 0,0));

        this.invalidate();
        this.validate();
        this.repaint();
    }
    
    
    /** 
     * Get selected user. Can be null when click OK button without selection.
     * 
     * @return user.
     */
    public User getSelectedUser()
    {
        return selectedUser;
    }
    
    
    
    /** 
     * Composes styled store link text.
     * 
     * @return link editor pane.
     */
    private static JEditorPane getStoreEditorPane()
    {
        // The default label font supplies the family and size for both the plain and bold styles.
        Font font1 = new JLabel("").getFont();
        JEditorPane storePane = new JEditorPane();
        storePane.setEditorKit(new SBEditorKit());
        XMLStyledDocument doc = (XMLStyledDocument)storePane.getDocument();

        SimpleAttributeSet textAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(textAttrs, font1.getFontName());
        StyleConstants.setFontSize(textAttrs, font1.getSize());
        SimpleAttributeSet boldTextAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(boldTextAttrs, font1.getFontName());
        StyleConstants.setBold(boldTextAttrs, true);        
        StyleConstants.setFontSize(boldTextAttrs, font1.getSize());

        // Text order: first message, a blank line, the store message plus a space, then the store
        // link carrying the buy URL.
        doc.superInsertString(doc.getLength(),
                LocaleBundle.getText("sb.ui.login.LimitDialog.RegisterSelnovik.message1") + "\n\n",
                textAttrs);
         doc.superInsertString(doc.getLength(),
                LocaleBundle.getText("sb.ui.login.LimitDialog.RegisterSelnovik.messageStore") + ' ',
                textAttrs);

        SimpleAttributeSet urlAttrs = createUrlAttrs();

        doc.superInsertString(doc.getLength(),
                LocaleBundle.getText("sb.ui.login.LimitDialog.RegisterSelnovik.LinkStore"),
                urlAttrs);        

        // Each call builds a new pane with its own link listener; showRegistrationPanel calls it
        // on every display.
        doc.setEnabled(false);

        LinkListener lst = new LinkListener();
        storePane.addMouseListener(lst);
        storePane.addMouseMotionListener(lst);
        storePane.setOpaque(false);

        return storePane;
    }
    
    
    /** 
     * Allows to indicate what is selected dialog choice.
     * 
     * @return see {@link JOptionPane} for possible values.
     */
    public int getModalResult()
    {
        return modalResult;
    }
    
    
    /** 
     * Returns true if user selected to begin reading without any author.
     * 
     * @return true if user selected to begin reading without any author.
     */
    public boolean isReader()
    {
        return reader;
    }


    protected void handleRestart()
    {
        // The window is closed before the restart thread starts, using the same editor reference.
        hideDialog();
        new RestartThread(editor).start();
    }

    protected void hideDialog()
    {
        // Hides and then disposes the owner, which ends the dialog for whoever is waiting on it.
        owner.setVisible(false);
        owner.dispose();
    }

    protected static void handleExit()
    {
        // Terminates the whole JVM with status 0.
        System.exit(0);
        Selnovik.addWorkTime(System.currentTimeMillis() - Selnovik.getStartTime());
    }

    protected void handlePurchase()
    {
        try
        {
            // If opening the buy URL succeeds the application exits. If it throws, an error dialog
            // shows the URL and the application keeps running.
            Browser.openURL(SelnovikConstants.SETTINGS.getString("url.buy"));
            System.exit(0);
        }
        catch (Exception ex)
        {
            String message = LocaleBundle.loadText("sb.ui.login.FirstTimeWizard.HelpUrlError") + ' '
                + SelnovikConstants.SETTINGS.getString("url.buy");
            String title = LocaleBundle.loadText("dlg.LoginWindow.Title");

            JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    protected void handleExport()
    {
        Collection<String> bookCodes = new LinkedList<String>();

        // Collects the code of every stored book and exports them all, with a progress indicator
        // on the owner window.
        for (BookMetadata bm : DaoManager.getBookMetadataDao().findAll())
        {
            bookCodes.add(bm.getBookCode());
        }

        ExportFileUI.export(owner, bookCodes, new ProgressIndicator(owner));
    }

    protected void handleRegister()
    {
        // OK is recorded before registering, so the result reads OK even when register() closes
        // the window directly.
        modalResult = JOptionPane.OK_OPTION;
        register();
    }

    protected void handleOk()
    {
        modalResult = JOptionPane.OK_OPTION;
        // The selection may be null, which leaves selectedUser null as getSelectedUser documents.
        selectedUser = (User)cmbUser.getSelectedItem();
        hideDialog();
    }

    protected void handleContinue()
    {
        // With more than one user the login layout is shown. Otherwise a first run opens the trial
        // URL and shows an error dialog if that fails, and any other case simply disposes the
        // window.
        if (UserManager.getUsersList().size() > 1)
        {
            showLoginPanel();
        }
        else if (Selnovik.isFirstTime())
        {
            try
            {
                Browser.openURL(SelnovikConstants.SETTINGS.getString("url.trial"));
            }
            catch (Exception ex)
            {
                String message = LocaleBundle.loadText("sb.ui.login.FirstTimeWizard.HelpUrlError") + ' '
                        + SelnovikConstants.SETTINGS.getString("url.buy");
                String title   = LocaleBundle.loadText("dlg.LoginWindow.Title");

                JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
            }
        }
        else
        {
            owner.dispose();
        }
    }

    protected void startReader()
    {
        // Marks reader mode before disposing, so isReader reports true to the caller. modalResult
        // is left unchanged.
        reader = true;
        setVisible(false);
        owner.dispose();
    }

    protected void handleActivation()
    {
        // The update runs through the updater, and its outcome comes back as an action event that
        // checkActivation handles.
        updater.update();
    }

    protected void checkActivation(ActionEvent e)
    {
        // An AddUserEvent only fills the key field. The field's document listener then
        // re-validates the key and may enable Register.
        if (e instanceof KeysUpdater.AddUserEvent)
        {
            Key key = ((KeysUpdater.AddUserEvent) e).getKey();
            registrationPanel.tfRegistrationKey.setText(key.getSignature());
            return;
        }
        else if (e instanceof KeysUpdater.UpdateKeysEvent)
        {
            KeysUpdater.UpdateKeysEvent.Result result = ((KeysUpdater.UpdateKeysEvent) e).getResult();
            // NO_NEW_KEYS and FAILURE each show a warning titled after the enclosing dialog or
            // frame and stop. Any other result goes on to the user lookup below.
            if (result.equals(KeysUpdater.UpdateKeysEvent.Result.NO_NEW_KEYS))
            {
                Window parent = SwingUtilities.getWindowAncestor(this);
                String title = parent instanceof Dialog ? ((Dialog) parent).getTitle() : ((Frame) parent).getTitle();
                JOptionPane.showMessageDialog(this, LocaleBundle.getText("sb.ui.KeyChainDialog.NoKeysInAccount"),
                        title,JOptionPane.WARNING_MESSAGE);
                return;
            }
            else if (result.equals(KeysUpdater.UpdateKeysEvent.Result.FAILURE))
            {
                Window parent = SwingUtilities.getWindowAncestor(this);
                String title = parent instanceof Dialog ? ((Dialog) parent).getTitle() : ((Frame) parent).getTitle();
                JOptionPane.showMessageDialog(this, LocaleBundle.getText("sb.ui.KeyChainDialog.WrongKey"),
                        title,JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // The first email that matches an existing user wins; that user is initialized and the
        // search stops.
        try
        {
            DaoManager.startTransaction();
            List<String> emails = ((KeysUpdater) e.getSource()).getEmails();
            for (String email : emails)
            {
                selectedUser = DaoManager.getUserDao().findByEmail(email);
                if (selectedUser != null)
                {
                    Initializer.initialize((SelnovikUser) selectedUser);
                    break;
                }
            }
            DaoManager.commitTransaction();

            if (selectedUser != null)
            {
                DaoManager.startTransaction();
                // If the user has no registration key, the method returns silently and the dialog
                // stays open.
                Key key = DaoManager.getKeyDao().findBest(selectedUser, KeyType.REGISTRATION, null);
                DaoManager.commitTransaction();
                if (key == null)
                {
                    return;
                }

                // Only a key within its valid period produces the success message; otherwise
                // nothing visible happens.
                if (KeyManager.validExpirePeriod(key))
                {
                    String message1 = LocaleBundle.getText("sb.ui.login.LimitPanel.Registered");
                    String message2 = LocaleBundle.getText("sb.ui.login.LimitPanel.RegisteredKey");

                    String userName = selectedUser.getFirstName() + ' ' + selectedUser.getLastName();
                    String level = KeyChainDialog.getKeyLevelName(key.getLevel());
                    // A key without an end date is shown with the localized never text.
                    String date = key.getEndDate() == null
                            ? LocaleBundle.getText("sb.ui.login.LimitPanel.Never")
                            : SelnovikConstants.DATE_FORMAT.format(key.getEndDate());
                    // Pattern arguments are {0} user name, {1} key type, {2} level name and {3}
                    // end date.
                    message2 = MessageFormat.format(message2, userName, key.getType(), level, date);

                    Window window = SwingUtilities.getWindowAncestor(this);
                    String title = window instanceof Dialog ? ((Dialog) window).getTitle() : ((Frame) window).getTitle();

                    Selnovik.resetRegInfo();
                    Selnovik.getRegInfo();

                    reader = false;

                    modalResult = JOptionPane.OK_OPTION;

                    // A pro-level key after the registration layout asks whether to restart: yes
                    // restarts and no closes. Any other success shows a plain message and closes.
                    if (key.getLevel().equals(Level.SB_PRO) && fromRegisterMenu)
                    {
                        String resMessage = MessageFormat.format(LocaleBundle.getText("sb.ui.login.LimitPanel.Restart"),
                                message1, message2);
                        int res = JOptionPane.showConfirmDialog(this, resMessage, title, JOptionPane.YES_NO_OPTION);

                        if (res == JOptionPane.YES_OPTION)
                        {
                            handleRestart();
                            return;
                        }
                        hideDialog();
                        return;
                    }

                    String resMessage = "<html>" + message1 + "<br><br>" + message2 + "</html>";
                    JOptionPane.showMessageDialog(this, resMessage, title, JOptionPane.PLAIN_MESSAGE);
                    hideDialog();
                }
            }
        }
        catch (Exception e1)
        {
            // Any failure during lookup or messaging is only logged.
            Logger.getLogger(getClass()).error("", e1);
        }
    }

    /**
     * Routes each event by its source object: the buttons and the updater. JButton does not
     * override equals, so each comparison matches by identity.
     */
    private class ButtonsHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource().equals(btnContinue))
            {
                handleContinue();
            }
            else if (e.getSource().equals(btnActivateOnline))
            {
                handleActivation();
            }
            //exit
            else if (e.getSource().equals(btnExit))
            {
                handleExit();
            }
            else if (e.getSource().equals(btnExport))
            {
                handleExport();
            }
            else if (e.getSource().equals(btnOk))
            {
                handleOk();
            }
            else if (e.getSource().equals(btnPurchase))
            {
                handlePurchase();
            }
            else if (e.getSource().equals(btnReader))
            {
                startReader();
            }
            else if (e.getSource().equals(btnRegister))
            {
                handleRegister();
            }
            else if (e.getSource().equals(btnRestartLater) || e.getSource().equals(btnCancel))
            {
                // Restart later and Cancel share the same action of simply closing the window.
                hideDialog();
            }
            else if (e.getSource().equals(updater))
            {
                checkActivation(e);
            }
            //restart now
            else if (e.getSource().equals(btnRestartNow))
            {
                handleRestart();
            }
        }
    }
    
    
    /** 
     * Opening url
     */
    public static class LinkListener extends MouseInputAdapter
    {
        /**
         * Guards against opening the link twice. After a click, further clicks are ignored until
         * the reset queued at the end of mouseClicked has run.
         */
        private boolean needToOpen = true;

        public void mouseMoved(MouseEvent e)
        {
            if (e.getSource() instanceof JEditorPane)
            {
                JEditorPane edit = (JEditorPane) e.getSource();
                // Maps the mouse point to a document offset. The attributes of the character run
                // at that offset decide the cursor.
                int pos = edit.getUI().viewToModel(edit, e.getPoint());
                SBDocument doc = (SBDocument) edit.getDocument();

                // Hand cursor over runs that define sbwl, a text cursor over editable text, and
                // the default cursor otherwise.
                if (doc.getCharacterElement(pos).getAttributes().isDefined("sbwl"))
                {
                    edit.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else if (edit.isEditable())
                {
                    edit.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                }
                else
                {
                    edit.setCursor(null);
                }
            }
        }

        public void mouseClicked(MouseEvent e)
        {
            if (e.getSource() instanceof JEditorPane && needToOpen)
            {
                needToOpen = false;
                JEditorPane edit = (JEditorPane) e.getSource();
                int pos = edit.getUI().viewToModel(edit, e.getPoint());
                SBDocument doc = (SBDocument) edit.getDocument();
                AttributeSet attrs = doc.getCharacterElement(pos).getAttributes();
                // The attribute is null outside link runs, so clicks on plain text open nothing.
                String url = (String) attrs.getAttribute("sbwl");

                if (url != null)
                {
                    Browser.openURL(url);
                }

                // The flag is re-armed in a later event-queue turn, so only the first click of a
                // burst is handled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        needToOpen = true;
                    }
                });
            }
        }
    }
    
    
     /** 
      * Renderer to represent user account. 
      */
    protected static class  UserRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected,
                boolean cellHasFocus
                                                     )
        {
            // Super sets colours and selection state first; only the text is replaced afterwards.
            Component res = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof User)
            {
                // Displays a user as "email(First Last)". Values that are not users keep the
                // default text.
                setText(MessageFormat.format("{0}({1} {2})", ((User)value).getEmail(),((User)value).getFirstName(),((User)value).getLastName()));
            }
            return res;
        }
    }
}
