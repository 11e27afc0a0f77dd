/*
 * Modal dialog that lets the user pick a language, either from a region, country and language
 * cascade loaded through DaoManager or by typing a custom name and a three-letter code in the QVA
 * to QZZ range, and then hands it back as a persisted LanguageInfo. Selection drives the cascade:
 * choosing a region refills the countries, choosing a country refills the languages, and each
 * refill selects its first entry, which triggers the next refill. Two grouped radio buttons switch
 * which set of controls is enabled, while item, edit and selection listeners enable the OK action
 * only while isLanguageSet holds. OK checks a custom code before closing and Cancel closes
 * directly, and each records a different modalResult. Callers then read the choice through
 * getLanguageInfo, which finds or creates the matching records inside a transaction.
 */
package sb.ui.metadata;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Country;
import sb.model.LanguageCode;
import sb.model.LanguageIndex;
import sb.model.LanguageInfo;
import sb.model.SelnovikUser;
import sb.ui.action.SBAction;
import sb.util.LocaleManager;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.widget.ComponentLocalizer;
import sb.widget.CountrySeeker;
import sb.widget.LanguageSeeker;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * The list fields get their models in initGUI rather than here, and txtLangCode is also created
 * there because it needs its own code-checking document.
 */
public class LanguageDialog extends SDialog {

  /**
   * Country code used by getLanguageInfo as the fallback country for a custom language when no
   * country is selected in the list.
   */
  private static final String COUNTRY_US = "US";
  /**
   * Key that links the Enter keystroke in the content pane's input map to okAction in its action
   * map.
   */
  private static final String ACTION_ACCEPT = "accept";
  protected JRadioButton rbnEthnologue = WidgetManager.getRadioButton("sb.ui.metadata.LanguageDialog.Ethnologue");
  protected JLabel lblRegions = WidgetManager.getTextLabel("sb.ui.metadata.LanguageDialog.Regions");
  protected JList lstRegions = WidgetManager.getList(null);
  protected DefaultListModel modelRegions = new DefaultListModel();
  protected JLabel lblCounties = WidgetManager.getTextLabel("sb.ui.metadata.LanguageDialog.Counties");
  protected JList lstCountries = WidgetManager.getList(null);
  protected DefaultListModel modelCountries = new DefaultListModel();
  protected JLabel lblLanguages = WidgetManager.getTextLabel("sb.ui.metadata.LanguageDialog.Languages");
  protected JList lstLanguages = WidgetManager.getList(null);
  protected DefaultListModel modelLanguages = new DefaultListModel();
  protected JRadioButton rbnCustom = WidgetManager.getRadioButton("sb.ui.metadata.LanguageDialog.Custom");
  protected JLabel lblLangName = WidgetManager.getTextLabel("sb.ui.metadata.LanguageDialog.LangName");
  protected JTextField txtLangName = WidgetManager.getTextField("tfd.Default");
  protected JLabel lblLangCode = WidgetManager.getTextLabel("sb.ui.metadata.LanguageDialog.LangCode");
  protected JTextField txtLangCode;
  /**
   * Shared by the OK button, the Enter binding and the double-click handler, so enabling or
   * disabling it affects all three at once.
   */
  protected final OkAction okAction = new OkAction();
  protected JButton btnOk;
  /**
   * Held in a field so fillLanguageList can detach and reattach this same instance around its bulk
   * inserts.
   */
  private LangEventsHandler langEventsHandler = new LangEventsHandler();

  public LanguageDialog(JDialog owner) {
    super(owner, "sb.ui.metadata.LanguageDialog.Title", true);
    initGUI();
    // loadData runs after initGUI because its region selection cascades through listeners that
    // initGUI registers.
    loadData();
    pack();  // need calculate component sizes
    // Runs after loadData, so it replaces the screen centering done there and leaves the dialog
    // positioned relative to the owner.
    setLocationRelativeTo(owner);

  }

