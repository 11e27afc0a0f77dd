package sb.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import sb.biz.DrmManager;
import sb.biz.FindReplaceProcessor;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.fullscr.FullScreenWindow;
import sb.model.SelnovikUser;
import sb.ui.action.DisposeListener;
import sb.util.MaxLengthDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Dialog to allow users to provide search and replace criteria.
 */
public class FindReplaceDialog extends SDialog {
  /**
   * User parameter prefix for searchable words.
   */
  protected static final String SEARCH_PREFIX = "search";
  /** Editor. */
  private sb.ui.editor.Editor editor;
  /** Search processor. */
  private FindReplaceProcessor processor;

  /**
   * State of the dialog after an event has taken place.
   */
  public enum State {
    /**
     * Unchanged - rest after a search/replace.
     */
    UNCHANGED,
    /**
     * Minor changed - change of variables which are not used globally.
     */
    MINOR_CHANGE,
    /**
     * Major changed - search criteria have changed.
     */
    MAJOR_CHANGE
  };

  /** Tabbed presentation. */
  private JTabbedPane tbpFindReplace = WidgetManager.getTabbedPane();

  // === Find dialog ===

  /** Tab for find. */
  private JPanel tabFind = WidgetManager.getPanel();
  /** Combo box to hold words to find. */
  private JComboBox cbxFind = WidgetManager.getComboBox();
  /** Radio button for text boxes only. */
  private JRadioButton rdbTextboxesOnly = WidgetManager.getRadioButton(
      "sb.ui.FindReplaceDialog.TextboxesOnly");
  /** Radio button for full book. */
  private JRadioButton rdbAllInBook = WidgetManager.getRadioButton(
      "sb.ui.FindReplaceDialog.AllInBook");
  /** Find button. */
  private JButton btnFind = WidgetManager.getButton("sb.ui.FindReplaceDialog.FindNext");
  /** Close button. */
  private JButton btnClose = WidgetManager.getButton("btn.Default.Close");

  // === Replace dialog ===

  /** Tab for replace. */
  private JPanel tabReplace = WidgetManager.getPanel();
  /** Combo box to hold words to find. */
  private JComboBox cbxFindWhat = WidgetManager.getComboBox();
  /** Combo box to hold words to replace. */
  private JComboBox cbxReplace = WidgetManager.getComboBox();
  /** Radio button for text boxes only. */
  private JRadioButton rdbTextboxesOnlyReplace = WidgetManager.getRadioButton(
      "sb.ui.FindReplaceDialog.TextboxesOnly");
  /** Radio button for full book. */
  private JRadioButton rdbAllInBookReplace = WidgetManager.getRadioButton(
      "sb.ui.FindReplaceDialog.AllInBook");
  /** Replace button. */
  private JButton btnReplace = WidgetManager.getButton("sb.ui.FindReplaceDialog.ReplaceNext");
  /** Replace All button. */
  private JButton btnReplaceAll = WidgetManager.getButton("sb.ui.FindReplaceDialog.ReplaceAll");
  /** Find button. */
  private JButton btnFindNext = WidgetManager.getButton("sb.ui.FindReplaceDialog.FindNext");
  /** Close button. */
  private JButton btnCloseReplace = WidgetManager.getButton("btn.Default.Close");

  /** Editor for the find combobox. */
  private JTextField findEditor;
  /** Editor for the find-what combobox. */
  private JTextField findWhatEditor;
  /** Editor for the replace combobox. */
  private JTextField replaceEditor;

  /** Flag to switch off events when a change by an event occurs. */
  private boolean changing;
  /** State for the dialog. */
  private State dialogState;

  /** Searchables. */
  private Set<Object> searches = new HashSet<Object>(0);
  /** Event dispatcher. */
  private EventDispatcher dispatcher = new EventDispatcher();

