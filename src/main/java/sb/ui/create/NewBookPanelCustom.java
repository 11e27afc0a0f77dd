/*
 * Custom-size variant of the setup panel that adds a binding selector next to the page spinner.
 * The chosen binding sets the allowed page counts and, together with the size label from the size
 * control, selects a stored custom layout. loadDefaults fills the size list for the user's stored
 * unit before the base class applies the stored values, then restores the binding.
 */
package sb.ui.create;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.Layout;
import sb.model.LayoutType;
import sb.model.SelnovikUser;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class NewBookPanelCustom extends NewBookBasePane {
  private JComboBox cbxBinding;

  /**
   * cbxBinding is built before super.init because the base init calls getPagesPane, which places
   * the combo box in the grid.
   */
  protected void init() {
    cbxBinding = WidgetManager.getComboBox();
    cbxBinding.setRenderer(new BindingRenderer());

    for (Binding b : Binding.values()) {
      cbxBinding.addItem(b);
    }

    cbxBinding.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        updatePreview();

        // Saddle binding allows 4 to 48 pages in steps of 4, and other bindings allow 24 to 600 in
        // steps of 2; replacing the model resets the count to 16 or 24.
        if (cbxBinding.getSelectedItem().equals(Binding.SADDLE)) {
          spnrPages.setModel(new SpinnerNumberModel(16, 4, 48, 4));
        } else {
          spnrPages.setModel(new SpinnerNumberModel(24, 24, 600, 2));
        }
      }
    });

    super.init();
  }

  protected BookSizeControl getSizePanel() {
    BookSizeControl pnlSizes = new BookSizeControl(false);
    pnlSizes.setBorder(SDialog.getTitledBorder("sb.ui.create.NewBookPanelCustom.titleSizes"));
    return pnlSizes;
  }

  public void cancel() {
    selnovik = null;
  }

  /**
   * Looks up a custom layout by size label and binding and falls back to the size control's own
   * layout when none is stored; the finally block passes the startTransaction flag back whether or
   * not the lookup throws.
   */
  public Layout getCurrentLayout() {
    boolean trxStarted = DaoManager.startTransaction();
    Layout layout;

    try {
      Binding binding = (Binding) cbxBinding.getSelectedItem();
      String label = pnlSizes.getBookLayout().getBookSizeLabel();
      layout = DaoManager.getLayoutDao().find(label, LayoutType.CUSTOM, binding);

      if (layout == null) {
        layout = super.getCurrentLayout();
      }
    } finally {
      DaoManager.commitTransaction(trxStarted);
    }
    return layout;
  }

  public void loadDefaults() {
    SelnovikUser user = UserManager.getActiveUser();
    // setAsDefault stores the metric flag as Y or N.
    boolean metric = user.getParameter("metric").equals("Y");
    // todo why is false here?
    // todo why pnlSizes is not shared through all components?
    pnlSizes.fillSizes(metric, false);
    super.loadDefaults();
    // todo why defs are taken from super class and I need to reset cbxBinding here?
    cbxBinding.setSelectedItem(user.getLayout().getBinding());
  }

  public void setAsDefault() {
    // Marks the custom mode so the base saveAsDefault writes it along with the other values.
    defaults.put("new_book_mode", "new_book_mode_custom");
    super.setAsDefault();
  }

  public JPanel getPagesPane() {
    JLabel lblPages = WidgetManager.getTextLabel("sb.ui.create.NewBookPanelStandard.lblPages");
    JLabel lblBinding = WidgetManager.getTextLabel("sb.ui.create.NewBookPanelStandard.lblBinding");

    JPanel pnlPages = new JPanel(new GridBagLayout());
    pnlPages.setBorder(SDialog.getTitledBorder("sb.ui.create.NewBookPanelCustom.titleProduction"));
    pnlPages.add(lblBinding, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    pnlPages.add(cbxBinding, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    pnlPages.add(lblPages, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    pnlPages.add(spnrPages, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    return pnlPages;
  }

  /**
   * Refills the size list for the current unit.
   */
  public void reset() {
    pnlSizes.fillSizes(isMetric(), false);
  }
}
