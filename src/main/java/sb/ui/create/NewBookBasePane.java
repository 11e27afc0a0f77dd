/*
 * Shared base for the new-book setup panels: it lays out a size control, a pages pane, a margins
 * panel and a preview, and keeps the preview and margins in step with the user's choices.
 * Subclasses supply the size control and the pages pane through the abstract factories, which init
 * calls while building the grid. Margins are shown in the size control's unit but stored and
 * returned in inches, so setAsDefault and the margin getters convert from the display unit and
 * loadDefaults converts back. setAsDefault fills the defaults map, and saveAsDefault then copies
 * that map onto the active user inside a transaction.
 */
package sb.ui.create;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.dao.DaoException;
import sb.dao.DaoManager;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Units;
import sb.ui.BookSizePreview;
import sb.widget.SDialog;

public abstract class NewBookBasePane extends JPanel {
  /**
   * Pending default settings keyed by parameter name; addParm copies only keys that hold a
   * non-null value, as its toString text.
   */
  protected Map<String, Object> defaults = new HashMap<String, Object>();
  protected Selnovik selnovik;

  protected BookSetupInfoPanel pnlInfo = new BookSetupInfoPanel();
  protected BookSizeControl pnlSizes;
  protected BookSizePreview sheetPreview = new BookSizePreview();
  protected MarginsPanel pnlMargins = new MarginsPanel();
  /**
   * Page count starts at 16 and ranges from 4 to 48 in steps of 4; a subclass may swap in another
   * model.
   */
  protected JSpinner spnrPages = new JSpinner(new SpinnerNumberModel(16, 4, 48, 4));

  /**
   * init runs from the constructor, so an overriding init executes before the subclass's own field
   * initializers and must create any fields it needs itself.
   */
  protected NewBookBasePane() {
    super(new GridBagLayout());
    init();
  }

  protected abstract BookSizeControl getSizePanel();

