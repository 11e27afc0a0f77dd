/*
 * Modal Swing dialog that edits the four page margins (top, bottom, outside, inside) of the
 * editor's active book and draws a scaled preview of the page. The book stores margins in inches,
 * while the spinners show them in the book's units (centimetres for metric layouts, inches
 * otherwise), so every read and write goes through a Units conversion. The constructor only builds
 * and wires the widgets. setBook must then run, because it sets the units and calls init, which
 * loads the spinner limits, the values and the enabled state. Each spinner change repaints the
 * inner preview panel, and OK writes the converted values back to the book's content and hides the
 * dialog.
 */
package sb.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.model.Booklet;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Units;
import sb.ui.action.DisposeListener;
import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.OpposedSpinnerNumberModel;
import sb.widget.SDialog;
import sb.widget.UnitNumberSpinner;
import sb.widget.WidgetManager;

/**
 * <p>Title:    Book Margins Editor Dialog</p>
 *
 */
public class BookMarginsDialog extends SDialog {

    /**
     * Owner window; after OK it is repainted so the new margins show.
     */
    private final Editor editor;
    /**
     * False while init loads values programmatically and true afterwards, so callers of
     * isUserAction can tell user edits from setup.
     */
    private boolean isUserAction;

    private JLabel lblMarginsHeader = WidgetManager.getTextLabel("lbl.BookSetupDlg.Margins");

    private JLabel lblTop = WidgetManager.getTextLabel("lbl.BookSetupDlg.Top");
    private UnitNumberSpinner spnrTop = WidgetManager.getUnitNumberSpinner();
    private JLabel lblBottom = WidgetManager.getTextLabel("lbl.BookSetupDlg.Bottom");
    private UnitNumberSpinner spnrBottom = WidgetManager.getUnitNumberSpinner();
    private JLabel lblOutside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Outside");
    private UnitNumberSpinner spnrOutside = WidgetManager.getUnitNumberSpinner();
    private JLabel lblInside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Inside");
    private UnitNumberSpinner spnrInside = WidgetManager.getUnitNumberSpinner();

    /**
     * Inner panel that draws the scaled page; it reads the spinner values directly every time it
     * paints.
     */
    private MarginsPreview marginsPreview = new MarginsPreview();
    private JButton btnRestoreDefault = WidgetManager.getTextButton("btn.BookSetupDlg.RestoreDefault");
    private JButton btnCancel = WidgetManager.getCancelButton();
    private JButton btnOk  = WidgetManager.getOkButton();

    /**
     * Units shown by all four spinners. Only setBook assigns it, and getUnits, every conversion
     * and the preview read it.
     */
    Units units;

    /**
     * Book being edited; taken from the editor at construction and replaced by setBook.
     */
    private Selnovik selnovik;


    /**
     * The margin models are installed during jbInit, so the limits and values that setBook loads
     * later land on those models.
     */
    public BookMarginsDialog(final Editor editor) {
        super(editor, "lbl.BookSetupDlg.Margins", true);
        this.editor = editor;

        selnovik = editor.getActiveBook();
        jbInit();
        // Runs after jbInit has replaced each spinner's model, so the change and focus listeners
        // go onto the spinners in their final setup.
        initListeners();
        pack();
        setLocationRelativeTo(editor);
        setResizable(false);
    }

    /**
     * Wraps the content grid in a padded BorderLayout panel, then installs the default actions and
     * the mnemonics that link each label to its spinner.
     */
    private void jbInit() {
        JPanel pnlContent = createLayoutPanel();
        JPanel pnlBase = WidgetManager.getPanel();
        pnlBase.setLayout(new BorderLayout());
        pnlBase.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlBase.add(pnlContent, BorderLayout.CENTER);
        setContentPane(pnlBase);

        installDefaultActions();
        setHotKeys(lblTop, "lbl.BookSetupDlg.Top", spnrTop);
        setHotKeys(lblBottom, "lbl.BookSetupDlg.Bottom", spnrBottom);
        setHotKeys(lblInside, "lbl.BookSetupDlg.Inside", spnrInside);
        setHotKeys(lblOutside, "lbl.BookSetupDlg.Outside", spnrOutside);

    }