  protected void initGUI() {

    LangForContryMapper mapper = new LangForContryMapper();

    // configure radio buttons
    rbnEthnologue.setOpaque(true);
    rbnCustom.setOpaque(true);

    // One handler serves both radio buttons and both text documents, so any mode switch or
    // keystroke re-checks whether OK may be enabled.
    EthnologueHandler ethnologueHandler = new EthnologueHandler();
    rbnEthnologue.addItemListener(ethnologueHandler);
    rbnCustom.addItemListener(ethnologueHandler);
    // Grouping makes the two buttons exclusive: selecting one fires DESELECTED on the other and
    // SELECTED on itself.
    ButtonGroup ethnGroup = new ButtonGroup();
    ethnGroup.add(rbnEthnologue);
    ethnGroup.add(rbnCustom);

    //configure textfields
    txtLangCode = new JTextField();
    // The undo listener is attached to the document, not the field, so the custom document must be
    // installed first or the listener would stay on the discarded one.
    txtLangCode.setDocument(new LanguageCodeDocument());
    txtLangCode.getDocument().addUndoableEditListener(ethnologueHandler);
    txtLangCode.setCaretPosition(0);
    ComponentLocalizer.localize(txtLangCode, LocaleManager.getLocale());
    // Same order as above: the length-limited document is installed, then the listener is added to
    // it.
    txtLangName.setDocument(new MaxLengthDocument(30));
    txtLangName.getDocument().addUndoableEditListener(ethnologueHandler);

    // configure list components
    Dimension size = new Dimension(170, 170);
    lstRegions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Regions and countries share the mapper, which tells them apart by event source in
    // handleLists.
    lstRegions.addListSelectionListener(mapper);
    lstRegions.setModel(modelRegions);
    JScrollPane scrollerRegions = new JScrollPane(lstRegions);
    scrollerRegions.setPreferredSize(size);
    scrollerRegions.setMaximumSize(size);


    lblCounties.setLabelFor(lstCountries);
    lstCountries.setModel(modelCountries);
    lstCountries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    lstCountries.addListSelectionListener(mapper);
    JScrollPane scrollerCounties = new JScrollPane(lstCountries);
    scrollerCounties.setPreferredSize(size);
    scrollerCounties.setMaximumSize(size);

    lstLanguages.setModel(modelLanguages);
    lblLanguages.setLabelFor(lstLanguages);
    lstLanguages.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Languages use a different handler: a selection change only re-checks OK, and a double-click
    // accepts.
    lstLanguages.addListSelectionListener(langEventsHandler);
    lstLanguages.addMouseListener(langEventsHandler);
    JScrollPane scrollerLanguages = new JScrollPane(lstLanguages);
    scrollerLanguages.setPreferredSize(size);
    scrollerLanguages.setMaximumSize(size);

    //ok and cancel buttons
    btnOk = WidgetManager.getButton(okAction);
    JButton btnCancel = WidgetManager.getButton(new CancelAction());
    JPanel pnlButtons = WidgetManager.getPanel();
    pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    // On macOS the affirmative button goes last, at the right end of the row.
    if (Platform.isMac()) {
      pnlButtons.add(btnCancel);
      pnlButtons.add(btnOk);
    } else {
      pnlButtons.add(btnOk);
      pnlButtons.add(btnCancel);
    }  // else add buttons sequentally


    //Layouts
    JPanel pnlEthnologue = new JPanel(new GridBagLayout());
    // The one-space title reserves a strip along the top of the border; the radio button shares
    // this panel's grid cell and sits over that strip.
    pnlEthnologue.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), " "));

    pnlEthnologue.add(lblCounties, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    pnlEthnologue.add(lblLanguages, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    pnlEthnologue.add(scrollerCounties, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    pnlEthnologue.add(scrollerLanguages, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));

    JPanel pnlCustom = new JPanel(new GridBagLayout());
    pnlCustom.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), " "));

    pnlCustom.add(lblLangName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    pnlCustom.add(txtLangName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
    pnlCustom.add(lblLangCode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    pnlCustom.add(txtLangCode, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 30, 0));

    JPanel contentPane = (JPanel) getContentPane();
    contentPane.setLayout(new GridBagLayout());
    // Each radio button shares a grid cell with its panel, is anchored north-west and was made
    // opaque above; being added first, it is painted above the panel and covers the border behind
    // it.
    contentPane.add(rbnEthnologue, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
    contentPane.add(pnlEthnologue, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    contentPane.add(rbnCustom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
    contentPane.add(pnlCustom, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    contentPane.add(pnlButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //add Keystroke support for list
    CountrySeeker countryFinder = new CountrySeeker(lstCountries);
    lstCountries.addKeyListener(countryFinder);
    LanguageSeeker languageSeeker = new LanguageSeeker(lstLanguages);
    lstLanguages.addKeyListener(languageSeeker);


    // set initial focus
    lstCountries.requestFocusInWindow();
    // bind Enter to the ok action
    contentPane.getActionMap().put(ACTION_ACCEPT, okAction);
    // Enter anywhere inside the dialog runs okAction, so it passes through the same custom-code
    // check as the button.
    contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        ACTION_ACCEPT);
    //make buttons eqaul in size
    alignSizes(new JComponent[]{btnOk, btnCancel});
    getRootPane().setDefaultButton(btnOk);
  }

  protected void loadData() {
    // load regions
    modelRegions.removeAllElements();
    // Existing entries are cleared first, so a second call does not duplicate the region list.
    for (String region : DaoManager.getCountryDao().findRegions()) {
      modelRegions.addElement(region);
    }

    if (modelRegions.size() > 0) {
      // Selecting the first region fires the mapper, which fills the countries, selects the first
      // one and so fills the languages; with no regions all three lists stay empty.
      lstRegions.setSelectedIndex(0);
    }

    // Fires itemStateChanged with SELECTED, so enableControls sets the initial enabled state of
    // each control and of OK.
    rbnEthnologue.setSelected(true);
    getRootPane().setDefaultButton(btnOk);

    setLocationRelativeTo(null);

  }

  /**
   * Both branches look up an existing record first and create and persist a new one only when the
   * lookup returns null, all inside one transaction that also attaches the active user.
   */
  public LanguageInfo getLanguageInfo() {

    LanguageInfo result;

    SelnovikUser user = UserManager.getActiveUser();

    if (rbnEthnologue.isSelected()) { // select language code from ehologue
      // With an empty language list the index is null and is passed on unchanged to the lookup
      // and, failing that, to the new LanguageInfo.
      LanguageIndex index = modelLanguages.size() > 0
          ? (LanguageIndex) lstLanguages.getSelectedValue()
          : null;

      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(user);
      LanguageInfo li = DaoManager.getLanguageInfoDao().findInitialized(index);
      if (li == null) {
        li = new LanguageInfo(index);
        DaoManager.getLanguageInfoDao().makePersistent(li);
      } // if
      DaoManager.commitTransaction();
      result = li;
    } else { // use custom language
      String langID = txtLangCode.getText();
      Country country = (Country)lstCountries.getSelectedValue(); // TODO add country selection control to the Custom panel
      // The custom mode reuses the Ethnologue country list's current selection; if nothing is
      // selected there, the country found by COUNTRY_US is used.
      if (country == null) {
        country = DaoManager.getCountryDao().findByCountryCode(COUNTRY_US);
      }
      String name = txtLangName.getText();
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(user);
      // The LanguageCode is found or created first so the LanguageInfo lookup below can match on
      // it; typing QWB reuses a stored QWB code if one exists.
      LanguageCode langCode = DaoManager.getLanguageCodeDao().findByLangIdInitialized(langID);
      if (langCode == null) {
        langCode = new LanguageCode(langID);
        DaoManager.getLanguageCodeDao().makePersistent(langCode);
      } // if
      // The match uses code, country and name together, so the same code under a different name
      // gives a separate record.
      LanguageInfo li = DaoManager.getLanguageInfoDao().findInitialized(langCode, country, name);
      if (li == null) {
        li = new LanguageInfo(langCode, country, name);
        DaoManager.getLanguageInfoDao().makePersistent(li);
      } // if
      result = li;
      DaoManager.commitTransaction();
    }

    return result;
  }

  /**
   * Drives OK's enabled state: Ethnologue mode needs a selected language; custom mode needs the
   * trimmed code to pass checkCode and a non-blank trimmed name, so code QWB with a blank name
   * gives false.
   */
  protected boolean isLanguageSet() {
    boolean result = true;

    if (rbnEthnologue.isSelected()) {
      // check ethnologue UI
      if (lstLanguages.getSelectedValue() == null) {
        return false;
      }
    } else {
      String code = txtLangCode.getText().trim();
      return checkCode(code) && txtLangName.getText().trim().length() > 0;
    }

    return result;
  }

  /**
   * Preselects a previously chosen language in the Ethnologue lists; a null argument changes
   * nothing.
   */
  public void setLanguageInfo(LanguageInfo lang) {

    if (lang == null) {
      return;
    } // if

    if (modelCountries.size() > 0) {
      // Matched by equals; a different country fires the selection event, which refills the
      // languages at once, while a value not in the list clears the selection.
      lstCountries.setSelectedValue(lang.getCountry(), true);
      if (modelLanguages.size() > 0) {
        DaoManager.startTransaction();
        // Finds the index entry by the info's language ID, country and dialect, then selects it by
        // equals in the language list.
        LanguageIndex index = DaoManager.getLanguageIndexDao().
            find(lang.getLanguageCode().getLangID(), lang.getCountry(),
            lang.getDialect());
        DaoManager.commitTransaction();
        lstLanguages.setSelectedValue(index, true);
      } // if
    } // if

    // Switches back to Ethnologue mode and empties the custom fields; clearing a non-empty field
    // fires the edit listener, which re-evaluates OK.
    rbnEthnologue.setSelected(true);
    rbnEthnologue.requestFocus();
    txtLangName.setText("");
    txtLangCode.setText("");

  }

  protected void handleLists(Object source) {
    /**
     * Handle situation when one list selectioan helps to pick up data
     * to another list
     * Lists affected:
     * 1) label and list for regions and contries
     * 2) countries and languages
     */
    if (source.equals(lstRegions)) {
      fillCountriesList();
    } else if (source.equals(lstCountries)) {
      fillLanguageList();
    }
  }

  /**
   * A wait cursor shows during the query and setCursor(null) restores the inherited one; an empty
   * country list or no selected country leaves the languages empty.
   */
  private void fillLanguageList() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    modelLanguages.removeAllElements();

    if (modelCountries.size() > 0) {
      Country selectedCountry = (Country) lstCountries.getSelectedValue();
      // fill languages list
      if (selectedCountry != null) {
        DaoManager.startTransaction();
        DaoManager.getUserDao().makePersistent(UserManager.getActiveUser());
        Collection<LanguageIndex> langIndexes = DaoManager.getLanguageIndexDao().
            findByCountry(selectedCountry);
        DaoManager.commitTransaction();

        // suppress list selection notification to load default selection
        lstLanguages.removeListSelectionListener(langEventsHandler);
        for (LanguageIndex langIndex : langIndexes) {
          modelLanguages.addElement(langIndex);
        } // for

        // re-enable list selection notification
        lstLanguages.addListSelectionListener(langEventsHandler);
      } // if selectedCountry
      // default the first language to focus
      if (!modelLanguages.isEmpty()) {
        // Preselecting the first language lets Enter or OK accept immediately.
        lstLanguages.setSelectedIndex(0);
        lstLanguages.ensureIndexIsVisible(0);
      }
    } // if
    setCursor(null);
  }

  private void fillCountriesList() {
    modelCountries.removeAllElements();

    if (modelRegions.size() > 0) {
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(UserManager.getActiveUser());
      // findAll does not depend on the selected region; the region list only triggers this reload,
      // and any non-empty region list gives the same countries.
      Collection<Country> countries = DaoManager.getCountryDao().findAll();
      DaoManager.commitTransaction();
      for (Country country : countries) {
        modelCountries.addElement(country);
      } // for
      // defalt the first country to focus
      if (modelCountries.size() > 0) {
        lstCountries.setSelectedIndex(0);
        lstCountries.ensureIndexIsVisible(0);
      }
    } // if
  }

  /**
   * Ethnologue controls follow rbnEthnologue, custom controls follow rbnCustom, and OK is
   * recomputed last because the mode has just changed.
   */
  protected void enableControls() {
    lblCounties.setEnabled(rbnEthnologue.isSelected());
    lstCountries.setEnabled(rbnEthnologue.isSelected());
    lblLanguages.setEnabled(rbnEthnologue.isSelected());
    lstLanguages.setEnabled(rbnEthnologue.isSelected());
    lblRegions.setEnabled(rbnEthnologue.isSelected());
    lstRegions.setEnabled(rbnEthnologue.isSelected());
    lblLangName.setEnabled(rbnCustom.isSelected());
    txtLangName.setEnabled(rbnCustom.isSelected());
    lblLangCode.setEnabled(rbnCustom.isSelected());
    txtLangCode.setEnabled(rbnCustom.isSelected());
    okAction.setEnabled(isLanguageSet());
  }

  /**
   * Checks only the first three characters, case-sensitively: Q, then V to Z, then A to Z. QWB
   * passes; QAB fails at the second letter; anything shorter than three characters fails.
   */
  protected static boolean checkCode(String code) {
    if (code.length() < 3) {
      return false;
    }

    char[] chars = new char[3];
    code.getChars(0, 3, chars, 0);
    if (chars[0] != 'Q') {
      return false;
    }
    if (!(chars[1] >= 'V' && chars[1] <= 'Z')) {
      return false;
    }
    if (!(chars[2] >= 'A' && chars[2] <= 'Z')) {
      return false;
    }
    return true;
  }

  //----------------------------- action classes ----------------------------
  protected class OkAction extends SBAction {

    OkAction() {
      super();
      this.setEnabled(true);
    }

    @Override
    public String getActionKey() {
      return "btn.Default.Ok";
    }

    /**
     * Ethnologue mode closes without further checks and relies on isLanguageSet having kept OK
     * enabled only when a language is selected; custom mode re-checks the untrimmed code text.
     */
    public void actionPerformed(ActionEvent e) {
      // perform validation of custom lang code before close

      if (!rbnEthnologue.isSelected() && !checkCode(txtLangCode.getText())) {
        txtLangCode.requestFocus();
        JOptionPane.
            showMessageDialog(LanguageDialog.this,
            "Wrong country code. Please enter code between QVA and QZZ values");
      } else {
        // 0 marks acceptance; CancelAction records 2 instead.
        modalResult = 0;
        dispose();
      }
    }
  }

  private class CancelAction extends SBAction {

    CancelAction() {
      super();
      this.setEnabled(true);
    }

    @Override
    public String getActionKey() {
      return "btn.Default.Cancel";
    }

    public void actionPerformed(ActionEvent e) {
      // Closes without any check; the value 2 lets the caller tell this apart from OK.
      modalResult = 2;
      dispose();
    }
  }

  //----------------------------- listeneres ---------------------------------
  private class EthnologueHandler implements ItemListener, UndoableEditListener {

    /**
     * Only SELECTED is handled, so a switch between the grouped buttons, which also fires
     * DESELECTED on the other, runs enableControls once.
     */
    public void itemStateChanged(ItemEvent e) {

      if (e.getStateChange() == ItemEvent.SELECTED) {
        enableControls();

      }
    }

    /**
     * Fires on every insert or removal in either text field, keeping OK in step with what is
     * typed.
     */
    public void undoableEditHappened(UndoableEditEvent e) {
      okAction.setEnabled(isLanguageSet());

    }
  }

  private class LangForContryMapper implements ListSelectionListener {

    /**
     * Intermediate events during a mouse drag are skipped, so lists are refilled once per final
     * selection.
     */
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        handleLists(e.getSource());
      }
    }
  }

  private class LangEventsHandler extends MouseAdapter implements ListSelectionListener {

    @Override
    public void mouseClicked(MouseEvent e) {

      // a double left click accepts the dialog
      if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 &&
          e.getComponent().isEnabled() && okAction.isEnabled()) {
        // actionPerformed does not read its event, so null is passed; the double-click only counts
        // while both the list and OK are enabled.
        okAction.actionPerformed(null);
      };
    }

    /**
     * Re-checks OK whenever the language selection changes, including when a refill clears it.
     */
    public void valueChanged(ListSelectionEvent e) {
      okAction.setEnabled(isLanguageSet());
    }
  }

  /**
   * Accepts upper case language codes in the range QVA to QZZ,
   * typed one letter at a time
   */
  private static class LanguageCodeDocument extends MaxLengthDocument {

    private LanguageCodeDocument() {
      // Passes 3 to MaxLengthDocument, the length of a language code.
      super(3);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a)
        throws BadLocationException {

      // Input is upper-cased before checking, so typing q, w, b at offsets 0, 1, 2 stores QWB.
      String code = str.toUpperCase();
      // Rejected input is dropped silently: nothing is inserted and no edit event fires.
      if (LanguageCodeDocument.validate(offset, code)) {
        super.insertString(offset, code, a);
      }
    }

    /**
     * result becomes true only in the single-character branch, so empty strings and strings of two
     * or more characters are never inserted.
     */
    private static boolean validate(int offset, String code) {
      boolean result = false;

      if (code.length() > 2) {
        char[] chars = new char[3];
        code.getChars(0, 3, chars, 0);
        if (chars[0] != 'Q') {
          return false;
        }
        if (!(chars[1] >= 'V' && chars[1] <= 'Z')) {
          return false;
        }
        if (!(chars[2] >= 'A' && chars[2] <= 'Z')) {
          return false;
        }
      } // if
      else if (code.length() == 1) {

        result = true;
        char c = code.charAt(0);

        // The allowed character depends on where it lands: Q at offset 0, V to Z at offset 1, A to
        // Z at offset 2; other offsets keep result true.
        switch (offset) {
          case 0:
            if (c != 'Q') {
              result = false;
            }
            break;
          case 1:
            if (!(c >= 'V' && c <= 'Z')) {
              result = false;
            }
            break;
          case 2:
            if (!(c >= 'A' && c <= 'Z')) {
              result = false;
            } // if
            break;
        } // switch

      } // if

      return result;
    } // method
  } // class LanguageCodeDocument

} // class
