/*
 * Builds a modal font dialog for the editor. The first call to getFontDialog creates one shared
 * instance, and later calls reuse it. One tab holds the name, style, size, colour, underline and
 * effect controls with a live preview, and a second tab holds a table of book-font substitutions.
 * setAttributes fills the controls from an attribute set, getAttributes reads them back into a new
 * set, and control changes re-render the preview through the preview listener while the loading
 * flag keeps that refresh quiet during filling. OK goes to a set-font listener and Cancel to a
 * dispose listener, while Default writes the current choices into the shared textbox defaults and
 * the active book's font.
 */
package sb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sb.biz.UserManager;
import sb.biz.font.FontListManager;
import sb.model.BookFont;
import sb.model.LineStyle;
import sb.model.Selnovik;
import sb.ui.action.AutomaticListener;
import sb.ui.action.DisposeListener;
import sb.ui.action.FontPreviewListener;
import sb.ui.action.SetFontListener;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.textbox.Textbox;
import sb.util.Font;
import sb.util.FontConverter;
import sb.util.Platform;
import sb.util.SBEditorKit;
import sb.util.bundle.LocaleBundle;
import sb.widget.ColorStripeIcon;
import sb.widget.DialogComboBox;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

/**
 * The dialog is its own listener for control actions, focus loss and colour-field property
 * changes, so one object both holds the chosen formatting and reacts to changes in it.
 */
@SuppressWarnings("serial")
public class FontDialog extends SDialog implements FocusListener, PropertyChangeListener, ActionListener {
    /**
     * The shared instance. The constructor sets it and sync creates it when it is null, so later
     * getFontDialog calls return this object whatever editor they pass.
     */
    private static FontDialog dlgFont;

    private final Editor editor;

    /**
     * The font colour is held as the background of this box's read-only text field. A black
     * background together with the no-colour button's label marks automatic colour.
     */
    private DialogComboBox cbxFontColor;
    private DialogComboBox cbxUnderlineStyle;
    /**
     * Like the font colour box, the underline colour lives in the text field's background, where
     * getUnderLineColor reads it.
     */
    private DialogComboBox cbxUnderlineColor;
    private JEditorPane edpFontPreview = WidgetManager.getEditorPane();
    private JCheckBox chbStrikethrough = WidgetManager.getCheckBox("sb.ui.FontDialog.Strikethrough");
    private JCheckBox chbSubscript = WidgetManager.getCheckBox("sb.ui.FontDialog.Subscript");
    private JCheckBox chbDoubleStrike = WidgetManager.getCheckBox("sb.ui.FontDialog.DoubleStrike");
    private JCheckBox chbSuperscript = WidgetManager.getCheckBox("sb.ui.FontDialog.Superscript");
    private JButton btnDefault = WidgetManager.getTextButton("sb.ui.FontDialog.Default");
    private JButton btnCancel = WidgetManager.getCancelButton();
    private JButton btnOk = WidgetManager.getOkButton();
    private JComboBox cbxFontName = WidgetManager.getComboBox();
    private JComboBox cbxFontSize = WidgetManager.getComboBox();
    private JComboBox cbxFontStyle = WidgetManager.getComboBox();
    /**
     * The index of each entry is the style code read and written by setAttributes, getAttributes
     * and fillDefaultFontAttributes: 0 regular, 1 bold, 2 italic, 3 bold italic.
     */
    private String[] strFontStyle = {"Regular", "Bold", "Italic", "Bold Italic"};

    private JCheckBox chbFontSubstitution = WidgetManager.getCheckBox("sb.ui.FontDialog.EnableFontsSubs");

    private ColorDialog fontColorDialog, underlineColorDialog;
    private LineStyleDialog dlgLineStyle;
    private FontPreviewListener fontPreviewAction;
    /**
     * True while code is filling the controls, so actionPerformed skips the preview instead of
     * rendering half-loaded values after every combo change.
     */
    protected boolean loading;
    /**
     * Current underline style, read by getAttributes and kept in step with the style box text and
     * the line-style dialog by setAttributes and setUnderlineLineStyle.
     */
    protected LineStyle lineStyle = LineStyle.NONE;

