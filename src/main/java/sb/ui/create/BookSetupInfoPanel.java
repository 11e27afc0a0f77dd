/*
 * Shows a read-only summary of one book layout: its trim size, binding name, page count and
 * whether a bleed area is allowed. The captions and value labels are placed once by init;
 * setBookLayout then stores the layout, page count and unit choice and calls showLayout, which
 * rewrites only the value labels. showLayout reads bookLayout without a null check, so a layout
 * must be set before it runs.
 */
package sb.ui.create;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

import sb.model.Layout;
import sb.model.LayoutType;
import sb.model.Units;
import sb.util.bundle.LocaleBundle;
import sb.util.settings.Settings;
import sb.widget.WidgetManager;

/**
 * The panel for displaying the current book characteristics.
 *
 * @see         JPanel
 * @see         java.awt.GridBagLayout
 */
public class BookSetupInfoPanel extends JPanel
{
    /**
     * Caption labels are looked up once by their resource keys and never change afterwards; only
     * the matching value labels below are rewritten.
     */
    private JLabel lblSize = WidgetManager.getTextLabel("sb.ui." +
                                                        "create." +
                                                        "BookSetupInfoPanel." +
                                                        "lblSize");
    private JLabel lblBinding = WidgetManager.getTextLabel("sb.ui." +
                                                           "create." +
                                                           "BookSetupInfoPanel." +
                                                           "lblBinding");
    private JLabel lblPages = WidgetManager.getTextLabel("sb.ui." +
                                                         "create." +
                                                         "BookSetupInfoPanel." +
                                                         "lblPages");
    private JLabel lblBleedArea = WidgetManager.getTextLabel("sb.ui." +
                                                             "create." +
                                                             "BookSetupInfoPanel." +
                                                             "lblBleedArea");

    /**
     * Value labels start empty and stay empty until the first setBookLayout call fills them
     * through showLayout.
     */
    private JLabel lblSizeValue = WidgetManager.getLabel();
    private JLabel lblBindingValue = WidgetManager.getLabel();
    private JLabel lblPagesValue = WidgetManager.getLabel();
    private JLabel lblBleedAreaValue = WidgetManager.getLabel();

    /**
     * Both bleed-area texts are fetched once here, so showLayout only has to pick one of them for
     * each layout instead of looking it up again.
     */
    private String strPermitted = LocaleBundle.getText("sb.ui." +
                                                       "create." +
                                                       "BookSetupInfoPanel." +
                                                       "lblBleedAreaPermitted");
    private String strNotPermitted = LocaleBundle.getText("sb.ui." +
                                                          "create." +
                                                          "BookSetupInfoPanel." +
                                                          "lblBleedAreaNotPermitted");

    /**
     * Set together by setBookLayout and read by showLayout; getBookLayout returns null until the
     * first setBookLayout call.
     */
    private Layout bookLayout;
    private int pageCount;
    private boolean isMetric;

    /**
     * Uses the default locale, so grouping and decimal separators follow it; init fixes the number
     * of decimals.
     */
    private NumberFormat format = NumberFormat.getInstance();

    /**
     * Initializes this panel.
     */
    public BookSetupInfoPanel()
    {
        super(new GridBagLayout());
        // init runs from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        init();
    }

    /**
     * Populates this panel.
     */
    protected void init()
    {
        // Setting both the minimum and the maximum to 2 forces exactly two decimals: 8.5 shows as
        // "8.50" and 21.5900 as "21.59".
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);

        // Captions go in column 0 aligned EAST and values in column 1 aligned WEST, on grid rows 2
        // to 5, so each value sits beside its caption.
        add(lblSize, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.EAST,
                                            GridBagConstraints.NONE,
                                            new Insets(5, 5, 5, 0), 0, 0));
        add(lblSizeValue, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(5, 5, 5, 0), 0, 0));
        add(lblBinding, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.EAST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 5, 0), 0, 0));
        add(lblBindingValue, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(5, 5, 5, 0), 0, 0));
        add(lblPages, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(5, 5, 5, 0), 0, 0));
        add(lblPagesValue, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(5, 5, 5, 0), 0, 0));
        add(lblBleedArea, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.EAST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(5, 5, 5, 0), 0, 0));
        add(lblBleedAreaValue, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      new Insets(5, 5, 5, 0), 0, 0));
    }

    /**
     * Returns the currently selected book layout.
     */
   public Layout getBookLayout()
    {
        return bookLayout;
    }

    /**
     * Updates the book layout shown on this panel.
     *
     * @param       layout      an instance of <code>Layout</code>
     * @param       countPages  a quantity of pages included into the book.
     * @param       metric      if <code>true</code> metric units will be
     *                          used to show book size.
     * @see         sb.model.Layout
     */
    public void setBookLayout(Layout layout, int countPages, boolean metric)
    {
        // All three fields must be stored before showLayout runs, because it reads them instead of
        // taking parameters.
        bookLayout = layout;
        pageCount = countPages;
        isMetric = metric;
        showLayout();
    }

    /**
     * Shows the current book characteristics.
     */
    protected void showLayout()
    {
        final String units;
        final float multiplier;

        // The layout's width and height are multiplied as they are, so metric display relies on
        // them being in inches. For example, 8.5 x 11 in metric gives 8.5*2.54=21.59 and
        // 11*2.54=27.94, shown as "21.59" and "27.94", each followed by the centimetre suffix.
        if(isMetric)
        {
            units = Units.CM.getUnitSuffix();
            multiplier = 2.54f;
        }
        else
        {
            // The inch mark is written as a literal double quote and the multiplier is 1, so 8.5 x
            // 11 shows as 8.50" x 11.00".
            units = "\"";
            multiplier = 1.0f;
        }

        lblSizeValue.setText(format.format(bookLayout.getWidth() * 
                                           multiplier) + units + " x " +
                             format.format(bookLayout.getHeight() *
                                           multiplier) + units);
        // The displayed text comes from Settings for the layout's binding value, not from the
        // layout itself.
        lblBindingValue.setText(Settings.getBindingName(
                                                    bookLayout.getBinding()));
        // The count is shown exactly as it was passed in, with no range check, so 0 or a negative
        // value also appears unchanged.
        lblPagesValue.setText(String.valueOf(pageCount));
        // Only STANDARD layouts show the not-permitted text; every other layout type shows
        // permitted.
        if (bookLayout.getType().equals(LayoutType.STANDARD))
        {
            lblBleedAreaValue.setText(strNotPermitted);
        }
        else
        {
            lblBleedAreaValue.setText(strPermitted);
        }
    }
}
