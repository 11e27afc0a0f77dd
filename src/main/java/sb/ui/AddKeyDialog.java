/*
 * A modal dialog for adding keys to the keychain, either as pasted text or from a chosen key file.
 * Each edit of the key text runs checkValidKey, and each edit of the path runs checkValidSbkFile;
 * both decide whether OK is enabled. On OK, addKeys tries each non-blank line as a registration
 * key, then through addKey, and then imports the file if the path names one. If anything was
 * added, it rebuilds the parent keychain table, clears the DRM cache, re-renders the open book,
 * reconfigures the editor UI state and hides the dialog.
 */
package sb.ui;

import com.selnovik.key.KeyException;
import com.selnovik.key.KeyManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.KeyDao;
import sb.datatransfer.BasicSBDropHandler;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.Page;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.TableTopSurface;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class AddKeyDialog extends SDialog {

  /**
   * Supplies the transfer handler for the key area, the renderer and surfaces used after a
   * successful add, and the UI state manager.
   */
  protected Editor editor;
  private JButton btnOk = WidgetManager.getTextButton("sb.ui.AddKeyDialog.btnPastedKey");
  private JButton btnPaste = WidgetManager.getTextButton("sb.ui.AddKeyDialog.btnPaste");
  private JButton btnCancel = WidgetManager.getCancelButton();
  protected JTextArea taKeyText = WidgetManager.getTextArea();
  protected JLabel lblEnterKey = WidgetManager.getTextLabel("sb.ui.AddKeyDialog.lblEnterKey");
  protected JLabel lblInvalidKey = WidgetManager.getTextLabel("sb.ui.AddKeyDialog.lblInvalidKey");
  protected JPanel pContainer = WidgetManager.getPanel();
  /**
   * The owning keychain dialog; its key table is rebuilt after every successful add, and its
   * static file chooser is shared by the browse button.
   */
  protected KeyChainDialog parentDlg;
  private JLabel lblPath = WidgetManager.getTextLabel("sb.ui.AddKeyDialog.lblImportLocation");
  private JTextField tfPathValue = WidgetManager.getTextField();
  private JButton btnBrowse = WidgetManager.getButton("sb.dialog.KeyCreationDialog.btnBrowse");

  public AddKeyDialog(Editor editor, KeyChainDialog parentDlg) {
    super(parentDlg, "sb.ui.AddKeyDialog.Title", true);
    this.editor = editor;
    this.parentDlg = parentDlg;
    // pack runs after the layout and listeners are in place, so the dialog size comes from the
    // finished layout; a null relative component centres it on the screen.
    initGUI();
    initListeners();
    pack();
    setLocationRelativeTo(null);
  }

  protected void initGUI() {
    // OK stays disabled until a listener finds a parsable first line or an existing file path.
    btnOk.setEnabled(false);
    alignSizes(new JComponent[]{btnOk, btnCancel, btnPaste});
    JScrollPane scroll = new JScrollPane(taKeyText);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    lblInvalidKey.setVisible(false);
    lblInvalidKey.setForeground(Color.red);
    lblInvalidKey.setHorizontalAlignment(SwingConstants.CENTER);
    String s = LocaleBundle.loadText("sb.ui.AddKeyDialog.lblTitle");
    // The editor's handler lets key content be pasted or dropped into the text area, and the drop
    // target accepts link-type drops.
    taKeyText.setTransferHandler(editor.getTransferManager().getSbkTransferHandler());
    taKeyText.setDropTarget(new DropTarget(taKeyText,
            DnDConstants.ACTION_LINK,
            new BasicSBDropHandler(), true));
    pContainer.setLayout(new GridBagLayout());
    pContainer.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), s));
    pContainer.add(lblEnterKey, new GridBagConstraints(0, 0, 2, 1, 1, 0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 5, 5, 5), 0, 0));
    // Weights of 1 on both axes give the key area all spare space; the 400 by 200 internal padding
    // keeps it large when the dialog is packed.
    pContainer.add(scroll, new GridBagConstraints(0, 1, 2, 1, 1, 1
            , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 5, 0, 5), 400, 200));
    pContainer.add(lblInvalidKey, new GridBagConstraints(0, 2, 1, 1, 1, 0
            , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
            new Insets(10, 0, 5, 5), 0, 0));
    pContainer.add(btnPaste, new GridBagConstraints(1, 2, 1, 1, 0, 0
            , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
            new Insets(5, 0, 5, 5), 0, 0));
    JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    pButtons.add(btnOk);
    pButtons.add(btnCancel);

    JPanel pLocation = new JPanel(new BorderLayout(5, 5));
    pLocation.add(tfPathValue, BorderLayout.CENTER);
    pLocation.add(btnBrowse, BorderLayout.EAST);

    // A path edit recomputes OK from the file alone, so afterwards the button no longer reflects
    // the pasted text until that text changes again.
    tfPathValue.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        checkValidSbkFile();
      }

      public void removeUpdate(DocumentEvent e) {
        checkValidSbkFile();
      }

      // Attribute-only changes do not alter the path, so nothing is checked here.
      public void changedUpdate(DocumentEvent e) {
      }
    });

    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());
    contentPane.add(pContainer,
            new GridBagConstraints(0, 0, 1, 1, 1, 1
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));

    contentPane.add(lblPath,
            new GridBagConstraints(0, 1, 1, 1, 1, 0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(25, 5, 5, 5), 0, 0));

    contentPane.add(pLocation,
            new GridBagConstraints(0, 2, 1, 1, 1, 0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));

   // Rows 3 and 4 hold no component and collapse to zero height, so the buttons sit directly under
   // the path row.
   contentPane.add(pButtons,
            new GridBagConstraints(0, 5, 1, 1, 1, 0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));

  }

  protected void initListeners() {
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancel only hides the dialog and does not dispose it.
        AddKeyDialog.this.setVisible(false);
      }
    });
    btnOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addKeys();
      }
    });
    btnPaste.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        taKeyText.paste();
      }
    });
    ActionListener lst = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(btnBrowse)) {
          setFilePath();
        }
      }
    };
    btnBrowse.addActionListener(lst);

    // Every change to the key text, including style changes, re-checks the first line and updates
    // OK and the red invalid label.
    taKeyText.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        checkValidKey();
      }

      public void removeUpdate(DocumentEvent e) {
        checkValidKey();
      }

      public void changedUpdate(DocumentEvent e) {
        checkValidKey();
      }
    });
  }

  /**
   * Lines are tried in order, and needCloseDialog records whether any of them, or the file, was
   * accepted. For example, "K1\n\nK2" gives three entries; the empty middle one is skipped, and K1
   * and K2 are tried separately. Each line is passed on untrimmed; trimming is used only to test
   * for blankness.
   */
  protected void addKeys() {

    String keysStr = taKeyText.getText().trim();
    String[] keys = keysStr.split("\n");
    boolean needCloseDialog = false;

    for (String keyStr : keys) {
      if (keyStr.trim().length() != 0) {
        // A line taken as a registration key is not also passed to addKey.
        if (KeyManager.addRegKey(keyStr)) {
          needCloseDialog = true;
        } else if (addKey(keyStr)) {
          needCloseDialog = true;
        }  else if (tfPathValue.getText().trim().length() == 0) {
          String message = LocaleBundle.loadText("sb.ui.AddKeyDialog.msgInvalidKey");
          String title = LocaleBundle.loadText("sb.ui.AddKeyDialog.invalidKeyTitle");
          JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
        }
      }
    }

    // An empty path gives a file that does not exist. The import runs whatever happened to the
    // lines; the generic error appears only when there is no file and no line was accepted.
    File f = new File(tfPathValue.getText());
    if (f.exists() && !f.isDirectory()) {
      addFromFile();
      // This is set even when the import fails. addFromFile has then already shown its own
      // warning, and the refresh and hide below still run.
      needCloseDialog = true;
    } else if (!needCloseDialog){
      String message = LocaleBundle.loadText("sb.ui.AddKeyDialog.invalidKeyFile");
      String title = LocaleBundle.loadText("sb.ui.AddKeyDialog.invalidKeyTitle");
      JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

    if (needCloseDialog) {
      parentDlg.initKeysTable();
      DrmManager.clearCache();
      rerenderOpenedBook();
      editor.getEditorStateManager().configureUIState();
      this.setVisible(false);
    }
  }

  /**
   * Does nothing when no book is open. In layout view it renders the whole book content on the
   * table-top surface, using the full-screen surface when the editor is full screen; otherwise it
   * re-renders the pattern view. The active study guide page is re-rendered as well when the book
   * has a study guide.
   */
  private void rerenderOpenedBook() {
    if (editor.getActiveBook() != null) {
      if (editor.isLayoutView()) {   //re-render active page in layout mode
        TableTopSurface surface = editor.getSurfaceManager().getBookTableTopSurface();
        if (editor.isFullScreen()) {
          surface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
        }
        editor.getRenderer().render(editor.getActiveBook().getContent(),
                editor.getContentState(editor.getActiveBook()),
                surface);
      } else { //re-render main part of the Pattern view
        editor.getPatternViewPanel().render();
      }

      if (editor.getActiveBook().getStudyGuide() != null) { //re-render active page in Study Guide
        Page page = editor.getStudyGuideState(editor.getActiveBook()).getActivePage();
        StudyGuideSurface surface = editor.getSurfaceManager().getStudyGuideSurface();
        editor.getRenderer().renderPage(page, surface);
      }
    }
  }

  /**
   * Static, so it can run without a dialog instance. Input that passes validateOwnerID is hashed
   * into an association key at owner level for the active user, signed, stored and always reported
   * as added. Any other input is looked up by signature first. An existing key is left unchanged
   * and counts as success. A new one is parsed and persisted, and registration-type keys get their
   * target code from the user code in the signature. Any exception rolls back the transaction, is
   * logged at debug level and yields false.
   */
  protected static boolean addKey(String keySignature) {

    if (validateOwnerID(keySignature)) {
      String ownerHashId = SelnovikUser.generateOwnerHash(keySignature);
      KeyDao keyDao = DaoManager.getKeyDao();
      Key key = new Key(KeyType.ASSOCIATION, Level.ASSOC_OWNER, ownerHashId, UserManager.getActiveUser());
      key.setSignature(KeyManager.generateSignature(key));
      boolean trxStarted = DaoManager.startTransaction();
      keyDao.makePersistent(key);
      DaoManager.commitTransaction(trxStarted);
      return true;
    } else {
      KeyDao keyDao = DaoManager.getKeyDao();
      boolean trxStarted = DaoManager.startTransaction();
      try {
        Key key = keyDao.findBySignature(keySignature);
        if (key == null) {
          key = KeyManager.parseKey(keySignature);
          if (key != null) {
            if (key.getType().isRegistrationType()) {
              key.setTargetCode(KeyManager.getUserCode(keySignature));
            }
            keyDao.makePersistent(key);

            // Only book or content keys clear the DRM cache at this point.
            if (key.getType().isBookOrContent()) {
              DrmManager.clearCache();
            }
          }
        }
        DaoManager.commitTransaction(trxStarted);
        // True both for a newly stored key and for one already present; false only when parsing
        // gave null.
        return key != null;
      } catch (Exception ex) {
        DaoManager.rollbackTransaction();
        Logger.getLogger(AddKeyDialog.class).debug("", ex);
        return false;
      }
    }
  }

  /**
   * Uses the chooser shared through KeyChainDialog, limited to plain files. On approval it
   * remembers the chosen file's folder as the next start directory and stores the keys path
   * setting before filling the path field. Setting the text also fires the path listener.
   */
  protected void setFilePath() {
    KeyChainDialog.jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (KeyChainDialog.jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      KeyChainDialog.jfc.setCurrentDirectory(KeyChainDialog.jfc.getSelectedFile().getParentFile());
      KeyChainDialog.storeKeysPathParam();
      File selectedSbkFile = KeyChainDialog.jfc.getSelectedFile();
      tfPathValue.setText(selectedSbkFile.getAbsolutePath());
      btnOk.setEnabled(true);
    }
  }

  /**
   * Re-checks the path because it may have changed since the button was enabled. On success it
   * refreshes the table, cache and UI state and hides itself. A KeyException is logged, and a
   * corrupted-key warning is shown instead.
   */
  protected void addFromFile() {
    File f = new File(tfPathValue.getText());
    if (f.exists() && !f.isDirectory()) {
     try {
        KeyManager.importSBKFile(new File(tfPathValue.getText()));
        parentDlg.initKeysTable();
        DrmManager.clearCache();
        editor.getEditorStateManager().configureUIState();
        this.setVisible(false);
      } catch (KeyException e) {
        Logger.getLogger(this.getClass()).error("", e);
        String message = LocaleBundle.getText("sb.datatransfer.SBKTransferHandler.CorruptedKey");
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * A cheap shape test, not a full check. The upper-cased text must be at least 24 characters
   * long, start with "OW", and have "-" at index 12 and index 23; the other characters are not
   * examined. For example "ow0123456789-ABCDEFGHIJ-" passes: "ow" is at 0 to 1, ten digits at 2 to
   * 11, a dash at 12, ten letters at 13 to 22 and a dash at 23. ownerId must not be null.
   */
  protected static boolean validateOwnerID(String ownerId) {
    String test = ownerId.toUpperCase();

    if (test.length() < 24) {
      return false;
    }

    if (!test.startsWith("OW")) {
      return false;
    }

    if (!test.substring(12, 13).equals("-")) {
      return false;
    }

    if (!test.substring(23, 24).equals("-")) {
      return false;
    }
    return true;
  }

  /**
   * Prompts for an owner ID. Cancelling the prompt returns null and does nothing. A valid ID is
   * stored as a signed association key for the active user, as in addKey, and the parent table is
   * rebuilt; an invalid one shows an error.
   */
  protected void createAssociationKey() {
    String message = LocaleBundle.getText("sb.ui.KeyChainDialog.enterAssociationKey");
    String title = LocaleBundle.getText("sb.ui.KeyChainDialog.enterAssociationKeyTitle");
    String ownerId = JOptionPane.showInputDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);

    if (ownerId != null) {
      if (validateOwnerID(ownerId)) {
        String ownerHashId = SelnovikUser.generateOwnerHash(ownerId);
        Key key = new Key(KeyType.ASSOCIATION, Level.ASSOC_OWNER, ownerHashId, UserManager.getActiveUser());
        key.setSignature(KeyManager.generateSignature(key));
        boolean trxStarted = DaoManager.startTransaction();
        DaoManager.getKeyDao().makePersistent(key);
        DaoManager.commitTransaction(trxStarted);
        parentDlg.initKeysTable();
      } else {
        message = LocaleBundle.getText("sb.ui.KeyChainDialog.invalidOwnerId");
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Checks only the first line. Splitting empty text still yields one empty element, so keys[0]
   * always exists. Any exception from parsing counts as invalid. OK is enabled when that line is
   * valid or the path names an existing file. The red label shows whenever the first line is
   * invalid, even if a file makes OK usable.
   */
  protected void checkValidKey (){
    boolean isValid;

    String keysStr = taKeyText.getText().trim();
    String[]keys = keysStr.split("\n");
    String keyStr = keys[0]; // we check the only first key

    if (validateOwnerID(keyStr)) { //ownerId
      isValid = true;
    } else {
      Key key = null;
      try {
        key = KeyManager.parseKey(keyStr);
      } catch (Exception ex){/*NOP*/}
      isValid = key != null;
    }
    File f = new File(tfPathValue.getText());
    btnOk.setEnabled(isValid || (f.exists() && !f.isDirectory()));
    lblInvalidKey.setVisible(!isValid);
  }

  /**
   * Looks only at the path, overriding whatever checkValidKey last set.
   */
  protected void checkValidSbkFile() {
    File f = new File(tfPathValue.getText());
    btnOk.setEnabled(f.exists() && !f.isDirectory());
  }

}