    private DefaultTableModel modelSubstitutions;
    /**
     * Table headers; loadSubstitutions passes them again when it replaces the data, so the table
     * keeps exactly two columns.
     */
    private String[] columns = new String[]{
            LocaleBundle.getText("sb.ui.FontDialog.BookFont"),
            LocaleBundle.getText("sb.ui.FontDialog.Substitution")
    };

    
    public FontDialog(Editor editor) {
        super(editor, "sb.ui.FontDialog.Title", true);

        this.editor = editor;
        // Loading is raised before any widget exists. setAttributes inside init lowers it again,
        // and it is lowered once more at the end of construction.
        loading = true;

        // jbInit must run first because it creates the colour and underline boxes that init wires
        // to listeners.
        jbInit();
        init();
        pack();
        setLocationRelativeTo(getOwner());
        // Pairs with focusLost, which brings the dialog to the front whenever it loses focus.
        addFocusListener(this);

        dlgFont = this;
        loading = false;

        // A null event skips the checkbox pairing and the Default branch, so this call only
        // renders the preview from the loaded controls.
        actionPerformed(null);
    }

    
    /**
     * Shared handler for the name, style and size boxes, the four effect checkboxes and the
     * Default button. Other methods also call it with null just to refresh the preview.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae != null) {
            Object source = ae.getSource();

            // The two strike options exclude each other, and so do subscript and superscript. For
            // example, ticking Subscript while Superscript is ticked clears Superscript.
            // setSelected does not fire an action event, so the partner's change does not call
            // back into this method.
            if (source.equals(chbStrikethrough)) {
                chbDoubleStrike.setSelected(false);
            } else if (source.equals(chbDoubleStrike)) {
                chbStrikethrough.setSelected(false);
            } else if (source.equals(chbSubscript)) {
                chbSuperscript.setSelected(false);
            } else if (source.equals(chbSuperscript)) {
                chbSubscript.setSelected(false);
            }
        }
        // Default stores the choices instead of previewing them. Any other event, or null,
        // rebuilds the preview from getAttributes unless loading is true.
        if (ae != null && btnDefault.equals(ae.getSource())) {
            fillDefaultFontAttributes();
        } else if (!loading) {
            fontPreviewAction.setAttributes(getAttributes());
            fontPreviewAction.actionPerformed(null);
        }
    }

    public void focusGained(FocusEvent fe) {}
    public void focusLost(FocusEvent fe) { toFront(); }
    /**
     * Registered on the font colour text field, so a colour pick that sets its background lands
     * here. Only a visible dialog refreshes the preview.
     */
    public void propertyChange(PropertyChangeEvent ce) {
        if (isVisible()) {
            fontPreviewAction.setAttributes(getAttributes());
            fontPreviewAction.actionPerformed(null);
        }
    }

    /**
     * Creates the shared dialog on first use only; later calls keep the existing instance and the
     * editor it was built with.
     */
    protected static void sync(Editor editor) {
        if (dlgFont == null) dlgFont = new FontDialog(editor);
    }

    
    private void init() {
        FormattingToolBar tb = editor.getFormattingToolBar();

        // Add font names...
        Object[] fontNames = FontListManager.buildFontList(editor.getActiveBook()).toArray();

        // The name list is built once for the active book at construction time; setAttributes
        // selects from it but does not rebuild it.
        cbxFontName.setModel(new DefaultComboBoxModel(fontNames));
        cbxFontName.setMaximumRowCount(12);

        // Add font sizes...
        String sizes[] = tb.getFontSizes();

        for (String size : sizes) cbxFontSize.addItem(size);

        // The size box is editable so any size can be typed. getAttributes and
        // fillDefaultFontAttributes fall back to the textbox default size when the text is not an
        // integer.
        cbxFontSize.setEditable(true);

        // Add font styles...
        for (String style : strFontStyle) cbxFontStyle.addItem(style);

        // Configure font preview pane...
        edpFontPreview.setEditorKit(new SBEditorKit(true));
        edpFontPreview.setEditable(false);
        edpFontPreview.setFocusable(false);
        edpFontPreview.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        // The preview listener is created before the action listeners below are attached, so no
        // event can reach a null fontPreviewAction.
        fontPreviewAction = new FontPreviewListener(edpFontPreview);

        cbxFontName.addActionListener(this);
        cbxFontStyle.addActionListener(this);
        cbxFontSize.addActionListener(this);
        chbStrikethrough.addActionListener(this);
        chbDoubleStrike.addActionListener(this);
        chbSuperscript.addActionListener(this);
        chbSubscript.addActionListener(this);

        // OK passes both the editor and this dialog to the set-font listener, which can then read
        // the chosen values through the getters.
        btnOk.addActionListener(new SetFontListener(editor, this));
        btnCancel.addActionListener(new DisposeListener(this));
        btnDefault.addActionListener(this);

        SDialog.alignSizes(new JComponent[]{ btnOk, btnCancel, btnDefault });

        // The font colour reaches the preview through this property listener rather than through
        // an action event.
        cbxFontColor.getComboBoxTextField().addPropertyChangeListener(this);

        // The toolbar's font colour icon is wrapped once in a colour stripe icon, so its current
        // colour can be read below as the dialog's starting font colour.
        if (!(editor.getFormattingToolBar().getFontColorButton().getIcon() instanceof ColorStripeIcon)) {
            ColorStripeIcon icon = new ColorStripeIcon(null, (ImageIcon) editor.getFormattingToolBar().getFontColorButton().getIcon());
            editor.getFormattingToolBar().getFontColorButton().setIcon(icon);
        }

        Color c = ((ColorStripeIcon) editor.getFormattingToolBar().getFontColorButton().getIcon()).getColor();
        cbxFontColor.getComboBoxTextField().setBackground(c);

        // Loads the shared textbox defaults. This also lowers loading and renders the first
        // preview.
        setAttributes(Textbox.defaultFontAttrs);
    }