    /**
     * Builds a row with Restore Default on the left and OK/Cancel on the right; all three buttons
     * are passed to alignSizes together.
     */
    private JPanel createButtonsPanel() {
        JPanel pnlLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlLeft.add(btnRestoreDefault);
        alignSizes(new JComponent[]{btnRestoreDefault, btnCancel, btnOk});

        JPanel pnlRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // On Mac, Cancel comes before OK; other platforms show OK first.
        if (Platform.isMac()) {
            pnlRight.add(btnCancel);
            pnlRight.add(btnOk);
        } else {
            pnlRight.add(btnOk);
            pnlRight.add(btnCancel);
        }

        JPanel pnlButtons = WidgetManager.getPanel();
        pnlButtons.add(pnlLeft);
        pnlButtons.add(pnlRight);

        return pnlButtons;
    }

    /**
     * Loads the current book into the controls: limits first, then values, then the preview.
     * isUserAction stays false during these steps, so change events fired by them can be told
     * apart from user edits. The enabling calls that follow run in order, and the last one wins
     * for the spinners and OK. disableIfRestricted sets everything from the setup restriction,
     * setMarginSpinnersEnabled turns the spinners back on, and setMarginsEnabled finally sets the
     * spinners and OK from DRM editability and the editing permission. Restore Default and the
     * labels keep the state chosen by disableIfRestricted.
     */
    private void init() {
        isUserAction = false;
        Layout layout = selnovik.getBookMetadata().getLayout();
        Layout paper = layout;

        // updateMarginLimits converts with getUnits, so setBook must already have set units.
        updateMarginLimits();
        initMarginSpinners();
        updatePreview();

        isUserAction = true;

        disableIfRestricted(isBookSetupRestricted(selnovik));
        setMarginSpinnersEnabled(true);

        setLocationRelativeTo(editor);
        // Pressing Enter in the dialog activates OK.
        getRootPane().setDefaultButton(btnOk);
        setMarginsEnabled(DrmManager.isEditable(selnovik)
                && Permissions.isBookEditingAllowed());
    }

    private void setMarginSpinnersEnabled(boolean enabled) {
        spnrTop.setEnabled(enabled);
        spnrOutside.setEnabled(enabled);
        spnrBottom.setEnabled(enabled);
        spnrInside.setEnabled(enabled);
    }


