package sb.ui.create;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import sb.biz.UserManager;
import sb.model.SelnovikUser;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * A standard new book panel, with standard book sizes and page counts.
 * Inherits functionality from NewBookBasePane.
 */
public class NewBookPanelStandard extends NewBookBasePane {

    /**
     * Return a size panel for standard book sizes.
     * @return A size panel for standard book sizes.
     */
    @Override
    protected BookSizeControl getSizePanel() {
        // The true flag is the same one passed to fillSizes below, so the control is built for
        // standard sizes rather than custom ones.
        BookSizeControl pnlSizes = new BookSizeControl(true);
        pnlSizes.setBorder(
                SDialog.getTitledBorder("sb.ui.create.NewBookPanelStandard.titleSizes"));
        return pnlSizes;
    }

    /**
     * Load default book for this dialog.
     *
     * Sets these book characteristics once: book sizes, and miscellaneous
     * defaults.
     */
    @Override
    public void loadDefaults() {
        SelnovikUser user = UserManager.getActiveUser();

        // Metric only when the stored parameter is exactly "Y"; any other value gives imperial
        // sizes.
        boolean metric = user.getParameter("metric").equals("Y");

        // Sizes are filled before super.loadDefaults so the base defaults can select a size that
        // already exists in the dropdown.
        pnlSizes.fillSizes(metric, true);

        super.loadDefaults();
    }

    /**
     * Set this dialog as the default new-book panel.
     *
     * Combines operations of NewBookBasePane and adds NewBookPanelStandard-specific
     * operations.
     */
     @Override
     public void setAsDefault() {
        // This key is written before super.setAsDefault, so the base class saves it together with
        // its own defaults.
        defaults.put("new_book_mode", "new_book_mode_standard");
        super.setAsDefault();
    }

    /**
     * Reset size dropdowns to proper units as specified at top of dialog.
     */
    public void reset() {
       // Units come from the dialog's current choice, not the user parameter, so a unit switch
       // refills the lists without reloading the defaults.
       pnlSizes.fillSizes(isMetric(), true);
    }

    /**
     * Get panel housing spinner for selecting page counts.
     * @return Panel housing spinner for selecting page counts.
     */
    @Override
    public JPanel getPagesPane() {
        JLabel lblPages = WidgetManager.getTextLabel(
                "sb.ui.create.NewBookPanelStandard.lblPages");
        JLabel lblPagesNote = WidgetManager.getTextLabel(
                "sb.ui.create.NewBookPanelStandard.lblPagesNote");

        // Leading alignment with 5 pixel gaps keeps the label, spinner and note on one row.
        JPanel pnlPages = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        pnlPages.setBorder(SDialog.getTitledBorder(
                "sb.ui.create.NewBookPanelStandard.titlePages"));
        pnlPages.add(lblPages);
        // The spinner is the shared field of the base pane; only its surrounding labels and border
        // are standard-specific.
        pnlPages.add(spnrPages);
        pnlPages.add(lblPagesNote);

        return pnlPages;
    }
}
