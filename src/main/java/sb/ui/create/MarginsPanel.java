package sb.ui.create;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import sb.model.Layout;
import sb.model.Units;
import sb.util.bundle.LocaleBundle;
import sb.widget.OpposedSpinnerNumberModel;
import sb.widget.UnitNumberSpinner;
import sb.widget.WidgetManager;

/**
 * Contains spinners for the book paper size margins.
 *
 */
public class MarginsPanel extends JPanel
{

    protected JButton btnResetMargins = WidgetManager.getButton("chb.BookSetupDlg.btnResetMargins");

    /** Margin spinners */
    protected UnitNumberSpinner spnrTop = WidgetManager.getUnitNumberSpinner();
    protected UnitNumberSpinner spnrBottom = WidgetManager.getUnitNumberSpinner();
    protected UnitNumberSpinner spnrOutside = WidgetManager.getUnitNumberSpinner();
    protected UnitNumberSpinner spnrInside = WidgetManager.getUnitNumberSpinner();

    public MarginsPanel()
    {
        super(new GridBagLayout());
        init();
    }

    /**
     * Populates the panel with its control objects.
     */
    protected void init()
    {
        final JLabel lblTop = WidgetManager.getTextLabel("lbl.BookSetupDlg.Top");
        final JLabel lblBottom = WidgetManager.getTextLabel("lbl.BookSetupDlg.Bottom");
        final JLabel lblOutside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Outside");
        final JLabel lblInside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Inside");

        add(lblTop, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(5, 5, 5, 0),
                                           0, 0));
        add(spnrTop, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(5, 5, 5, 5),
                                            0, 0));
        add(lblBottom, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(5, 5, 5, 0),
                                              0, 0));
        add(spnrBottom, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 5, 5),
                                               0, 0));
        add(lblOutside, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 5, 0),
                                               0, 0));
        add(spnrOutside, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 5),
                                                0, 0));
        add(lblInside, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(5, 5, 5, 0),
                                              0, 0));
        add(spnrInside, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 5, 5),
                                               0, 0));
        add(btnResetMargins, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(5, 5, 5, 0),
                                                    0, 0));

        // Every spinner takes the top spinner's natural height with a fixed width of 100, so the
        // grid cells line up.
        final int height = spnrTop.getPreferredSize().height;
        // Each spinner's model is paired with the opposite margin: top with bottom, and inside
        // with outside. Their sum is limited by the combined maximum.
        layoutMarginSpinner(spnrTop, spnrBottom, lblTop, height, "spnr.Top");
        layoutMarginSpinner(spnrBottom, spnrTop, lblBottom, height, "spnr.Bottom");
        layoutMarginSpinner(spnrInside, spnrOutside, lblInside, height, "spnr.Inside");
        layoutMarginSpinner(spnrOutside, spnrInside, lblOutside, height, "spnr.Outside");
    }

    /**
     * Set the hot key for a margin spinner's label. Also associate the
     * label for the spinner and set the size. Set the spinner's model
     * to ensure it can only be filled in with valid values given paper
     * size and other margin values.
     *
     * @param spinner the spinner for whose margin the values will
     *                be defined.
     * @param opposingSpinner the spinner whose margin affects the
     *                        possible value ranges of the spinner.
     * @param label the label to associate with the spinner.
     * @param height the height for the spinner.
     * @param hotKey the property name that defines the hot key
     *               for the spinner.
     */
    private static void layoutMarginSpinner(final JSpinner spinner,
                                            final JSpinner opposingSpinner,
                                            final JLabel label,
                                            final int height,
                                            final String hotKey)
    {
        LocaleBundle.setHotKeySafe(label, hotKey);
        label.setLabelFor(spinner);
        final Dimension preferredSize = new Dimension(100, height);
        spinner.setPreferredSize(preferredSize);
        // The model is replaced after construction, so any value or model set earlier on the
        // spinner is discarded.
        spinner.setModel(new OpposedSpinnerNumberModel(opposingSpinner));
    }

    /**
     * Enables or disables all the margin spinners.
     *
     * @param enabled <code>true</code> to enable the margin spinners, or
     *                <code>false</code> to disable them.
     */
    public void setMarginSpinnersEnabled(boolean enabled)
    {
        spnrTop.setEnabled(enabled);
        spnrOutside.setEnabled(enabled);
        spnrBottom.setEnabled(enabled);
        spnrInside.setEnabled(enabled);
    }

    /**
     * Validate that the top and bottom margins do not add up to more than
     * the current paper height, and that the outside and inside margins
     * do not add up to more than the current paper width.
     *
     * @param paperWidth The width of the current paper size in inches.
     * @param paperHeight The height of the current paper size in inches.
     * @param model The current units of measure.
     * @return <code>true</code> if the sum of the top and bottom margins does
     *         not exceed <code>paperHeight</code> and the sum of the outside
     *         and inside margins does not exceed <code>paperWidth</code> and
     *         <code>false</code> otherwise.
     */
    public boolean validateMarginsAgainstPaperSize(double paperWidth,
                                                   double paperHeight,
                                                   Units model)
    {
        final double topMar = spnrTop.getValueAsDouble();
        final double botMar = spnrBottom.getValueAsDouble();
        final double outsideMar = spnrOutside.getValueAsDouble();
        final double insideMar = spnrInside.getValueAsDouble();
        // Convert the paper size from inches to the spinner units.
        final double pageWidth = Units.INCH.to(model, paperWidth);
        final double pageHeight = Units.INCH.to(model, paperHeight);
        // A sum equal to the page dimension passes; only a sum that exceeds it fails.
        if(topMar + botMar > pageHeight ||
           outsideMar + insideMar > pageWidth)
        {
            return false;
        }
        return true;
    }

    /**
     * Sets the largest margin value according to paper size.
     *
     * @param layout current paper size
     * @param units measurement units
     */
    public void updateMarginLimits(final Layout layout,
                                   final Units units)
    {
        // Layout dimensions are in inches, while the limits must be in the spinners' units. Width
        // limits the outside and inside pair, and height limits the top and bottom pair.
        final double width = Units.INCH.to(units, layout.getWidth());
        final double height = Units.INCH.to(units, layout.getHeight());
        ((OpposedSpinnerNumberModel) spnrTop.getModel()).setCombinedMaximum(height);
        ((OpposedSpinnerNumberModel) spnrBottom.getModel()).setCombinedMaximum(height);
        ((OpposedSpinnerNumberModel) spnrOutside.getModel()).setCombinedMaximum(width);
        ((OpposedSpinnerNumberModel) spnrInside.getModel()).setCombinedMaximum(width);
    }

    /**
     * Assigns default values for the margins according to the currently
     * selected paper size.
     *
     * @param layout The layout with the default margin values.
     * @param multiplier Factor for converting from English to metric units.
     */
    public void setMargins(final Layout layout, double multiplier)
    {
        // Left and right defaults are mapped to outside and inside. The multiplier is 1.0 for
        // inches, or presumably 2.54 for centimetres, so for example 0.5 in becomes 1.27.
        spnrTop.setValue(layout.getDefaultTopMargin() * multiplier);
        spnrOutside.setValue(layout.getDefaultLeftMargin() * multiplier);
        spnrBottom.setValue(layout.getDefaultBottomMargin() * multiplier);
        spnrInside.setValue(layout.getDefaultRightMargin() * multiplier);
    }

    /**
     * Only the display units change here, and the current values are not converted. Callers reset
     * the values or limits themselves.
     */
    public void setUnits(final Units units)
    {
        spnrTop.setUnits(units);
        spnrBottom.setUnits(units);
        spnrInside.setUnits(units);
        spnrOutside.setUnits(units);
    }
}