  /**
   * Creates a new instance of {@code FindReplaceDialog} for the provided owner.
   *
   * @param owner  the {@code Frame} from which the dialog is displayed
   *
   * @throws HeadlessException Thrown in case of headless mode.
   */
  public FindReplaceDialog(Frame owner) throws HeadlessException {
    super(owner, "sb.ui.FindReplaceDialog.Title", false);
    // The owner must be either an Editor or a FullScreenWindow. Any other Frame fails the cast.
    if (owner instanceof sb.ui.editor.Editor) {
      editor = (sb.ui.editor.Editor) owner;
    } else {
      editor = ((FullScreenWindow) owner).getEditor();
    }
    processor = editor.getFindReplaceProcessor();
    initGUI();
  }
  /**
   * Creates the GUI for the dialog.
   *
   */
  private void initGUI() {
    // Find buttons
    SDialog.alignSizes(new JComponent[] {btnFind, btnClose });
    // Replace buttons
    SDialog.alignSizes(new JComponent[] {btnReplace, btnReplaceAll, btnFindNext, btnCloseReplace });

    // Set selected values for book filters
    rdbTextboxesOnly.setSelected(true);
    ButtonGroup find = new ButtonGroup();
    find.add(rdbTextboxesOnly);
    find.add(rdbAllInBook);
    rdbTextboxesOnlyReplace.setSelected(true);
    ButtonGroup replace = new ButtonGroup();
    replace.add(rdbTextboxesOnlyReplace);
    replace.add(rdbAllInBookReplace);

    // Set default button
    if (tabFind.getRootPane() != null) {
      tabFind.getRootPane().setDefaultButton(btnFind);
    }
    if (tabReplace.getRootPane() != null) {
      tabReplace.getRootPane().setDefaultButton(btnFindNext);
    }

    // Create a combobox model with preferred width
    Dimension dim = cbxFind.getPreferredSize();
    // Widens the preferred size to 400 pixels and applies it to each renderer, so the drop-down
    // entries share one width.
    dim.width = 400;
    ComboBoxModel model = new DefaultComboBoxModel();
    // Set up the editable combobox
    cbxFind.setEditable(true);
    cbxFind.setModel(model);
    ((Component) cbxFind.getRenderer()).setPreferredSize(dim);
    findEditor = (JTextField) cbxFind.getEditor().getEditorComponent();
    // Each entry field accepts at most 255 characters.
    findEditor.setDocument(new MaxLengthDocument(255));
    // Set up the editable combobox, sharing the find model
    cbxFindWhat.setEditable(true);
    // The Find and Find-What combos share one model, so their history and selected item always
    // match; the Replace combo keeps its own model and is filled separately.
    cbxFindWhat.setModel(model);
    ((Component) cbxFindWhat.getRenderer()).setPreferredSize(dim);
    findWhatEditor = (JTextField) cbxFindWhat.getEditor().getEditorComponent();
    findWhatEditor.setDocument(new MaxLengthDocument(255));
    cbxReplace.setEditable(true);
    ((Component) cbxReplace.getRenderer()).setPreferredSize(dim);
    replaceEditor = (JTextField) cbxReplace.getEditor().getEditorComponent();
    replaceEditor.setDocument(new MaxLengthDocument(255));

    // === Find dialog ===
    JLabel lblScope = WidgetManager.getTextLabel("sb.ui.FindReplaceDialog.Scope");
    JLabel lblFind = WidgetManager.getTextLabel("sb.ui.FindReplaceDialog.Find");
    lblFind.setLabelFor(cbxFind);
    JPanel pnlButtons = WidgetManager.getPanel();
    pnlButtons.add(btnFind);
    pnlButtons.add(btnClose);

    tabFind.setLayout(new GridBagLayout());
    tabFind.add(lblFind, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
        , new Insets(7, 5, 0, 0), 0, 0));
    tabFind.add(cbxFind, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL
        , new Insets(7, 0, 0, 5), 0, 0));
    tabFind.add(lblScope, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
        , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE
        , new Insets(10, 5, 0, 0), 0, 0));
    tabFind.add(rdbTextboxesOnly, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE
        , new Insets(0, 5, 0, 0), 0, 0));
    tabFind.add(rdbAllInBook, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
        , new Insets(0, 5, 0, 0), 0, 0));
    tabFind.add(pnlButtons, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));

    // === Replace dialog ===
    JLabel lblFindWhat = WidgetManager.getTextLabel("sb.ui.FindReplaceDialog.Find");
    lblFindWhat.setLabelFor(cbxFindWhat);
    JLabel lblReplace = WidgetManager.getTextLabel("sb.ui.FindReplaceDialog.Replace");
    lblReplace.setLabelFor(cbxReplace);
    JLabel lblReplaceScope = WidgetManager.getTextLabel("sb.ui.FindReplaceDialog.Scope");
    JPanel btnPanel = WidgetManager.getPanel();
    btnPanel.add(btnReplace);
    btnPanel.add(btnReplaceAll);
    btnPanel.add(btnFindNext);
    btnPanel.add(btnCloseReplace);

    tabReplace.setLayout(new GridBagLayout());
    tabReplace.add(lblFindWhat, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
        , new Insets(7, 5, 0, 0), 0, 0));
    tabReplace.add(cbxFindWhat, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL
        , new Insets(7, 0, 0, 5), 0, 0));
    tabReplace.add(lblReplace, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(5, 5, 0, 0), 0, 0));
    tabReplace.add(cbxReplace, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(5, 0, 0, 5), 0, 0));
    tabReplace.add(lblReplaceScope, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
        , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE
        , new Insets(10, 5, 0, 0), 0, 0));
    tabReplace.add(rdbTextboxesOnlyReplace, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 5, 0, 0), 0, 0));
    tabReplace.add(rdbAllInBookReplace, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
        , new Insets(0, 5, 0, 0), 0, 0));
    tabReplace.add(btnPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));

    // Add in the tabbed panel
    tbpFindReplace.add(tabFind, WidgetManager.getTextLabel("tab.Find.Title").getText());
    tbpFindReplace.add(tabReplace, btnReplace.getText());
    // Hotkeys
    Character hotkey = LocaleBundle.getHotKey("sb.ui.FindReplaceDialog.FindNext");
    if (hotkey != null) {
      // Mnemonic indices follow the order the tabs were added: 0 is Find, 1 is Replace.
      tbpFindReplace.setMnemonicAt(0, hotkey.charValue());
    }
    hotkey = LocaleBundle.getHotKey("sb.ui.FindReplaceDialog.ReplaceNext");
    if (hotkey != null) {
      tbpFindReplace.setMnemonicAt(1, hotkey.charValue());
    }
    getContentPane().add(tbpFindReplace, BorderLayout.CENTER);

    // Set given handler for closing windows
    ActionListener disposeListener = new FindReplaceDisposeListener(this);
    btnClose.addActionListener(disposeListener);
    btnCloseReplace.addActionListener(disposeListener);

    // Update comboboxes
    loadSearchValues();
    // Add listeners
    addListeners();

    // Set final attributes
    pack();
    setLocationRelativeTo(editor);
    setResizable(false);
  }

  /**
   * Handles delete through comboboxes: removes the selected entry from the search history.
   *
   * @param e  the triggering key event
   */
  protected void handleComboboxEditor(KeyEvent e) {
    Component comp = e.getComponent();
    if (comp instanceof JTextField) {
      // The text field is the editor component of an editable combo, so its parent is the combo.
      JComboBox combo = (JComboBox) comp.getParent();
      // Delete removes a history entry only while the list is open. Otherwise Delete edits the
      // text as usual.
      if (combo.isPopupVisible() && e.getKeyCode() == KeyEvent.VK_DELETE) {
        Object selectedItem = combo.getSelectedItem();
        if (selectedItem == null) {
          // With no selected item, the typed text is removed instead.
          selectedItem = combo.getEditor().getItem();
        }
        // One removal from the shared find model also clears the entry from Find-What. The Replace
        // model and the history set are cleared on their own below.
        MutableComboBoxModel model = (MutableComboBoxModel) cbxFind.getModel();
        model.removeElement(selectedItem);
        model = (MutableComboBoxModel) cbxReplace.getModel();
        model.removeElement(selectedItem);
        searches.remove(selectedItem);
      }
    }
  }

  /**
   * Loads the search values for the loaded user.
   */
  protected void loadSearchValues() {
    // Every parameter whose key starts with the prefix adds its value. Because this is a set, the
    // same term under two keys appears once, and the combo order follows the set, not the order of
    // use.
    searches.clear();
    Map<String, String> params = UserManager.getActiveUser().getUserParameters();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (entry.getKey().startsWith(SEARCH_PREFIX)) {
        searches.add(entry.getValue());
      }
    }
    DefaultComboBoxModel modelFind = (DefaultComboBoxModel) cbxFind.getModel();
    DefaultComboBoxModel modelReplace = (DefaultComboBoxModel) cbxReplace.getModel();
    modelFind.removeAllElements();
    modelReplace.removeAllElements();
    for (Object search : searches) {
      modelFind.addElement(search);
      modelReplace.addElement(search);
    }
  }
  /**
   * Stores the search values for the loaded user.
   */
  protected void storeSearchValues() {
    SelnovikUser user = UserManager.getActiveUser();
    // The parameters are copied so that removing keys below does not change the map being
    // iterated.
    Map<String, String> params = new HashMap<String, String>(user.getUserParameters());
    // The user is attached inside the transaction before its parameters change, so the removals
    // and additions are committed together.
    DaoManager.startTransaction();
    DaoManager.getUserDao().makePersistent(user);
    for (String key : params.keySet()) {
      if (key.startsWith(SEARCH_PREFIX)) {
        user.removeParameter(key);
      }
    }
    // Add new search terms
    int counter = 0;
    for (Object search : searches) {
      // Keys are renumbered search0..searchN-1 in the set's iteration order, so the stored order
      // is not the order of use. For example, three terms are stored as search0, search1 and
      // search2, replacing all earlier search keys.
      user.setParameter(SEARCH_PREFIX + counter, (String) search);
      counter++;
    }
    DaoManager.commitTransaction();
  }

  /**
   * Handles button visibility/availability for the Find-and-replace dialogs, based on given
   * content.
   */
  public void handleButtons() {
    String value = findWhatEditor.getText();
    // Find Next, Replace and Replace All stay disabled while Find-What is empty.
    if (value == null || value.length() <= 0) {
      btnFindNext.setEnabled(false);
      btnReplace.setEnabled(false);
      btnReplaceAll.setEnabled(false);
    } else {
      btnFindNext.setEnabled(true);
      btnReplace.setEnabled(true);
      btnReplaceAll.setEnabled(true);
    }
    value = findEditor.getText();
    if (value == null || value.length() <= 0) {
      btnFind.setEnabled(false);
    } else {
      btnFind.setEnabled(true);
    }
    // On the Find tab, Enter triggers Find; otherwise it triggers Replace. Both tabs share the
    // dialog's root pane.
    if (tbpFindReplace.getSelectedIndex() == 0) {
      if (tabReplace.getRootPane() != null) {
        tabReplace.getRootPane().setDefaultButton(btnFind);
      }
    } else {
      if (tabReplace.getRootPane() != null) {
        tabReplace.getRootPane().setDefaultButton(btnReplace);
      }
    }
    // Enable or disable the replace tab
    tbpFindReplace.setEnabledAt(1, DrmManager.isEditable(editor.getActiveBook()));

    // Set dialog state if needed
    if (dialogState == null || dialogState.compareTo(State.MINOR_CHANGE) <= 0) {
      dialogState = State.MINOR_CHANGE;
    }
  }

  /**
   * Dispatch an event coming from the interface, using the object reference to determine the
   * action.
   *
   * @param source  the triggering object
   */
  protected void dispatchEvent(Object source) {
    // Set for the whole dispatch so that setSelected on the mirrored radio button, and model
    // changes from handleSearchable, do not re-enter dispatchEvent through the listeners. The
    // listeners check this flag.
    changing = true;
    if (rdbTextboxesOnly.equals(source)) {
      rdbTextboxesOnlyReplace.setSelected(true);
      // Set dialog state
      dialogState = State.MAJOR_CHANGE;
    } else if (rdbAllInBook.equals(source)) {
      rdbAllInBookReplace.setSelected(true);
      // Set dialog state
      dialogState = State.MAJOR_CHANGE;
    } else if (rdbTextboxesOnlyReplace.equals(source)) {
      rdbTextboxesOnly.setSelected(true);
      // Set dialog state
      dialogState = State.MAJOR_CHANGE;
    } else if (rdbAllInBookReplace.equals(source)) {
      rdbAllInBook.setSelected(true);
      // Set dialog state
      dialogState = State.MAJOR_CHANGE;
    } else if (btnFind.equals(source)) {
      if (editor.getOpenBooks().isEmpty()) {
        // With no open book, the user is warned and the dialog is hidden; the state and history
        // stay as they were.
        JOptionPane.showMessageDialog(this
          , LocaleBundle.getText("sb.ui.FindReplaceDialog.NoBooksToSearch")
          , this.getTitle(), JOptionPane.WARNING_MESSAGE);
        this.setVisible(false);
        changing = false;
        return;
      }
      // Shows a wait cursor during the search; it is cleared once the processor returns.
      getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Saves the current words to the history before the processor runs.
      handleSearchable();
      // The scope is always read from the Find tab radio button. This works because dispatchEvent
      // keeps both tabs' scope buttons in step.
      processor.setAllInBook(rdbAllInBook.isSelected());
      processor.find();
      // Reset dialog state
      dialogState = State.UNCHANGED;
      getRootPane().setCursor(null);
    } else if (btnFindNext.equals(source)) {
      if (editor.getOpenBooks().isEmpty()) {
        JOptionPane.showMessageDialog(this
          , LocaleBundle.getText("sb.ui.FindReplaceDialog.NoBooksToSearch")
          , this.getTitle(), JOptionPane.WARNING_MESSAGE);
        this.setVisible(false);
        changing = false;
        return;
      }
      getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      handleSearchable();
      processor.setAllInBook(rdbAllInBook.isSelected());
      processor.find();
      // Reset dialog state
      dialogState = State.UNCHANGED;
      getRootPane().setCursor(null);
    } else if (btnReplace.equals(source)) {
      if (editor.getOpenBooks().isEmpty()) {
        JOptionPane.showMessageDialog(this
          , LocaleBundle.getText("sb.ui.FindReplaceDialog.NoBooksToSearch")
          , this.getTitle(), JOptionPane.WARNING_MESSAGE);
        this.setVisible(false);
        changing = false;
        return;
      }
      getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      handleSearchable();
      processor.setAllInBook(rdbAllInBook.isSelected());
      processor.replace();
      // Reset dialog state
      dialogState = State.UNCHANGED;
      getRootPane().setCursor(null);
    } else if (btnReplaceAll.equals(source)) {
      if (editor.getOpenBooks().isEmpty()) {
        JOptionPane.showMessageDialog(this
          , LocaleBundle.getText("sb.ui.FindReplaceDialog.NoBooksToSearch")
          , this.getTitle(), JOptionPane.WARNING_MESSAGE);
        this.setVisible(false);
        changing = false;
        return;
      }
      getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      handleSearchable();
      processor.setAllInBook(rdbAllInBook.isSelected());
      processor.replaceAll();
      // Reset dialog state
      dialogState = State.UNCHANGED;
      getRootPane().setCursor(null);
    } else if (cbxFind.equals(source) || cbxFindWhat.equals(source)
        || findEditor.getDocument().equals(source)
        || findWhatEditor.getDocument().equals(source)
        || replaceEditor.getDocument().equals(source)) {
      // Update button settings
      handleButtons();
    }
    // Reset flag
    changing = false;
  }

  /**
   * Sets the Find tab as the active tab.
   */
  public void setFindTab() {
    tbpFindReplace.setSelectedIndex(0);
  }
  /**
   * Sets the Replace tab as the active tab.
   */
  public void setReplaceTab() {
    tbpFindReplace.setSelectedIndex(1);
  }

  /**
   * Triggers an update on the searchable elements.
   */
  public void handleSearchable() {
    Object findSelection = getFindWord();
    Object replaceSelection = getReplaceWord();
    if (!searches.contains(findSelection)) {
      // Both the find and the replace words join the shared history, so replace terms are also
      // offered in the find lists.
      searches.add(findSelection);
    }
    if (!searches.contains(replaceSelection)) {
      searches.add(replaceSelection);
    }
    DefaultComboBoxModel modelFind = (DefaultComboBoxModel) cbxFind.getModel();
    DefaultComboBoxModel modelReplace = (DefaultComboBoxModel) cbxReplace.getModel();
    modelFind.removeAllElements();
    modelReplace.removeAllElements();
    for (Object search : searches) {
      modelFind.addElement(search);
      modelReplace.addElement(search);
    }
    // Restore selection
    cbxFind.setSelectedItem(findSelection);
    cbxReplace.setSelectedItem(replaceSelection);
  }

  /**
   * Sets the word to find.
   *
   * @param word  the word to find
   */
  public void setFindWord(String word) {
    // A null or empty word clears the Find selection instead of adding an empty history entry.
    if (word != null && word.length() > 0) {
      if (!searches.contains(word)) {
        searches.add(word);
      }
      cbxFind.setSelectedItem(word);
    } else {
      cbxFind.setSelectedItem(null);
    }
    // Unset replace value
    cbxReplace.setSelectedItem(null);
  }
  /**
   * Returns the field containing the search value. This is always != Find-What field.
   *
   * @return the field containing the search value
   */
  public JComboBox getFindField() {
    return cbxFind;
  }
  /**
   * Returns the field containing the search value. This is always != Find field.
   *
   * @return the field containing the search value
   */
  public JComboBox getFindWhatField() {
    return cbxFindWhat;
  }
  /**
   * Returns the word to find.
   *
   * @return the word to find
   */
  public String getFindWord() {
    Object findSelection = cbxFind.getSelectedItem();
    if (findSelection == null) {
      // With no selected item, the typed editor text is used. The value is cast to String.
      findSelection = cbxFind.getEditor().getItem();
    }
    return (String) findSelection;
  }
  /**
   * Returns the field containing the replace value. This is always != Find-What field.
   *
   * @return the field containing the replace value
   */
  public JComboBox getReplaceField() {
    return cbxReplace;
  }
  /**
   * Returns the word to replace.
   *
   * @return the word to replace
   */
  public String getReplaceWord() {
    Object replaceSelection = cbxReplace.getSelectedItem();
    if (replaceSelection == null) {
      replaceSelection = cbxReplace.getEditor().getItem();
    }
    return (String) replaceSelection;
  }
  /**
   * Adds listeners.
   *
   */
  protected void addListeners() {
    KeyListener adapter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        handleComboboxEditor(e);
      }
    };
    // Document edits use undoable-edit events, which report each change to the field's text.
    findEditor.getDocument().addUndoableEditListener(dispatcher);
    findEditor.addKeyListener(adapter);
    findWhatEditor.getDocument().addUndoableEditListener(dispatcher);
    findWhatEditor.addKeyListener(adapter);
    replaceEditor.getDocument().addUndoableEditListener(dispatcher);
    replaceEditor.addKeyListener(adapter);
    rdbTextboxesOnly.addActionListener(dispatcher);
    rdbAllInBook.addActionListener(dispatcher);
    rdbTextboxesOnlyReplace.addActionListener(dispatcher);
    rdbAllInBookReplace.addActionListener(dispatcher);
    btnFind.addActionListener(dispatcher);
    btnFindNext.addActionListener(dispatcher);
    btnReplace.addActionListener(dispatcher);
    btnReplaceAll.addActionListener(dispatcher);
    cbxFind.addItemListener(dispatcher);
    cbxFindWhat.addItemListener(dispatcher);
    tbpFindReplace.addChangeListener(dispatcher);
  }
  /**
   * Remove listeners.
   *
   */
  protected void removeListeners() {
    findEditor.getDocument().removeUndoableEditListener(dispatcher);
    findWhatEditor.getDocument().removeUndoableEditListener(dispatcher);
    replaceEditor.getDocument().removeUndoableEditListener(dispatcher);
    rdbTextboxesOnly.removeActionListener(dispatcher);
    rdbAllInBook.removeActionListener(dispatcher);
    rdbTextboxesOnlyReplace.removeActionListener(dispatcher);
    rdbAllInBookReplace.removeActionListener(dispatcher);
    btnFind.removeActionListener(dispatcher);
    btnFindNext.removeActionListener(dispatcher);
    btnReplace.removeActionListener(dispatcher);
    btnReplaceAll.removeActionListener(dispatcher);
    cbxFind.removeItemListener(dispatcher);
    cbxFindWhat.removeItemListener(dispatcher);
    tbpFindReplace.removeChangeListener(dispatcher);
  }

  /**
   * Returns the value whether searching should span all chapter in the book.
   *
   * @return true if searching should span all chapters in the book; false otherwise
   */
  public boolean getAllInBook() {
    return rdbAllInBook.isSelected();
  }
  /**
   * Sets the value whether searching should span all chapter in the book.
   *
   * @param allInBook  true if searching should span all chapters in the book; false otherwise
   */
  public void setAllInBook(boolean allInBook) {
    rdbAllInBook.setSelected(allInBook);
    rdbAllInBookReplace.setSelected(allInBook);
    rdbTextboxesOnly.setSelected(!allInBook);
    rdbTextboxesOnlyReplace.setSelected(!allInBook);
  }

  /**
   * Handles the tab change. Sets the appropriate focus and hotkeys.
   *
   * @param ce  the initiating event
   */
  protected void handleTabChange(ChangeEvent ce) {
    JTabbedPane currPane = (JTabbedPane) ce.getSource();
    // Entering the Replace tab restores the Find tab mnemonic, and the other branch does the
    // reverse.
    if (currPane.getSelectedIndex() == 1) {
      Character ch = LocaleBundle.getHotKey("sb.ui.FindReplaceDialog.FindNext");
      if (ch != null) {
        currPane.setMnemonicAt(0, ch.charValue());
      }

      // Determine focus
      String selectedFind = getFindWord();
      // If a find word already exists, focus goes straight to the replacement field.
      if (selectedFind != null && selectedFind.length() > 0) {
        // Set focus to replace string
        getReplaceField().requestFocus();
      } else {
        // Set focus to Find What
        getFindWhatField().requestFocus();
      }
    } else {
      Character ch = LocaleBundle.getHotKey("sb.ui.FindReplaceDialog.ReplaceNext");
      if (ch != null) {
        currPane.setMnemonicAt(1, ch.charValue());
      }
      getFindField().requestFocus();
    }
    // Handle UI
    handleButtons();
  }

  /**
   * Returns the current dialog state.
   *
   * @return the current dialog state
   */
  public State getDialogState() {
    return dialogState;
  }
  /**
   * Sets the current dialog state.
   *
   * @param state  the dialog state
   */
  public void setDialogState(State state) {
    // Clears the suppression flag along with the new state, so later UI events are dispatched
    // again.
    changing = false;
    this.dialogState = state;
  }

  /**
   * Implementation of an event dispatcher.
   *
   */
  private class EventDispatcher implements ActionListener, ItemListener
        , UndoableEditListener, ChangeListener {
    /**
     * Invoked when an action occurs.
     *
     * @param e the triggering event
     */
    public void actionPerformed(ActionEvent e) {
      if (!changing) {
        dispatchEvent(e.getSource());
      }
    }
    /**
     * State change for the target element.
     *
     * @param ie  the initiating event
     */
    public void itemStateChanged(ItemEvent ie) {
      // Only SELECTED events are handled. A selection change also fires DESELECTED for the
      // previous item, and handling that too would dispatch twice.
      if (!changing && (ie.getStateChange() == ItemEvent.SELECTED)) {
        dispatchEvent(ie.getSource());
      }
    }
    /**
     * Triggered when the contents of a {@code Document} are edited.
     *
     * @param e  the initiating event
     */
    public void undoableEditHappened(UndoableEditEvent e) {
      if (!changing) {
        // Edits from the Swing text documents are DocumentEvents. The document itself is passed on
        // so dispatchEvent can tell which field changed.
        DocumentEvent edit = (DocumentEvent) e.getEdit();
        dispatchEvent(edit.getDocument());
      }
    }
    /**
     * Handles tab change - when appropriate.
     *
     * @param  ce  the initiating event
     */
    public void stateChanged(ChangeEvent ce) {
      // Tab changes are not filtered by the changing flag and always update focus, mnemonics and
      // buttons.
      handleTabChange(ce);
    }
  }
  /**
   * A specific dispose listener extension for finishing up find-replace dialogs.
   */
  private class FindReplaceDisposeListener extends DisposeListener {
    /**
     * Default constructor.
     *
     * @param  wnd  the window to watch for close actions
     */
    FindReplaceDisposeListener(Window wnd) {
      super(wnd);
    }

    /**
     * Invoked when an action occurs.
     *
     * @param  ae  the triggering action
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      // The dialog is closed first; the history is then written for the active user.
      super.actionPerformed(ae);
      // Store known parameters
      storeSearchValues();
    }
  }
}