    private void jbInit() {
        setResizable(false);

        Separator sep1 = new Separator(SwingConstants.HORIZONTAL);
        sep1.setMinimumSize(new Dimension(10, 4));
        sep1.setPreferredSize(new Dimension(10, 4));

        Separator sep2 = new Separator(SwingConstants.HORIZONTAL);
        sep2.setPreferredSize(new Dimension(10, 4));
        sep2.setMinimumSize(new Dimension(10, 4));

        // The names given here are what ColorListener compares to decide which field a picked
        // colour fills; the same name also goes to the automatic listener.
        fontColorDialog = createColorDialog("FONT-COLOR", "sb.ui.SwatchColorChooser.Automatic", "sb.ui.SwatchColorChooser.MoreColors");
        underlineColorDialog = createColorDialog("UNDERLINE-COLOR", "sb.ui.SwatchColorChooser.NoLine", "sb.ui.SwatchColorChooser.MoreLineColor");

        dlgLineStyle = new LineStyleDialog(editor, this);
        dlgLineStyle.setSize(150, 280);

        // White text stays readable over the coloured background when the field shows the
        // no-colour label.
        cbxFontColor = WidgetManager.getDialogComboBox("cbx.FontColor", "", fontColorDialog);
        cbxFontColor.getComboBoxTextField().setForeground(Color.white);
        cbxFontColor.getComboBoxTextField().setEditable(false);
        cbxFontColor.setName("cbxFontColor");

        cbxUnderlineStyle = WidgetManager.getDialogComboBox("cbx.UnderlineStyle", "", dlgLineStyle);
        cbxUnderlineStyle.getComboBoxTextField().setEditable(false);

        cbxUnderlineColor = WidgetManager.getDialogComboBox("cbx.UnderlineColor", "", underlineColorDialog);
        cbxUnderlineColor.getComboBoxTextField().setForeground(Color.white);
        cbxUnderlineColor.getComboBoxTextField().setEditable(false);
        cbxUnderlineColor.setName("UNDERLINE-COLOR");

        JLabel lblEffects = WidgetManager.getTextLabel("sb.ui.FontDialog.Effects");
        JLabel lblPreview = WidgetManager.getTextLabel("sb.ui.FontDialog.Preview");
        lblEffects.setOpaque(true);
        lblPreview.setOpaque(true);
        edpFontPreview.setPreferredSize(new Dimension(300, 100));

        // Hot keys are set both on each box's dialog button and on its label, so the same key
        // reaches the box from either.
        LocaleBundle.setHotKeySafe(cbxUnderlineStyle.getBtnShellDlg(), "sb.ui.FontDialog.UnderlineStyle");

        JLabel lblUnderlineStyle = WidgetManager.getTextLabel("sb.ui.FontDialog.UnderlineStyle");
        LocaleBundle.setHotKeySafe(lblUnderlineStyle, "sb.ui.FontDialog.UnderlineStyle");

        LocaleBundle.setHotKeySafe(cbxUnderlineColor.getBtnShellDlg(), "sb.ui.FontDialog.UnderlineColor");

        JLabel lblUnderlineColor = WidgetManager.getTextLabel("sb.ui.FontDialog.UnderlineColor");
        LocaleBundle.setHotKeySafe(lblUnderlineColor, "sb.ui.FontDialog.UnderlineColor");

        LocaleBundle.setHotKeySafe(cbxFontColor.getBtnShellDlg(), "sb.ui.FontDialog.FontColor");

        JLabel lblFontColor = WidgetManager.getTextLabel("sb.ui.FontDialog.FontColor");
        LocaleBundle.setHotKeySafe(lblFontColor, "sb.ui.FontDialog.FontColor");

        JLabel lblFont = WidgetManager.getTextLabel("sb.ui.FontDialog.Font");
        // setHotKeys ties each label's key to the combo box passed with it.
        setHotKeys(lblFont, "sb.ui.FontDialog.Font", cbxFontName);

        JLabel lblFontStyle = WidgetManager.getTextLabel("sb.ui.FontDialog.Style");
        setHotKeys(lblFontStyle, "sb.ui.FontDialog.Style", cbxFontStyle);

        JLabel lblSize = WidgetManager.getTextLabel("sb.ui.FontDialog.Size");
        setHotKeys(lblSize, "sb.ui.FontDialog.Size", cbxFontSize);

        JPanel pnlNameStyleSize = WidgetManager.getPanel();
        pnlNameStyleSize.setLayout(new GridBagLayout());
        pnlNameStyleSize.add(lblFont, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pnlNameStyleSize.add(cbxFontName, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        pnlNameStyleSize.add(lblFontStyle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        pnlNameStyleSize.add(cbxFontStyle, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 0), 0, 0));
        pnlNameStyleSize.add(lblSize, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        pnlNameStyleSize.add(cbxFontSize, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 0), 0, 0));

        JPanel pnlColorUnderline = WidgetManager.getPanel();
        pnlColorUnderline.setLayout(new GridLayout(2, 3, 5, 0));
        pnlColorUnderline.add(lblFontColor);
        pnlColorUnderline.add(lblUnderlineStyle);
        pnlColorUnderline.add(lblUnderlineColor);
        pnlColorUnderline.add(cbxFontColor);
        pnlColorUnderline.add(cbxUnderlineStyle);
        pnlColorUnderline.add(cbxUnderlineColor);

        JPanel pnlEffects = WidgetManager.getPanel();
        pnlEffects.setLayout(new GridBagLayout());
        pnlEffects.add(lblEffects, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The separator shares cell 0,0 with the Effects label but spans both columns, so the line
        // runs beside the label.
        pnlEffects.add(sep1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        pnlEffects.add(chbStrikethrough, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        pnlEffects.add(chbSuperscript, new GridBagConstraints(1, 1, 1, 1, 0.9, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pnlEffects.add(chbDoubleStrike, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        pnlEffects.add(chbSubscript, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel pnlPreview = WidgetManager.getPanel();
        pnlPreview.setLayout(new GridBagLayout());
        pnlPreview.add(lblPreview, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        pnlPreview.add(sep2, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        // The preview sits in column 1 and is the only part of this panel that grows both ways.
        pnlPreview.add(edpFontPreview, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 50), 0, 0));

        JPanel pnlButtons = WidgetManager.getPanel();
        pnlButtons.setLayout(new GridBagLayout());
        pnlButtons.add(btnDefault, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pnlButtons.add(Box.createGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // On Mac, Cancel comes before OK; on other platforms OK comes first. The glue in column 1
        // pushes both buttons to the right.
        if (Platform.isMac()) {
            pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            pnlButtons.add(btnOk, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        } else {
            pnlButtons.add(btnOk, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            pnlButtons.add(btnCancel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        }

        JPanel pnlFormatting = new JPanel(new GridBagLayout());

        pnlFormatting.add(pnlNameStyleSize, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        pnlFormatting.add(pnlColorUnderline, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        pnlFormatting.add(pnlEffects, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        pnlFormatting.add(pnlPreview, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        JPanel pnlSubstitution = createSubstitutionPane();

        JTabbedPane tabPanes = new JTabbedPane();

        tabPanes.add(LocaleBundle.getText("sb.ui.FontDialog.Formatting"), pnlFormatting);
        tabPanes.add(LocaleBundle.getText("sb.ui.FontDialog.Substitution"), pnlSubstitution);

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(tabPanes, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(pnlButtons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // Enter triggers OK. setAttributes sets this again each time it loads.
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * The book-font column is read-only and the substitution column is editable. Declaring column
     * 1 as BookFont.class is what routes the combo-box editor and FontRenderer to that column.
     */
    private JPanel createSubstitutionPane() {
        modelSubstitutions = new DefaultTableModel(columns, 0) {
            public boolean isCellEditable(int row, int column) {
                return column != 0;
            }

            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? String.class : BookFont.class;
            }
        };

        // The substitution choices come from the list built for null, not for the active book.
        Object[] fontNames = FontListManager.buildFontList(null).toArray();

        JTable tblSubstitutions = new JTable(modelSubstitutions);
        tblSubstitutions.getTableHeader().setReorderingAllowed(false);
        tblSubstitutions.setPreferredScrollableViewportSize(new Dimension(300, 300));

        JComboBox comboBox = new JComboBox(fontNames);
        // The font combo box's renderer is reused so each choice is drawn in its own font.
        comboBox.setRenderer(new FontComboBox.FontRenderer(comboBox.getPreferredSize()));

        tblSubstitutions.setDefaultEditor(BookFont.class, new DefaultCellEditor(comboBox));
        tblSubstitutions.setDefaultRenderer(BookFont.class, new FontRenderer());

        JPanel pnlSubstitution = new JPanel(new BorderLayout());
        pnlSubstitution.add(new JScrollPane(tblSubstitutions), BorderLayout.CENTER);
        pnlSubstitution.add(chbFontSubstitution, BorderLayout.SOUTH);
        return pnlSubstitution;
    }

    private ColorDialog createColorDialog(String name, String noneText, String moreText) {
        ColorDialog dialog = new ColorDialog(editor, this);

        dialog.setName(name);

        // The none button holds the automatic or no-line text, depending on which colour dialog is
        // being built.
        dialog.configureNoneButton(LocaleBundle.getText(noneText), "AUTOMATIC",
                new AutomaticListener(editor, dialog, null, name));

        dialog.configureMoreButton(LocaleBundle.getText(moreText));

        dialog.configureColorButtons(new ColorListener(name, dialog));
        dialog.setSize(160, 180);

        return dialog;
    }

    
    /**
     * Fills every control from attrs with loading raised, so control events only sync the
     * checkboxes. It then lowers the flag, renders one preview and re-centres the dialog on the
     * editor.
     */
    public void setAttributes(AttributeSet attrs) {
        loading = true;

        // The substitution table and its checkbox are reloaded from the active user and the active
        // book on every load.
        loadSubstitutions();

        // A null foreground means no explicit colour. resetFontColor then shows the no-colour
        // label on black, and its preview call is skipped because loading is true.
        Color color = (Color) attrs.getAttribute(StyleConstants.Foreground);

        if (color != null) {
            cbxFontColor.getComboBoxTextField().setBackground(color);
            cbxFontColor.getComboBoxTextField().setText("");
        } else {
            resetFontColor();
        }

        String fontName = StyleConstants.getFontFamily(attrs);
        cbxFontName.setSelectedItem(fontName);

        int fontSize = StyleConstants.getFontSize(attrs);
        // Stored sizes are Java sizes, while the box shows real sizes. getAttributes turns the
        // shown size back with the inverse conversion.
        fontSize = FontConverter.getRealSizeForJavaSize(fontSize);
        cbxFontSize.setSelectedItem(Integer.toString(fontSize));

        chbStrikethrough.setSelected(StyleConstants.isStrikeThrough(attrs));
        chbSuperscript.setSelected(StyleConstants.isSuperscript(attrs));
        chbSubscript.setSelected(StyleConstants.isSubscript(attrs));

        // A missing custom DoubleStrikeThrough key reads as unticked.
        Boolean dblStricke = (Boolean) attrs.getAttribute("DoubleStrikeThrough");
        chbDoubleStrike.setSelected(dblStricke != null && dblStricke);

        Color underColor = (Color) attrs.getAttribute("UnderlineLineColor");
        if (underColor != null) {
            cbxUnderlineColor.getComboBoxTextField().setBackground(underColor);
            cbxUnderlineColor.getComboBoxTextField().setText("");
        } else {
            resetUnderLineColor();
        }

        // Without a stored line style, the style resets to NONE and the underline field takes the
        // font colour read above, replacing the reset done a few steps earlier.
        LineStyle s = (LineStyle) attrs.getAttribute("UnderlineLineStyle");
        if (s != null) {
            dlgLineStyle.setLineStyle(s);
            cbxUnderlineStyle.getComboBoxTextField().setText(s.getName());
            lineStyle = s;
        } else {
            lineStyle = LineStyle.NONE;
            dlgLineStyle.setLineStyle(LineStyle.NONE);
            cbxUnderlineStyle.getComboBoxTextField().setText(dlgLineStyle.getLineStyle().getName());
            cbxUnderlineColor.getComboBoxTextField().setBackground(color);
            cbxUnderlineColor.getComboBoxTextField().setText("");
        }

        // Bold with italic selects index 3, bold alone 1, italic alone 2, and neither 0.
        if (StyleConstants.isBold(attrs)) {
            if (StyleConstants.isItalic(attrs))
                cbxFontStyle.setSelectedIndex(3);
            else
                cbxFontStyle.setSelectedIndex(1);
        } else if (StyleConstants.isItalic(attrs)) {
            cbxFontStyle.setSelectedIndex(2);
        } else {
            cbxFontStyle.setSelectedIndex(0);
        }

        loading = false;

        // A single preview follows, since the control events fired during filling skipped it.
        fontPreviewAction.setAttributes(getAttributes());
        fontPreviewAction.actionPerformed(null);
        setLocationRelativeTo(editor);
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * No explicit preview call is needed: setBackground fires a property change, which
     * propertyChange turns into a preview when the dialog is visible.
     */
    public void setFontColor(Color color) {
        cbxFontColor.getComboBoxTextField().setText("");
        cbxFontColor.getComboBoxTextField().setBackground(color);
    }

    /**
     * Automatic colour shows the no-colour label on black. getAttributes therefore still reports
     * black as the foreground.
     */
    public void resetFontColor() {
        cbxFontColor.getComboBoxTextField().setText(fontColorDialog.getNoColorButton().getText());
        cbxFontColor.getComboBoxTextField().setBackground(Color.black);

        actionPerformed(null);
    }

    public void setFontName(String name) {
        cbxFontName.setSelectedItem(name);
    }

    public void setFontSize(int size) {
        cbxFontSize.setSelectedItem(String.valueOf(size));
    }

    public void setFontStyle(int style) {
        cbxFontStyle.setSelectedIndex(style);
    }

    /**
     * The underline field has no property listener, so this method refreshes the preview itself.
     */
    public void setUnderLineColor(Color color) {
        cbxUnderlineColor.getComboBoxTextField().setText("");
        cbxUnderlineColor.getComboBoxTextField().setBackground(color);

        actionPerformed(null);
    }

    public void resetUnderLineColor() {
        cbxUnderlineColor.getComboBoxTextField().setText(underlineColorDialog.getNoColorButton().getText());
        cbxUnderlineColor.getComboBoxTextField().setBackground(Color.black);

        actionPerformed(null);
    }

    /**
     * Keeps the field, the style box text and the line-style dialog showing the same style before
     * refreshing the preview.
     */
    public void setUnderlineLineStyle(LineStyle style) {
        lineStyle = style;
        cbxUnderlineStyle.getComboBoxTextField().setText(style.getName());
        dlgLineStyle.setLineStyle(style);

        actionPerformed(null);
    }

    public static FontDialog getFontDialog(Editor editor) {
        sync(editor);
        return dlgFont;
    }

    
    /**
     * Builds a fresh attribute set from the current controls on each call. For example, size text
     * "12" becomes getJavaSizeForRealSize(12), and non-numeric text falls back to the size in the
     * textbox defaults.
     */
    public AttributeSet getAttributes() {
        MutableAttributeSet newAttrs = new SimpleAttributeSet();

        StyleConstants.setFontFamily(newAttrs, ((String) cbxFontName.getSelectedItem()).trim());

        int fontSize;

        String strFontSize = (String) cbxFontSize.getSelectedItem();

        try {
            fontSize = Integer.parseInt(strFontSize);
        } catch (NumberFormatException ex) {
            fontSize = StyleConstants.getFontSize(Textbox.defaultFontAttrs);
        }

        fontSize = FontConverter.getJavaSizeForRealSize(fontSize);
        StyleConstants.setFontSize(newAttrs, fontSize);

        // The default branch covers index -1, when no style is selected, and treats it like
        // Regular.
        switch (getFontStyle()) {
            case 0:
                StyleConstants.setBold(newAttrs, false);
                StyleConstants.setItalic(newAttrs, false);
                break;
            case 1:
                StyleConstants.setBold(newAttrs, true);
                StyleConstants.setItalic(newAttrs, false);
                break;
            case 2:
                StyleConstants.setBold(newAttrs, false);
                StyleConstants.setItalic(newAttrs, true);
                break;
            case 3:
                StyleConstants.setBold(newAttrs, true);
                StyleConstants.setItalic(newAttrs, true);
                break;
            default:
                StyleConstants.setBold(newAttrs, false);
                StyleConstants.setItalic(newAttrs, false);
        }

        StyleConstants.setStrikeThrough(newAttrs, isStrikethrough());
        StyleConstants.setSuperscript(newAttrs, isSuperscript());
        StyleConstants.setSubscript(newAttrs, isSubscript());
        // The foreground is always written, so automatic colour comes back as black.
        StyleConstants.setForeground(newAttrs, getFontColor());

        // The custom keys match the ones setAttributes reads, so a set from here can be loaded
        // back without loss.
        newAttrs.addAttribute("DoubleStrikeThrough", isDoubleStrikethrough());
        newAttrs.addAttribute("UnderlineLineColor", getUnderLineColor());
        // A missing style is stored as NONE, so the key is always present.
        if (getUnderlineLineStyle() != null) newAttrs.addAttribute("UnderlineLineStyle", getUnderlineLineStyle());
        else newAttrs.addAttribute("UnderlineLineStyle", LineStyle.NONE);

        return newAttrs;
    }

    /**
     * Writes the current choices into Textbox.defaultFontAttrs itself, not a copy, so later
     * readers of the defaults see them. It then gives the active book a font built from those same
     * attributes.
     */
    public void fillDefaultFontAttributes() {
        loading = true;

        SimpleAttributeSet attrs = Textbox.defaultFontAttrs;

        // Black stands for automatic here, so it leaves the stored foreground untouched; any other
        // colour replaces it.
        Color c = cbxFontColor.getComboBoxTextField().getBackground();
        if (!c.equals(Color.black)) { StyleConstants.setForeground(attrs, c); }

        String fontName = (String) cbxFontName.getSelectedItem();
        StyleConstants.setFontFamily(attrs, fontName);

        int fontSize;
        
        try {
            fontSize = Integer.parseInt((String) cbxFontSize.getSelectedItem());
        } catch (NumberFormatException nfe) {
            // The fallback reads the default size before the next line overwrites it.
            fontSize = StyleConstants.getFontSize(Textbox.defaultFontAttrs);
        }

        fontSize = FontConverter.getJavaSizeForRealSize(fontSize);
        StyleConstants.setFontSize(attrs, fontSize);

        // Each flag follows its box, so an effect already in the defaults is cleared when its box
        // is cleared.
        StyleConstants.setStrikeThrough(attrs, chbStrikethrough.isSelected());
        StyleConstants.setSuperscript(attrs, chbSuperscript.isSelected());
        StyleConstants.setSubscript(attrs, chbSubscript.isSelected());

        // Unlike the colours, double strike is always written, so clearing its box clears it in
        // the defaults.
        attrs.addAttribute("DoubleStrikeThrough", isDoubleStrikethrough());

        c = cbxUnderlineColor.getComboBoxTextField().getBackground();
        // As with the font colour, black leaves the stored underline colour unchanged.
        if (!c.equals(Color.black)) attrs.addAttribute("UnderlineLineColor", c);

        // The style comes from the line-style dialog rather than from the lineStyle field.
        if (dlgLineStyle.getLineStyle() != null) attrs.addAttribute("UnderlineLineStyle", dlgLineStyle.getLineStyle());

        // Both flags are cleared first, so choosing Regular removes bold or italic left in the defaults.
        StyleConstants.setBold(attrs, false);
        StyleConstants.setItalic(attrs, false);
        switch (cbxFontStyle.getSelectedIndex()) {
            case 1:
                StyleConstants.setBold(attrs, true);
                break;
            case 2:
                StyleConstants.setItalic(attrs, true);
                break;
            case 3:
                StyleConstants.setBold(attrs, true);
                StyleConstants.setItalic(attrs, true);
                break;
        }

        Selnovik selnovik = editor.getActiveBook();
        // Without an active book, only the shared defaults change.
        if (selnovik != null) selnovik.setFont(new Font(attrs));

        loading = false;
    }

    /**
     * Returns black when the colour is automatic, because the field keeps a black background in
     * that case.
     */
    public Color getFontColor() {
        return cbxFontColor.getComboBoxTextField().getBackground();
    }

    public String getFontName() { return (String)cbxFontName.getSelectedItem(); }

    public int getFontStyle() {
        return cbxFontStyle.getSelectedIndex();
    }

    public String getStringFontSize() { return (String)cbxFontSize.getSelectedItem(); }

    public Color getUnderLineColor() {
        return cbxUnderlineColor.getComboBoxTextField().getBackground();
    }

    public LineStyle getUnderlineLineStyle() {
        return lineStyle;
    }

    public boolean isStrikethrough() { return chbStrikethrough.isSelected(); }
    public boolean isDoubleStrikethrough() { return chbDoubleStrike.isSelected(); }
    public boolean isSubscript() { return chbSubscript.isSelected(); }
    public boolean isSuperscript() { return chbSuperscript.isSelected(); }

    /**
     * The user parameter "Y" ticks the substitution box; any other value, or none, leaves it
     * clear. Each font of the active book becomes one row, paired with its current substitution or
     * null when there is none.
     */
    private void loadSubstitutions() {
        String fontSubstitution = UserManager.getActiveUser().getParameter("font_substitution");

        chbFontSubstitution.setSelected("Y".equals(fontSubstitution));

        List<BookFont> bookFontList = new ArrayList<BookFont>(editor.getActiveBook().getBookFonts());

        String[][] data = new String[bookFontList.size()][2];
        for (int i = 0; i < data.length; i++) {
            String[] row = data[i];
            row[0] = bookFontList.get(i).getFontName();
            row[1] = (String) FontListManager.getSubstitutions().get(row[0]);
        }
        // Replacing the whole data vector drops any unsaved edits from earlier in the session.
        modelSubstitutions.setDataVector(data, columns);
    }

    /**
     * Reads the table back into a map from book font to substitution. A row without a choice maps
     * to null, and for a repeated book font the last row wins.
     */
    public Map<String, String> getSubstitutions() {
        Map<String, String> substitutions = new HashMap<String, String>(modelSubstitutions.getRowCount());
        for (int i = 0; i < modelSubstitutions.getRowCount(); i++) {
            String bookFont = (String)modelSubstitutions.getValueAt(i, 0);
            String substitution = (String)modelSubstitutions.getValueAt(i, 1);
            substitutions.put(bookFont, substitution);
        }
        return substitutions;
    }

    /**
     * Uses the same "Y" and "N" values that loadSubstitutions reads back from the user parameter.
     */
    public String getFontSubstitutionFlag() {
        return chbFontSubstitution.isSelected() ? "Y" : "N";
    }

    /**
     * Sends a colour picked in one of the two colour dialogs to the matching field. The dialog
     * name set in createColorDialog decides which field it is.
     */
    private class ColorListener implements ActionListener {
        private String name;
        private ColorDialog dialog;

        private ColorListener(String name, ColorDialog dialog2) {
            this.name = name;
            dialog = dialog2;
        }

        public void actionPerformed(ActionEvent e) {
            if (name.equals("UNDERLINE-COLOR")) setUnderLineColor(dialog.getSelectedColor());
            else if (name.equals("FONT-COLOR")) setFontColor(dialog.getSelectedColor());
            // Focus returns to the font dialog after the pick, whichever name matched.
            requestFocus();
        }
    }

    /**
     * Draws each substitution cell in the font it names, at the size of the renderer's starting
     * font, and caches one font per distinct value.
     */
    private static class FontRenderer extends DefaultTableCellRenderer {
        /**
         * Captured once when the renderer is built; only its size is used.
         */
        private final java.awt.Font font = getFont();
        /**
         * The cache grows with each new value shown and is never cleared.
         */
        private final Map<Object, java.awt.Font> fonts = new HashMap<Object, java.awt.Font>();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null) {
                java.awt.Font f = fonts.get(value);
                if (f == null) {
                    f = new java.awt.Font(value.toString(), java.awt.Font.PLAIN, font.getSize());
                    fonts.put(value, f);
                }
                try {
                    // The named font is applied only when it can draw the value's first character.
                    // Otherwise, or if the check throws, the cell keeps the table font that the
                    // superclass call set.
                    if (f.canDisplay(value.toString().charAt(0))) {
                        setFont(f);
                    }
                } catch (Exception ignored) {}
            }
            return this;
        }
    }
}