    protected void initListeners() {
        btnCancel.addActionListener(new DisposeListener(this));

        // Stores each spinner value, converted to inches and narrowed to float, into the book
        // content, then hides the dialog without disposing it.
        btnOk.addActionListener(new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
            Booklet content = selnovik.getContent();
            content.setTopMargin((float) getTopMargin());
            content.setOutsideMargin((float) getOutsideMargin());
            content.setBottomMargin((float) getBottomMargin());
            content.setInsideMargin((float) getInsideMargin());
            setVisible(false);
            editor.repaint();
          }
        });

        // Resets the spinners from the active user's stored default margins and redraws the
        // preview.
        btnRestoreDefault.addActionListener(new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
            restoreDefault();
            updatePreview();
          }
        });

        // One shared listener: any change to any spinner redraws the preview, including changes
        // made by init and restoreDefault.
        ChangeListener changelistener = new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
             updatePreview();
          }
        };

        spnrTop.addChangeListener(changelistener);
        spnrOutside.addChangeListener(changelistener);
        spnrBottom.addChangeListener(changelistener);
        spnrInside.addChangeListener(changelistener);

        // Selects all text when a spinner's text field gains focus, so typing replaces the value.
        // The selection is deferred with invokeLater, so it runs after the current focus event has
        // been processed. The casts below assume each spinner's editor is a
        // JSpinner.DefaultEditor; any other editor type would throw ClassCastException.
        FocusListener focusLst = new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                if (e.getSource() instanceof JTextField) {
                    final JTextField tf = (JTextField) e.getSource();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tf.selectAll();
                        }
                    });
                }
            }
        };

        ((JSpinner.DefaultEditor) spnrTop.getEditor())
            .getTextField().addFocusListener(focusLst);
        ((JSpinner.DefaultEditor) spnrBottom.getEditor())
            .getTextField().addFocusListener(focusLst);
        ((JSpinner.DefaultEditor) spnrOutside.getEditor())
            .getTextField().addFocusListener(focusLst);
        ((JSpinner.DefaultEditor) spnrInside.getEditor())
            .getTextField().addFocusListener(focusLst);
    }

    /**
     * Grid layout: the header is on row 5, top/bottom on row 7, outside/inside on row 8 and a
     * separator on row 9. The preview sits in column 4 across rows 5 to 11. An empty filler on row
     * 10 takes all extra space, and the buttons span four columns on row 11.
     */
    protected JPanel createLayoutPanel() {
        JPanel tabLayout = WidgetManager.getPanel();
        tabLayout.setLayout(new GridBagLayout());
        tabLayout.setBorder(new EmptyBorder(5, 5, 5, 5));
        Insets insets = new Insets(5, 5, 0, 5);

        // The header and a separator share the cell at column 0, row 5. The header is added first,
        // so it paints above the separator, and because it is opaque it hides the line behind its
        // text.
        lblMarginsHeader.setOpaque(true);
        tabLayout.add(lblMarginsHeader, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        tabLayout.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

        // Every spinner gets the top spinner's preferred height and a fixed width of 100.
        int height = spnrTop.getPreferredSize().height;

        // Pairs top with bottom and inside with outside, so each model is linked to the spinner on
        // the opposite side of the page. updateMarginLimits later gives each pair the matching
        // page dimension as its combined maximum.
        layoutMarginSpinner(spnrTop, spnrBottom, lblTop, height, "spnr.Top");
        layoutMarginSpinner(spnrBottom, spnrTop, lblBottom, height, "spnr.Bottom");
        layoutMarginSpinner(spnrInside, spnrOutside, lblInside, height, "spnr.Inside");
        layoutMarginSpinner(spnrOutside, spnrInside, lblOutside, height, "spnr.Outside");


        tabLayout.add(lblTop, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        tabLayout.add(spnrTop, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        tabLayout.add(lblBottom, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        tabLayout.add(spnrBottom, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        tabLayout.add(lblOutside, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        tabLayout.add(spnrOutside, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        tabLayout.add(lblInside, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        tabLayout.add(spnrInside, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        tabLayout.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 9, 4, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));


        // The fixed 200×200 preferred size is what MarginsPreview.getPreferredSize returns in
        // place of its computed minimum.
        marginsPreview.setPreferredSize(new Dimension(200, 200));
        marginsPreview.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
                LocaleBundle.getText("lbl.BookSetupDlg.PreviewMargins")));
        tabLayout.add(marginsPreview, new GridBagConstraints(4, 5, 1, 7, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));


        JPanel pnlButtons = createButtonsPanel();
        tabLayout.add(new JPanel(), new GridBagConstraints(0, 10, 1, 1, 1.0, 1.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        tabLayout.add(pnlButtons, new GridBagConstraints(0, 11, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                convertSpinnerUnits(getUnits());
                updatePreview();
            }
        };

        return tabLayout;
    }


    /**
     * Returns the units field assigned in setBook.
     */
    private Units getUnits() {
        return units;
    }

    /**
     * Sets the mnemonic from the given bundle key and ties the label to the spinner. It then
     * replaces the spinner's model with an OpposedSpinnerNumberModel linked to opposingSpinner, so
     * any model or value set earlier is discarded.
     */
    private void layoutMarginSpinner(JSpinner spinner,
                                     JSpinner opposingSpinner,
                                     JLabel label, int height,
                                     String hotKey) {
        LocaleBundle.setHotKeySafe(label, hotKey);
        label.setLabelFor(spinner);

        Dimension size = new Dimension(100, height);
        spinner.setPreferredSize(size);
        spinner.setModel(new OpposedSpinnerNumberModel(opposingSpinner));
    }


    /**
     * Chooses units from the layout's metric flag before calling init, so every conversion in init
     * sees the right units. After packing and centring, it refreshes the preview and reloads the
     * spinner values from the book.
     */
    public void setBook(Selnovik book) {
        selnovik = book;

        Layout layout = selnovik.getBookMetadata().getLayout();
        units = selnovik.getBookMetadata().getLayout().isMetric() ? (Units.CM) : (Units.INCH);
        init();
        pack();
        setLocationRelativeTo(editor);
        updatePreview();
        initMarginSpinners();
    }


    /**
     * Turns OK, Restore Default, all labels and all spinners on or off together; Cancel is left as
     * it is.
     */
    private void disableIfRestricted(boolean disable) {
        btnOk.setEnabled(!disable);
        btnRestoreDefault.setEnabled(!disable);
        lblBottom.setEnabled(!disable);
        lblOutside.setEnabled(!disable);
        lblMarginsHeader.setEnabled(!disable);
        lblInside.setEnabled(!disable);
        lblTop.setEnabled(!disable);
        spnrBottom.setEnabled(!disable);
        spnrOutside.setEnabled(!disable);
        spnrInside.setEnabled(!disable);
        spnrTop.setEnabled(!disable);
    }


    /**
     * Replaces the spinner values with the active user's stored default margins; it does nothing
     * when there is no book. The spinners are first switched to the dialog's units, matching the
     * scaled defaults written next. If a stored value fails to parse, the stack trace is printed.
     * Spinners set before the failure keep their new values, and the rest keep their old ones.
     */
    public void restoreDefault() {
        if(selnovik == null) return;
        SelnovikUser user = UserManager.getActiveUser();
        Layout layout = user.getLayout();
        boolean isMetric = user.getParameter("metric").equals("Y");
        boolean bookSetupRestricted = isBookSetupRestricted(selnovik);

        convertSpinnerUnits(getUnits());

        try {
            NumberFormat format = new DecimalFormat(Units.PATTERN);
            // The stored user margins are in inches and are scaled into the spinner units.
            double multiplier = Units.INCH.toFactor(getUnits());
            spnrTop.setValue(getUserMarginValue(user, "top_margin", format) * multiplier);
            spnrBottom.setValue(getUserMarginValue(user, "bottom_margin", format) * multiplier);
            spnrInside.setValue(getUserMarginValue(user, "inside_margin", format) * multiplier);
            spnrOutside.setValue(getUserMarginValue(user, "outside_margin", format) * multiplier);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        updatePreview();
    }

    /**
     * Parses the named user parameter with the given format; text the format cannot parse raises
     * ParseException to the caller.
     */
    private static double getUserMarginValue(SelnovikUser user, String key,
                                             NumberFormat format) throws ParseException {
        return format.parse(user.getParameter(key)).doubleValue();
    }

    /**
     * Maps a pages-per-sheet count of 1, 2, 4 or 8 to index 0 to 3; any other value, including 0
     * or a negative, falls back to 0. Example: 4 gives 2.
     */
    private static int getPpsIndex(int pps) {
        switch (pps) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
        }
        return 0;
    }

    /**
     * Converts the page height and width from inches into the spinner units. Each becomes the
     * combined maximum for its pair: height for top and bottom, width for outside and inside.
     * Example: an 8.5-inch page width in centimetre units gives 21.59 as the limit that outside
     * and inside share.
     */
    private void updateMarginLimits() {
        Layout layout = getBookLayout();
        double width = Units.INCH.to(getUnits(), layout.getWidth());
        double height = Units.INCH.to(getUnits(), layout.getHeight());

        ((OpposedSpinnerNumberModel)spnrTop.getModel()).setCombinedMaximum(height);
        ((OpposedSpinnerNumberModel)spnrBottom.getModel()).setCombinedMaximum(height);
        ((OpposedSpinnerNumberModel)spnrOutside.getModel()).setCombinedMaximum(width);
        ((OpposedSpinnerNumberModel)spnrInside.getModel()).setCombinedMaximum(width);
    }

    /**
     * Returns true only if each margin pair fits the page. The spinner values, already in
     * spinnerUnits, are summed and compared with the page size converted from inches. Example: an
     * 11-inch height in centimetres is 27.94, so top 2.5 plus bottom 2.5 passes. A sum exactly
     * equal to the page size also passes, because only a strictly greater sum fails.
     */
    public boolean validateMarginsAgainstPaperSize(double widthInInches,
                                                   double heightInInches,
                                                   Units spinnerUnits) {
        double topMar = spnrTop.getValueAsDouble();
        double botMar = spnrBottom.getValueAsDouble();
        double outsideMar = spnrOutside.getValueAsDouble();
        double insideMar = spnrInside.getValueAsDouble();

        boolean invalidVerticalMargins =
                topMar + botMar > Units.INCH.to(spinnerUnits, heightInInches);
        boolean invalidHorizontalMargins =
                outsideMar + insideMar > Units.INCH.to(spinnerUnits, widthInInches);

        return !invalidVerticalMargins && !invalidHorizontalMargins;
    }

    /**
     * Switches all four spinners to the given units through UnitNumberSpinner.convertTo.
     */
    private void convertSpinnerUnits(Units units) {
        spnrTop.convertTo(units);
        spnrOutside.convertTo(units);
        spnrBottom.convertTo(units);
        spnrInside.convertTo(units);
    }

    /**
     * The layout's width and height are read as inches everywhere in this class.
     */
    public Layout getBookLayout() {
        return selnovik.getBookMetadata().getLayout();
    }

    /**
     * Converts the spinner value from dialog units to inches, the unit the book stores; for
     * example, 2.54 in centimetre units gives 1.0.
     */
    public double getTopMargin() {
        return getUnits().to(Units.INCH, spnrTop.getValueAsDouble());
    }

    public double getOutsideMargin() {
        return getUnits().to(Units.INCH, spnrOutside.getValueAsDouble());
    }

    public double getBottomMargin() {
        return getUnits().to(Units.INCH, spnrBottom.getValueAsDouble());
    }

    public double getInsideMargin() {
        return getUnits().to(Units.INCH, spnrInside.getValueAsDouble());
    }


    /**
     * These accessors return the live widgets, so value changes made through them also fire the
     * preview listener.
     */
    public JSpinner getTopSpn() {
        return spnrTop;
    }

    public JSpinner getBottomSpn() {
        return spnrBottom;
    }

    public JSpinner getInsideSpn() {
        return spnrInside;
    }

    public JSpinner getOutsideSpn() {
        return spnrOutside;
    }

    /**
     * Loads the book's stored margins (in inches) into the spinners. Top and bottom are capped by
     * the page height, outside and inside by the page width.
     */
    private void initMarginSpinners() {
        Layout page = selnovik.getBookMetadata().getLayout();
        initMarginSpinner(spnrTop, selnovik.getContent().getTopMargin(), page.getHeight());
        initMarginSpinner(spnrOutside, selnovik.getContent().getOutsideMargin(), page.getWidth());
        initMarginSpinner(spnrInside, selnovik.getContent().getInsideMargin(), page.getWidth());
        initMarginSpinner(spnrBottom, selnovik.getContent().getBottomMargin(), page.getHeight());
    }

    /**
     * Scales the cap and the value from inches to dialog units with a single factor and tags the
     * spinner with those units. The cast requires the spinner's current model, the one installed
     * in layoutMarginSpinner, to be a SpinnerNumberModel.
     */
    private void initMarginSpinner(UnitNumberSpinner spinner, double value, double max) {
        double multiplier = Units.INCH.toFactor(getUnits());
        SpinnerNumberModel numberModel = (SpinnerNumberModel) spinner.getModel();
        numberModel.setMaximum(max * multiplier);
        spinner.setUnits(getUnits());
        spinner.setValue(value * multiplier);
    }

    /**
     * Refreshes Restore Default's enabled state and resets the preview to one portrait page per
     * sheet (one row, one column), then repaints. The preview recomputes its sizes from the
     * spinners when it paints.
     */
    public void updatePreview() {
        checkChanges();
        Layout paper = getBookLayout();
        marginsPreview.isPortrait = true;
        marginsPreview.colCount = 1;
        marginsPreview.rowCount = 1;
        repaint();
    }


    /**
     * Checks run in this order. With no book, setup is not restricted. A published book, or
     * missing book-creation permission, always restricts. A prime version restricts without owner
     * (DRM edit) rights. A derivative version restricts without owner rights or when its
     * restrict-setup flag is set. Anything else is open.
     */
    public boolean isBookSetupRestricted(Selnovik selnovik) {
        if (selnovik == null) return false;
        if (selnovik.isPublished())                            return true;
        if (!Permissions.isBookCreationAllowed())               return true;
        boolean ownerRights = DrmManager.isEditable(selnovik);
        if (selnovik.isPrimeVersion() && !ownerRights) {
            return true;
        }
        if (selnovik.isDerivativeVersion()) {
            return !ownerRights || selnovik.isRestrictSetup();
        }
        return false;
    }

    /**
     * Enables Restore Default only when setup is not restricted; with no book the button is left
     * unchanged.
     */
    protected void checkChanges() {
        if (selnovik == null) return;
        SelnovikUser activeUser = UserManager.getActiveUser();
        if (isBookSetupRestricted(selnovik)) {
            btnRestoreDefault.setEnabled(false);
        } else {
            btnRestoreDefault.setEnabled(true);
        }
    }


    /**
     * Draws the page at a tenth of editor resolution, with size labels, sheet divisions and a
     * dotted rectangle per page for the margins. Sizes are recomputed from the book and the
     * spinners on every paint. The only state pushed in from outside is the orientation and grid
     * set by updatePreview.
     */
    private class MarginsPreview extends JPanel {
        private boolean isPortrait = true;
        private int paperWidthPixels;
        private int paperHeightPixels;
        private int rowCount = 1;
        private int colCount = 1;
        private String textPaperWidth = "";
        private String textPaperHeight = "";
        /**
         * Margins in preview pixels, rebuilt by checkPageMargins on every paint; left holds the
         * outside margin and right the inside one.
         */
        private Insets pageMargins = new Insets(5, 5, 5, 5);
        /**
         * Fixed pixel gap around the drawn page inside the panel, larger at the top than on the
         * other sides.
         */
        private Insets margins = new Insets(25, 10, 10, 10);

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintPreview(g);
        }

        private void paintPreview(Graphics g) {
            checkPaperSize();

            int x = margins.left;
            int y = margins.top;
            int shift;
            int sw = g.getFontMetrics().stringWidth(textPaperWidth);
            int sh = g.getFontMetrics().getHeight();

            // Centres the page horizontally, counting the width label's text width as extra space.
            // Vertically it counts one text line and the fixed margins. Example: a 200-pixel
            // panel, an 85-pixel page and 30-pixel text give (200-85-30)/2 = 42, so x becomes
            // 10+42 = 52.
            shift = (getWidth() - paperWidthPixels - sw) / 2;
            x += shift;
            shift = (getHeight() - paperHeightPixels - sh - margins.top - margins.bottom) / 2;
            y += shift;

            g.setColor(Color.white);
            g.fillRect(x, y, paperWidthPixels, paperHeightPixels);
            g.setColor(Color.black);
            g.drawRect(x, y, paperWidthPixels, paperHeightPixels);
            // Two 3-pixel black bars, offset by 3 along the bottom and right edges, form a drop
            // shadow.
            g.fillRect(x + 3, y + paperHeightPixels, paperWidthPixels, 3);
            g.fillRect(x + paperWidthPixels, y + 3, 3, paperHeightPixels);
            // The width label is centred above the page; the height label sits right of the page
            // at mid-height.
            g.drawString(textPaperWidth, x + ((paperWidthPixels - sw) / 2), y - 3);
            g.drawString(textPaperHeight, x + paperWidthPixels + 7,
                    y - 3 + (paperHeightPixels / 2));

            int shiftY;
            g.setColor(Color.blue);
            // Row height in pixels. Integer division may leave spare pixels at the bottom, and
            // rowCount and colCount must be at least 1; updatePreview sets both to 1.
            shiftY = paperHeightPixels / rowCount;

            for (int i = 1; i < rowCount; i++) {
                g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3,
                        i * shiftY + y);
            }


            g.setColor(Color.red);
            Stroke oldStroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(3.0f));

            // In portrait, thick red row lines are drawn for 2 or 8 or more pages, a single middle
            // line for 4 to 7, and none for 1, so updatePreview's 1×1 grid draws no red line. In
            // landscape, every row divider is redrawn in red.
            int pps = rowCount * colCount;

            if (isPortrait) {
                if (pps >= 8 || pps == 2) {
                    for (int i = 1; i < rowCount; i++) {
                        g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3,
                                i * shiftY + y);
                    }
                } else if (pps >= 4) {
                    g.drawLine(x + 3, paperHeightPixels / 2 + y, x + paperWidthPixels - 3,
                            paperHeightPixels / 2 + y);
                }
            } else {
                for (int i = 1; i < rowCount; i++) {
                    g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3,
                            i * shiftY + y);
                }
            }

            ((Graphics2D) g).setStroke(oldStroke);

            g.setColor(Color.blue);
            // Column width in pixels, using the same integer division as the rows.
            int shiftX = paperWidthPixels / colCount;

            for (int j = 1; j < colCount; j++) {
                g.drawLine(x + (j * shiftX), y + 3, x + (j * shiftX), y +
                        paperHeightPixels - 3);
            }


            g.setColor(Color.red);
            ((Graphics2D) g).setStroke(new BasicStroke(3.0f));

            // Landscape sheets with 8 or more pages get a thick red vertical centre line.
            if (!isPortrait && pps >= 8) {
                g.drawLine(x + paperWidthPixels / 2, y + 3, x + paperWidthPixels / 2,
                        y + paperHeightPixels - 3);
            }
            ((Graphics2D) g).setStroke(oldStroke);

            g.setColor(Color.gray);
            Stroke old = ((Graphics2D) g).getStroke();
            Stroke dotted = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10.0f,
                    new float[] {2.0f, 2.0f}, 0.0f);
            ((Graphics2D) g).setStroke(dotted);
            // Draws one dotted rectangle per cell, inset by the margins. Odd columns start at the
            // inside margin, not the outside one, which mirrors facing pages; the width is always
            // the cell minus both margins. In a 1×1 grid only column 0 is drawn, so the left inset
            // is the outside margin.
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    if (j % 2 == 1) {
                        g.drawRect(x + shiftX * j + pageMargins.right, y + shiftY * i + pageMargins.top,
                                shiftX - pageMargins.left - pageMargins.right, shiftY - pageMargins.top - pageMargins.bottom);
                    }
                    else {
                        g.drawRect(x + shiftX * j + pageMargins.left, y + shiftY * i + pageMargins.top,
                                shiftX - pageMargins.left - pageMargins.right, shiftY - pageMargins.top - pageMargins.bottom);
                    }
                }
            }
            ((Graphics2D) g).setStroke(old);

        }

        /**
         * Margin insets are refreshed first. Page pixels are inches × PIXELS_PER_INCH × 0.1,
         * truncated, with width and height swapped for landscape. The labels are the inch sizes
         * converted to dialog units and formatted with that unit's pattern.
         */
        protected void checkPaperSize() {
            checkPageMargins();
            double zoom = 0.1;
            Layout paper = selnovik.getBookMetadata().getLayout();
            paperWidthPixels =
                    (int) (paper.getWidth() * Editor.PIXELS_PER_INCH * zoom);
            paperHeightPixels =
                    (int) (paper.getHeight() * Editor.PIXELS_PER_INCH * zoom);
            if (!isPortrait) {
                int tmp = paperWidthPixels;
                paperWidthPixels = paperHeightPixels;
                paperHeightPixels = tmp;
            }

            Units units = getUnits();
            NumberFormat format = new DecimalFormat(units.getFormatPattern());
            double width = Units.INCH.to(units, paper.getWidth());
            double height = Units.INCH.to(units, paper.getHeight());
            if (!isPortrait) {
                double tmp = height;
                height = width;
                width = tmp;
            }

            textPaperWidth = format.format(width);
            textPaperHeight = format.format(height);
        }

        /**
         * Converts each spinner value to inches, then to preview pixels at the same 0.1 zoom as
         * the page, truncating. Example: 2.54 in centimetre units becomes 1 inch, then 0.1 ×
         * PIXELS_PER_INCH pixels.
         */
        protected void checkPageMargins() {
            double zoom = 0.1;
            double toInchFactor = getUnits().toFactor(Units.INCH);
            double factor = zoom * toInchFactor * Editor.PIXELS_PER_INCH;
            int top = (int) (spnrTop.getValueAsDouble() * factor);
            int bottom = (int) (spnrBottom.getValueAsDouble() * factor);
            int left = (int) (spnrOutside.getValueAsDouble() * factor);
            int right = (int) (spnrInside.getValueAsDouble() * factor);
            pageMargins = new Insets(top, left, bottom, right);
        }

        /**
         * Zeroes the cached page size; the next paint recomputes it.
         */
        protected void resetPaperSize() {
            paperWidthPixels = 0;
            paperHeightPixels = 0;
        }

        /**
         * Uses the page size from the last paint, so before the first paint the minimum is just
         * the fixed margins plus 10 pixels.
         */
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(paperWidthPixels + margins.left + margins.right + 10,
                    paperHeightPixels + margins.top + margins.bottom + 10);
        }

        /**
         * Returns the preferred size set on the panel (200×200 in createLayoutPanel) and falls
         * back to the minimum only when super returns null.
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            return (dim == null) ? getMinimumSize() : dim;
        }
    }

    /**
     * True once init has finished loading the book's values into the spinners.
     */
    public boolean isUserAction() {
        return isUserAction;
    }

    /**
     * init calls this last, so for the spinners and OK it overrides the enabling done by
     * disableIfRestricted and setMarginSpinnersEnabled.
     */
    protected void setMarginsEnabled(boolean enable) {
        spnrTop.setEnabled(enable);
        spnrBottom.setEnabled(enable);
        spnrOutside.setEnabled(enable);
        spnrInside.setEnabled(enable);
        btnOk.setEnabled(enable);
    }

}
