/*
 * Modal dialog for creating a new book that holds one standard and one custom setup panel and
 * shows one of them at a time in the same grid cell. Construction builds the content, wires the
 * buttons and calls restoreDefault, which loads both panels from the active user and picks the
 * view from the stored new_book_mode. Pressing OK runs ok and then disposes the dialog: ok creates
 * the book after a lookup transaction, then copies the visible panel's unit, layout and margins
 * onto it. Pressing Set as default fills the defaults map, and only then does ok persist the mode
 * and pass saving to the visible panel.
 */
package sb.ui.create;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import sb.biz.BookCreator;
import sb.biz.UserManager;
import sb.dao.DaoException;
import sb.dao.DaoManager;
import sb.model.Booklet;
import sb.model.LanguageIndex;
import sb.model.LanguageInfo;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class NewBookDialog2 extends SDialog {
  // todo why is it map instead of POJO
  private Map<String, Object> defaults;

  /**
   * Both panels live as long as the dialog, so switching views keeps whatever the user entered in
   * each.
   */
  private NewBookPanelStandard pnlStandard;
  private NewBookPanelCustom pnlCustom;

  private JPanel pnlContent = WidgetManager.getPanel();
  private JButton btnRestoreDefault =
      WidgetManager.getTextButton("btn.NewBookDialog.RestoreDefault");
  private JButton btnSetAsDefault = WidgetManager.getTextButton("btn.NewBookDialog.SetAsDefault");
  private JButton btnCancel = WidgetManager.getCancelButton();
  private JButton btnOk = WidgetManager.getOkButton();
  private JButton btnSwitchView = WidgetManager.getTextButton("sb.ui.create.NewBookPanelStandard.btnCustom");

  /**
   * True while the standard panel is shown; ok, setAsDefault and saveAsDefault read from whichever
   * panel this flag selects.
   */
  private boolean isStandard = true;

  /**
   * Null until ok succeeds, because restoreDefault clears it during setup; getBook returns it.
   */
  private Selnovik selnovik;

  public NewBookDialog2(Editor editor) {
    super(editor, "lbl.NewBookDialog.Title", true);

    pnlStandard = new NewBookPanelStandard();
    pnlCustom = new NewBookPanelCustom();

    setup();
  }

  public void init() {
    getRootPane().setDefaultButton(btnOk);

    setLocationRelativeTo(null);
  }

  /**
   * restoreDefault runs after the content is built because it calls setStandardView, which removes
   * and re-adds panels in pnlContent's cell (0,0).
   */
  private void setup() {
    initContentPane();

    setContentPane(pnlContent);
    installDefaultActions();

    bindGUIEvents();

    restoreDefault();

    setSize(750, 420);
    setResizable(true);
  }

  private void initContentPane() {
    // composing panels
    JPanel pnlButtons = initButtonPanel();

    // settings
    pnlContent.setLayout(new GridBagLayout());

    // assembling
    pnlContent.add(
        pnlStandard,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    // The standard panel starts in cell (0,0), where setStandardView later swaps panels; the
    // button row below gets width but no extra height.
    pnlContent.add(
        pnlButtons,
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));

    getRootPane().setDefaultButton(btnOk);
  }

  private JPanel initButtonPanel() {
    JPanel buttonsPanel = WidgetManager.getPanel();
    buttonsPanel.setLayout(new GridBagLayout());

    buttonsPanel.add(
        btnSetAsDefault,
        new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 0), 0, 0));

    buttonsPanel.add(
        btnRestoreDefault,
        new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 0), 0, 0));

    buttonsPanel.add(
        btnSwitchView,
        new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 0), 0, 0));

    // Glue column with all the horizontal weight, which pushes OK and Cancel to the right edge.
    buttonsPanel.add(
        Box.createHorizontalBox(),
        new GridBagConstraints(3, 0, 1, 1, 1.0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    // On macOS Cancel comes before OK; elsewhere OK comes first, and the last button in either
    // order gets a 5-pixel right inset.
    if (Platform.isMac()) {
      buttonsPanel.add(
          btnCancel,
          new GridBagConstraints(4, 0, 1, 1, 0, 0,
              GridBagConstraints.EAST, GridBagConstraints.NONE,
              new Insets(0, 5, 5, 0), 0, 0));

      buttonsPanel.add(
          btnOk,
          new GridBagConstraints(5, 0, 1, 1, 0, 0,
              GridBagConstraints.EAST, GridBagConstraints.NONE,
              new Insets(0, 5, 5, 5), 0, 0));
    } else {
      buttonsPanel.add(
          btnOk,
          new GridBagConstraints(4, 0, 1, 1, 0, 0,
              GridBagConstraints.EAST, GridBagConstraints.NONE,
              new Insets(0, 5, 5, 0), 0, 0));

      buttonsPanel.add(
          btnCancel,
          new GridBagConstraints(5, 0, 1, 1, 0, 0,
              GridBagConstraints.EAST, GridBagConstraints.NONE,
              new Insets(0, 5, 5, 5), 0, 0));
    }

    return buttonsPanel;
  }

  private void bindGUIEvents() {
    addComponentListener(
        new ComponentAdapter() {
          // Gives OK keyboard focus once the dialog appears.
          public void componentShown(ComponentEvent e) {
            btnOk.requestFocus();
          }
        });
    btnOk.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // ok returns early when creation fails, but the dialog is disposed either way.
            ok();
            dispose();
          }
        });
    btnCancel.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dispose();
          }
        });
    btnSetAsDefault.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setAsDefault();
          }
        });
    btnRestoreDefault.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
          }
        });
    btnSwitchView.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setStandardView(!isStandard);
          }
        });

    alignSizes(
        new JComponent[]{
            btnSetAsDefault, btnRestoreDefault, btnSwitchView, btnOk, btnCancel
        });
  }

  public Selnovik getBook() {
    return selnovik;
  }

  public void setDefaults(Map<String, Object> defaults) {
  }

  /**
   * Swaps the panel in cell (0,0) and the switch button's caption; removing a panel that is not
   * present does nothing, so passing the current view simply re-adds it. invalidate followed by
   * validate makes the grid lay out the new child, and repaint shows it.
   */
  public void setStandardView(boolean standard) {
    if (standard) {
      pnlContent.remove(pnlCustom);
      pnlContent.add(pnlStandard,
          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      btnSwitchView.setText(LocaleBundle.getText("sb.ui.create.NewBookPanelStandard.btnCustom"));
    } else {
      pnlContent.remove(pnlStandard);
      pnlContent.add(pnlCustom,
          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      btnSwitchView.setText(LocaleBundle.getText("sb.ui.create.NewBookPanelCustom.btnStandard"));
    }
    isStandard = standard;
    pnlContent.invalidate();
    pnlContent.validate();
    pnlContent.repaint();
  }

  /**
   * Creates the book with the visible panel's page count, then overrides the creator's layout and
   * margins with that panel's values.
   */
  public void ok() {
    SelnovikUser user = UserManager.getActiveUser();
    int pageCount;
    if (isStandard) {
      pageCount = pnlStandard.getPageCount();
    } else {
      pageCount = pnlCustom.getPageCount();
    }

    // separate creator controls everything
    // which affects the book creation from the very outset
    BookCreator bookCreator = new BookCreator(user, sb.Selnovik.VERSION_AND_BUILD);
    // Records whether the lookup transaction committed, so a failure in bookCreator.create does
    // not roll back a transaction that already finished.
    boolean committed = false;

    try {
      DaoManager.startTransaction();

      // Finds the US English index and reuses an initialized language info for it, creating and
      // persisting one when none exists.
      LanguageIndex languageIndex = DaoManager.getLanguageIndexDao().findUSEnglish();
      LanguageInfo languageInfo = DaoManager.getLanguageInfoDao().findInitialized(languageIndex);
      if (languageInfo == null) {
        languageInfo = new LanguageInfo(languageIndex);
        DaoManager.getLanguageInfoDao().makePersistent(languageInfo);
      }

      // todo 1. should book layout dependency be here or in the creator?
      // todo 2. should be either standard layout (system default)
      // todo 3. or flattening layout (credentials based)

      Layout layout;

      String localeCountry = Locale.US.getCountry();
      String localeLanguage = Locale.US.getLanguage();

      // The creator receives a standard layout here; the panel's own layout replaces it on the
      // book metadata below.
      if (localeCountry.equalsIgnoreCase("US") &&
          localeLanguage.equalsIgnoreCase("en")) {
        layout = DaoManager.getLayoutDao().getStandard("Letter");
      } else {
        layout = DaoManager.getLayoutDao().getStandard("A4");
      }

      DaoManager.commitTransaction();
      committed = true;

      selnovik = bookCreator.create(LocaleManager.getLocale(), pageCount, languageInfo, layout);
    } catch (Exception e) {
      if (!committed) {
        DaoManager.rollbackTransaction();
      }
      Logger.getLogger(getClass()).error("", e);
      return;
    }

    // apply custom properties
    Booklet content = selnovik.getContent();

    if (isStandard) {
      content.setMetric(pnlStandard.isMetric());
      selnovik.getBookMetadata().setLayout(pnlStandard.getCurrentLayout());

      // The panel getters return inches, which are narrowed to float for the booklet.
      content.setTopMargin((float) pnlStandard.getTopMargin());
      content.setBottomMargin((float) pnlStandard.getBottomMargin());
      content.setInsideMargin((float) pnlStandard.getInsideMargin());
      content.setOutsideMargin((float) pnlStandard.getOutsideMargin());
    } else {
      content.setMetric(pnlCustom.isMetric());
      selnovik.getBookMetadata().setLayout(pnlCustom.getCurrentLayout());

      content.setTopMargin((float) pnlCustom.getTopMargin());
      content.setBottomMargin((float) pnlCustom.getBottomMargin());
      content.setInsideMargin((float) pnlCustom.getInsideMargin());
      content.setOutsideMargin((float) pnlCustom.getOutsideMargin());
    }

    // The map is non-empty only after Set as default was pressed, so the choices are written to
    // storage when the book is created, not when the button is pressed.
    if (defaults != null && !defaults.isEmpty()) {
      saveAsDefault();
    }
  }

  public void cancel() {
    // todo что тут делать?
  }

  /**
   * Records the mode and asks the visible panel to capture its values into its own defaults map;
   * nothing is written to storage here.
   */
  public void setAsDefault() {
    if (defaults == null) {
      defaults = new HashMap<String, Object>();
    }

    if (isStandard) {
      defaults.put("new_book_mode", "new_book_mode_standard");
      pnlStandard.setAsDefault();
    } else {
      defaults.put("new_book_mode", "new_book_mode_custom");
      pnlCustom.setAsDefault();
    }
  }

  /**
   * Writes new_book_mode in its own transaction, then lets the visible panel save its values in a
   * second transaction, so a failure in one does not undo the other.
   */
  private void saveAsDefault() {
    if (defaults == null) {
      defaults = new HashMap<String, Object>();
    }

    try {
      DaoManager.startTransaction();
      SelnovikUser user = UserManager.getActiveUser();
      DaoManager.getUserDao().makePersistent(user);
      addParm(user, "new_book_mode");
      DaoManager.commitTransaction();
    } catch (DaoException e) {
      DaoManager.rollbackTransaction();
      Logger.getLogger(getClass()).error("", e);
    }

    if (isStandard) {
      defaults.put("new_book_mode", "new_book_mode_standard");
      pnlStandard.saveAsDefault();
    } else {
      defaults.put("new_book_mode", "new_book_mode_custom");
      pnlCustom.saveAsDefault();
    }
  }

  /**
   * Requires the key to be present; it is only called with new_book_mode, which setAsDefault
   * always puts before saveAsDefault can run.
   */
  private void addParm(SelnovikUser user, String name) {
    String value = defaults.get(name).toString();
    user.setParameter(name, value);
  }

  /**
   * Both panels load the user's defaults; any stored mode other than new_book_mode_custom,
   * including none, selects the standard view.
   */
  public void restoreDefault() {
    SelnovikUser user = UserManager.getActiveUser();

    pnlCustom.loadDefaults();
    pnlStandard.loadDefaults();

    if ("new_book_mode_custom".equals(user.getParameter("new_book_mode"))) {
      setStandardView(false);
    } else {
      setStandardView(true);
    }
    selnovik = null;
  }

}