  protected void init() {
    // The size control must exist before the listeners below attach to it and before
    // getCurrentLayout can be reached.
    pnlSizes = getSizePanel();
    pnlMargins.setBorder(SDialog.getTitledBorder("sb.ui.create.NewBookPanelCustom.titleMargins"));
    JPanel pnlPreview = initPreview();
    JPanel pnlPages = getPagesPane();
    add(pnlSizes, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    add(pnlPages, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
    add(pnlMargins, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
    // The preview spans all three rows of column 1 and is the only cell with weight, so it takes
    // all extra space.
    add(pnlPreview, new GridBagConstraints(1, 0, 1, 3, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

    spnrPages.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updatePreview();
      }
    });

    // A layout change redraws the preview and resets the margins to the new layout's values.
    pnlSizes.setLayoutListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updatePreview();
        setMargins();
      }
    });
    pnlMargins.btnResetMargins.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        setMargins();
      }
    });
    // Switching between metric and imperial changes the margin spinners' unit before the preview
    // is redrawn.
    pnlSizes.setTypeListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnlMargins.setUnits(getUnits());

        updatePreview();
      }
    });
  }

  protected JPanel initPreview() {
    sheetPreview.setBorder(SDialog.getTitledBorder("sb.ui.create.NewBookPanelStandard.titlePreview"));
    JPanel pnlPreview = new JPanel(new GridBagLayout());
    pnlPreview.add(sheetPreview, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
    pnlPreview.add(pnlInfo, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    return pnlPreview;
  }

  /**
   * Reads the layout and page count afresh on each call, so the info panel and the sheet preview
   * reflect the current controls.
   */
  protected void updatePreview() {
    Layout layout = getCurrentLayout();
    pnlInfo.setBookLayout(layout, ((Number) spnrPages.getValue()).intValue(), pnlSizes.isMetric());
    sheetPreview.setBookLayout(layout);
    sheetPreview.repaint();
  }

  public abstract JPanel getPagesPane();

  public Layout getCurrentLayout() {
    return pnlSizes.getBookLayout();
  }

  public Selnovik getBook() {
    return selnovik;
  }

  public boolean isMetric() {
    return pnlSizes.isMetric();
  }

  protected Units getUnits() {
    return isMetric() ? Units.CM : Units.INCH;
  }

  protected void setMargins() {
    Layout layout = getCurrentLayout();
    // Factor that converts inch values into the current display unit, so the layout's margins are
    // shown in that unit.
    double multiplier = Units.INCH.toFactor(getUnits());
    pnlMargins.setMargins(layout, multiplier);
  }

  /**
   * Captures the current choices into defaults; margins are converted from the display unit to
   * inches, so the stored values do not depend on which unit was in force when they were entered.
   */
  public void setAsDefault() {
    defaults.put("metric", pnlSizes.isMetric() ? "Y" : "N");
    defaults.put("page_size", getCurrentLayout());
    defaults.put("number_of_pages", spnrPages.getValue());

    Units unit = getUnits();

    double value;

    value = pnlMargins.spnrTop.getValueAsDouble();
    defaults.put("top_margin", unit.to(Units.INCH, value));

    value = pnlMargins.spnrBottom.getValueAsDouble();
    defaults.put("bottom_margin", unit.to(Units.INCH, value));

    value = pnlMargins.spnrInside.getValueAsDouble();
    defaults.put("inside_margin", unit.to(Units.INCH, value));

    value = pnlMargins.spnrOutside.getValueAsDouble();
    defaults.put("outside_margin", unit.to(Units.INCH, value));
  }

  /**
   * Writes the captured defaults onto the active user in one transaction; a DaoException is logged
   * and the transaction is rolled back, so nothing is committed.
   */
  public void saveAsDefault() {
    SelnovikUser user = UserManager.getActiveUser();

    try {
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(user);
      user.setLayout(getCurrentLayout());
      // Keys missing from defaults are skipped, so the base setAsDefault alone never supplies
      // new_book_mode.
      addParm(user, "new_book_mode");
      addParm(user, "metric");
      addParm(user, "number_of_pages");
      addParm(user, "top_margin");
      addParm(user, "bottom_margin");
      addParm(user, "inside_margin");
      addParm(user, "outside_margin");
      DaoManager.getUserDao().makePersistent(user);
      DaoManager.commitTransaction();
    } catch (DaoException e) {
      Logger.getLogger(getClass()).error("", e);
      DaoManager.rollbackTransaction();
    }
  }

  protected void addParm(SelnovikUser user, final String name) {
    if (defaults == null) {
      defaults = new HashMap<String, Object>();
    }

    Object def = defaults.get(name);
    if (def != null) {
      String value = def.toString();
      user.setParameter(name, value);
    }
  }

  /**
   * Resets the panel from the active user's stored layout and parameters and drops any held book;
   * stored margins are in inches and are converted into the layout's unit for display.
   */
  public void loadDefaults() {
    selnovik = null;
    SelnovikUser user = UserManager.getActiveUser();

    Layout layout = user.getLayout();
    pnlSizes.setBookLayout(layout);

    pnlInfo.setBookLayout(layout, ((Number) spnrPages.getValue()).intValue(), pnlSizes.isMetric());
    sheetPreview.setBookLayout(layout);
    // The stored page count is text; a value that is not an integer makes this throw
    // NumberFormatException.
    spnrPages.setValue(new Integer(user.getParameter("number_of_pages")));

    // The display unit here comes from the stored layout itself, not from the size control.
    Units unit = layout.isMetric() ? Units.CM : Units.INCH;
    pnlMargins.setUnits(unit);

    Double value;
    value = new Double(user.getParameter("top_margin"));
    pnlMargins.spnrTop.setValue(Units.INCH.to(unit, value));

    value = new Double(user.getParameter("bottom_margin"));
    pnlMargins.spnrBottom.setValue(Units.INCH.to(unit, value));

    value = new Double(user.getParameter("inside_margin"));
    pnlMargins.spnrInside.setValue(Units.INCH.to(unit, value));

    value = new Double(user.getParameter("outside_margin"));
    pnlMargins.spnrOutside.setValue(Units.INCH.to(unit, value));
  }

  /**
   * Each margin getter returns inches, converting the spinner value from the current display unit.
   */
  public double getTopMargin() {
    return getUnits().to(Units.INCH, pnlMargins.spnrTop.getValueAsDouble());
  }

  public double getBottomMargin() {
    return getUnits().to(Units.INCH, pnlMargins.spnrBottom.getValueAsDouble());
  }

  public double getInsideMargin() {
    return getUnits().to(Units.INCH, pnlMargins.spnrInside.getValueAsDouble());
  }

  public double getOutsideMargin() {
    return getUnits().to(Units.INCH, pnlMargins.spnrOutside.getValueAsDouble());
  }

  /**
   * Relies on the spinner model holding Integer values, as both spinner models in this package do.
   */
  public int getPageCount() {
    return (Integer) spnrPages.getValue();
  }
}
