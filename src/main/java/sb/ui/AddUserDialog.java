/*
 * A modal dialog where a registration key for a new user is typed, dropped or fetched online. Each
 * edit of the key field schedules validate on the event thread with dashes removed and letters
 * upper-cased. If the key's user code already belongs to a stored user, a warning is shown;
 * otherwise a key that passes Registration.validate and parses shows the user's name and enables
 * Add. Add and Cancel set modalResult to 0 or 2 and dispose the dialog, and the caller then reads
 * getUserKey. Get Online runs a KeysUpdater, whose AddUserEvent fills the field and so triggers
 * validation again.
 */
package sb.ui;

import com.selnovik.key.KeyManager;
import com.selnovik.key.KeysUpdater;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import sb.Registration;
import sb.dao.DaoManager;
import sb.datatransfer.BasicSBDropHandler;
import sb.datatransfer.SBKTransferHandler;
import sb.model.Key;
import sb.model.User;
import sb.ui.editor.Editor;
import sb.util.HelpBrowser;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class AddUserDialog extends SDialog {

  /**
   * Filled with first name, last name and email, giving "First Last (email)".
   */
  private final static String PATTERN_USER_NAME = "{0} {1} ({2})";
  /**
   * A single space rather than empty text keeps the name label one line tall, so the layout does
   * not jump when a name appears.
   */
  private final static String SPACE = " ";

  protected JLabel lblDescription = WidgetManager.getTextLabel("sb.ui.AddUserDialog.Description");
  protected JLabel lblUserKey = WidgetManager.getTextLabel("sb.ui.AddUserDialog.RegKey");
  protected JLabel lblUserName = WidgetManager.getTextLabel();
  protected JTextField txtUserKey = WidgetManager.getTextField();

  protected JButton btnHelp = WidgetManager.getButton("tbr.btn.Help");
  protected JButton btnGetOnline = WidgetManager.getButton("sb.ui.AddUserDialog.GetOnline");
  protected JButton btnAdd = WidgetManager.getButton("sb.ui.AddUserDialog.Add");
  protected JButton btnCancel = WidgetManager.getButton("btn.Default.Cancel");

  protected KeysUpdater updater;
  protected Editor editor;

  public AddUserDialog(final Editor editor) {
    super(editor, "sb.ui.AddUserDialog.Title", true);
    this.editor = editor;
    // The updater runs in add-user mode and reports a fetched key through the shared action
    // listener.
    updater = new KeysUpdater(editor, true);
    updater.setAddUser(true);
    init();
    initListeners();
  }

  public void init() {
    setResizable(false);

    btnAdd.setEnabled(false);
    lblUserName.setText(SPACE);

    Dimension size = txtUserKey.getPreferredSize();
    // Only the width is fixed; the field keeps its natural height.
    size.width = 300;
    txtUserKey.setPreferredSize(size);
    txtUserKey.setTransferHandler(new SBKTransferHandler());
    txtUserKey.setDropTarget(new DropTarget(txtUserKey,
        DnDConstants.ACTION_LINK,
        new BasicSBDropHandler(), true));
    btnHelp.setMargin(new Insets(0, 0, 0, 0));
    JPanel pnlButtons = new JPanel(new GridBagLayout());

    pnlButtons.setOpaque(false);
    pnlButtons.add(btnHelp, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The empty box takes all spare width, pushing Help to the left and Add and Cancel to the
    // right.
    pnlButtons.add(Box.createHorizontalBox(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    pnlButtons.add(btnAdd, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    pnlButtons.add(btnCancel, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(lblDescription, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    getContentPane().add(lblUserKey, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    getContentPane().add(txtUserKey, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    getContentPane().add(lblUserName, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    getContentPane().add(btnGetOnline, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    getContentPane().add(pnlButtons, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

    alignSizes(new JComponent[]{btnAdd, btnCancel});
  }

  protected void initListeners() {

    // One listener serves all four buttons and the updater, telling them apart by event source.
    ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(btnHelp)) {
          HelpBrowser.openToTopic("adding_a_new_user");
        } else if (e.getSource().equals(btnAdd)) {
          // The caller tells Add from Cancel by modalResult: 0 for Add, 2 for Cancel.
          modalResult = 0;
          dispose();
        } else if (e.getSource().equals(btnCancel)) {
          modalResult = 2;
          dispose();
        } else if (e.getSource().equals(btnGetOnline)) {
          updater.update();
        } else if (e.getSource().equals(updater) && e instanceof KeysUpdater.AddUserEvent) {
          KeysUpdater.AddUserEvent event = (KeysUpdater.AddUserEvent) e;
          // Putting the fetched signature into the field fires the document listener, so it is
          // validated like typed input.
          txtUserKey.setText(event.getKey().getSignature());
        }
      }
    };

    DocumentListener documentListener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        checkRegistration();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        checkRegistration();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        checkRegistration();
      }
    };

    txtUserKey.getDocument().addDocumentListener(documentListener);
    btnHelp.addActionListener(listener);
    btnCancel.addActionListener(listener);
    btnAdd.addActionListener(listener);
    btnGetOnline.addActionListener(listener);
    updater.addListener(listener);
  }

  /**
   * Trimmed only; dashes and case are kept, unlike the form passed to validate.
   */
  public String getUserKey() {
    return txtUserKey.getText().trim();
  }

  protected void checkRegistration() {
    // The normalised key is captured now, and validation is queued until the current document
    // event finishes. For example " ab-cd " becomes "ABCD".
    final String key = txtUserKey.getText().trim().replaceAll("-", "").toUpperCase();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        validate(key);
      }
    });
  }

  protected void validate(String signature) {
    // The label and button are reset first, so any early return or exception leaves Add disabled.
    lblUserName.setText(SPACE);
    btnAdd.setEnabled(false);
    try {
      getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The transaction is committed in the finally block on every path, including the early
      // return for an existing user, which also restores the cursor there.
      DaoManager.startTransaction();

      String userCode = KeyManager.getUserCode(signature);
      User user = DaoManager.getUserDao().findByUserCode(userCode);

      if (user != null) {
        String message = MessageFormat.format(LocaleBundle.getText("com.selnovik.key.KeysUpdater.UserAlreadyInKeychain"),
            user.getFirstName(), user.getLastName(), user.getEmail());
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
        return;
      }

      boolean valid = false;

      if (Registration.validate(signature)) {
        Key key = KeyManager.parseKey(signature);
        if (key != null) {
          valid = true;
        }
      }

      if (valid) {
        String firstName = KeyManager.getFirstName(signature);
        String lastName = KeyManager.getLastName(signature);
        String email = KeyManager.getEmail(signature);
        String nameToShow = MessageFormat.format(PATTERN_USER_NAME, firstName, lastName, email);
        lblUserName.setText("<html><b>" + nameToShow + "</b></html>");
        btnAdd.setEnabled(true);
      }

    } catch (Exception e) {
      // Exceptions whose message mentions Base32, and those with no message, are not logged; all
      // others are logged as errors.
      if (e.getMessage() != null && !e.getMessage().contains("Base32")) {
        Logger.getLogger(getClass()).error("", e);
      }
    } finally {
      getContentPane().setCursor(Cursor.getDefaultCursor());
      DaoManager.commitTransaction();
    }
  }

  /**
   * Restores the initial state. Clearing non-empty text also fires the document listener, so a
   * validation of the empty key is queued too.
   */
  public void clear() {
    txtUserKey.setText("");
    lblUserName.setText(SPACE);
    btnAdd.setEnabled(false);
  }
}
