/*
 * Edits the position, size, aspect-ratio flag and page-repeat settings of one Thingy in a modal
 * dialog, then writes them back to the model and records an undoable LayoutComponentEdit. setPage
 * must be called before setThingy, because setThingy reads the page's booklet, number and type.
 * setThingy detaches the listeners, loads every control from the thingy, applies the enable rules
 * and then reattaches the listeners. Model values are in inches, and the spinners show inches or
 * centimetres to match the editor's horizontal ruler, converting on load and on save. OK writes
 * the bounds first, then applies the repeat change, then records the undo edit.
 */
package sb.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.fullscr.FullScreenWindow;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.RepeatType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.model.Units;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.layout.LayoutComponentEdit;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.OpposedSpinnerNumberModel;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.UnitNumberSpinner;
import sb.widget.WidgetManager;

/**
 * A box-shaped thingy is edited through the x, y, width and height spinners. A line is edited
 * through two end-point spinner pairs instead. resetControls shows one set and hides the other,
 * and both sets live in the same GridBag panel.
 */
public class ThingyLayoutDialog extends SDialog {

    private JButton btnCancel = WidgetManager.getCancelButton();

    private JButton btnOk = WidgetManager.getOkButton();
    protected JLabel lblBegin = WidgetManager.getTextLabel("lbl.ObjPropDlg.Begin");

    private JComboBox cbxBegin = WidgetManager.getComboBox();
    protected JLabel lblEnd = WidgetManager.getTextLabel("lbl.ObjPropDlg.End");

    private JComboBox cbxEnd = WidgetManager.getComboBox();
    private JRadioButton rdbAllPages = WidgetManager.getRadioButton("rdb.ObjPropDlg.AllPages");
    private JRadioButton rdbEven = WidgetManager.getRadioButton("rdb.ObjPropDlg.Even");
    private JRadioButton rdbOdd = WidgetManager.getRadioButton("rdb.ObjPropDlg.Odd");

    private JCheckBox chbRepeat = WidgetManager.getCheckBox("sb.ui.ObjectLayoutDialog.Repeating");
    private JCheckBox chbAspectRatio = WidgetManager.getCheckBox("chb.ObjPropDlg.AspectRatio");
    protected JButton btnRestorePrevValues = WidgetManager.getTextButton("sb.ui.ThingyLayoutDialog.RestoreValues");
    private UnitNumberSpinner spnrWidth = WidgetManager.getUnitNumberSpinner();

    private UnitNumberSpinner spnrHeight = WidgetManager.getUnitNumberSpinner();
    private UnitNumberSpinner spnrX = WidgetManager.getUnitNumberSpinner();

    private UnitNumberSpinner spnrY = WidgetManager.getUnitNumberSpinner();
    /**
     * There are two separate preserver instances, so stateChanged can detach the height one from
     * spnrHeight and the width one from spnrWidth while it sets the partner spinner. This keeps
     * its own write from calling it back. The width instance is also attached to all four line
     * end-point spinners.
     */
    private ChangeListener widthAspectRatioPreserver = new AspectRatioPreserver();

    private ChangeListener heightAspectRatioPreserver = new AspectRatioPreserver();

    /**
     * These are the first and second end points of a line, shown in display units. saveBounds
     * turns them back into a box by taking the smaller coordinate and the absolute difference.
     */
    private UnitNumberSpinner spnrX1 = WidgetManager.getUnitNumberSpinner();

    private UnitNumberSpinner spnrY1 = WidgetManager.getUnitNumberSpinner();

    private UnitNumberSpinner spnrX2 = WidgetManager.getUnitNumberSpinner();

    private UnitNumberSpinner spnrY2 = WidgetManager.getUnitNumberSpinner();

    protected JLabel lblSize = WidgetManager.getTextLabel("lbl.ObjPropDlg.Size");

    protected Separator lblSizeSeparator = new Separator(SwingConstants.HORIZONTAL);

    protected JLabel lblWidth = WidgetManager.getTextLabel("lbl.ObjPropDlg.width");

    protected JLabel lblHeight = WidgetManager.getTextLabel("lbl.ObjPropDlg.height");

    protected JLabel lblLocation = WidgetManager.getTextLabel("sb.ui.ObjectLayoutDialog.Position");

    protected Separator lblLocationSeparator = new Separator(SwingConstants.HORIZONTAL);

    protected JLabel lblLocation1 = WidgetManager.getTextLabel("sb.ui.ObjectLayoutDialog.Position");

    protected Separator lblLocation1Separator = new Separator(SwingConstants.HORIZONTAL);

    protected JLabel lblLocation2 = WidgetManager.getTextLabel("sb.ui.ObjectLayoutDialog.Position");

    protected Separator lblLocation2Separator = new Separator(SwingConstants.HORIZONTAL);

    protected JLabel lblX = WidgetManager.getTextLabel("lbl.ObjPropDlg.x");

    protected JLabel lblY = WidgetManager.getTextLabel("lbl.ObjPropDlg.y");

    protected JLabel lblX1 = WidgetManager.getTextLabel("lbl.ObjPropDlg.x");

    protected JLabel lblY1 = WidgetManager.getTextLabel("lbl.ObjPropDlg.y");

    protected JLabel lblX2 = WidgetManager.getTextLabel("lbl.ObjPropDlg.x");

    protected JLabel lblY2 = WidgetManager.getTextLabel("lbl.ObjPropDlg.y");

    /**
     * This is the lowest page offered in the begin and end combo boxes. updateEndPages also uses
     * it as a floor, so the end list never starts below page 1.
     */
    private static final int startPage = 1;
    /**
     * This is the last selectable page. setThingy sets it from the booklet's last content-type
     * page only when repeating is allowed; otherwise it keeps its earlier value, which starts at
     * 1. It bounds both combo-box fills and the parity adjustments.
     */
    private int endPage = 1;

    private final Editor editor;
    /**
     * This is the thingy that stands for the edited object after OK. It starts as the edited
     * thingy and is replaced by the copy that makeRepeating or stopRepeating returns.
     */
    private Thingy newThingy;

    /**
     * Stores bounds before window shown.
     */
    protected Rectangle2D.Float oldBounds = new Rectangle2D.Float();
    /**
     * Stores bounds after applying.
     */
    protected Rectangle2D.Float newBounds = new Rectangle2D.Float();

    /**
     * oldPattern is a copy of the thingy's repeat pattern taken when the dialog loads, or null if
     * the thingy is not repeating. newPattern starts as that same object and is replaced only when
     * repeating is applied or stopped. isRepeatingChanged compares the two.
     */
    protected ThingyRepeatPattern oldPattern;
    protected ThingyRepeatPattern newPattern;
    private Thingy thingy;
    private Page page;
    /**
     * While this flag is false, AspectRatioPreserver ignores change events. Code that sets spinner
     * values itself clears the flag so that loading or restoring values does not enable the
     * restore button or rescale the partner spinner.
     */
    private boolean userAction = true;
    /**
     * This flag is true while fillComboBox is refilling a combo box. Removing and adding items can
     * fire selection events into EventsHandler, and updateEndPages returns at once while the flag
     * is set, so it does not refill cbxEnd from a half-built list.
     */
    private boolean repeatReloading;
    private final EventsHandler eventsHandler = new EventsHandler();

    /**
     * This dialog is modal and owned by the editor. All controls are built once here, and
     * setThingy reloads them for each object.
     */
    public ThingyLayoutDialog(Editor editor) {
	super(editor, "sb.ui.ObjectLayoutDialog.Title", true);
	this.editor = editor;
	initGUI();
    }

    /**
     * This dialog is owned by the full-screen window but works against that window's editor. The
     * editor supplies rulers, view state and the undo manager.
     */
    public ThingyLayoutDialog(FullScreenWindow window) {
	super(window, "sb.ui.ObjectLayoutDialog.Title", true);
	this.editor = window.getEditor();
	initGUI();
    }

    /**
     * This builds the content pane: the layout grid in the centre and the OK/Cancel row at the
     * bottom. The dialog is packed, fixed in size and centred on its owner. setThingy packs it
     * again after changing which rows are visible.
     */
    private void initGUI() {

	pnlObjectLayout = createObjectLayoutPanel();
	JPanel pnlButtons = WidgetManager.getPanel();
	pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
	// On Mac the Cancel button is placed to the left of OK; on other platforms OK comes first.
	if(Platform.isMac()) {
	    pnlButtons.add(btnCancel);
	    pnlButtons.add(btnOk);
	} else {
	    pnlButtons.add(btnOk);
	    pnlButtons.add(btnCancel);
	}
	SDialog.alignSizes(new JComponent[] {btnOk, btnCancel});
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(pnlObjectLayout, BorderLayout.CENTER);
	getContentPane().add(pnlButtons, BorderLayout.SOUTH);

	pack();
	setResizable(false);
	setLocationRelativeTo(getOwner());
    }

    protected JPanel pnlObjectLayout;

    /**
     * This builds one GridBag panel holding the box rows (0 to 4), the line end-point rows (5 to
     * 8), the repeat checkbox (row 10) and the page-range rows (12 to 13). Each section title
     * shares its cell with a horizontal Separator. Both sets of position rows are added here, and
     * visibility decides which set appears.
     */
    private JPanel createObjectLayoutPanel() {
	JPanel pnlSize = WidgetManager.getPanel();
	pnlSize.setLayout(new GridBagLayout());

	// Each title label is added to its cell before its separator, so Swing paints the label on
	// top. Making the label opaque lets its background hide the part of the separator line that
	// runs under the text.
	lblSize.setOpaque(true);
	lblHeight.setLabelFor(spnrHeight);
	lblWidth.setLabelFor(spnrWidth);

	lblLocation.setOpaque(true);
	lblLocation1.setOpaque(true);
	lblLocation2.setOpaque(true);
	lblX.setLabelFor(spnrX);
	lblY.setLabelFor(spnrY);

	chbRepeat.setOpaque(true);
	lblBegin.setLabelFor(cbxBegin);
	lblEnd.setLabelFor(cbxEnd);

	// The position and end-point spinners accept the full negative and positive double range, so
	// objects can be placed off the paper. Width and height use the model's default bounds.
	// initSpinner later sets each maximum to the paper size.
	spnrX.setModel(new OpposedSpinnerNumberModel(spnrX, -Double.MAX_VALUE, Double.MAX_VALUE));
	spnrY.setModel(new OpposedSpinnerNumberModel(spnrY, -Double.MAX_VALUE, Double.MAX_VALUE));
	spnrWidth.setModel(new OpposedSpinnerNumberModel(spnrWidth));
	spnrHeight.setModel(new OpposedSpinnerNumberModel(spnrHeight));

	spnrX1.setModel(new OpposedSpinnerNumberModel(spnrX1, -Double.MAX_VALUE, Double.MAX_VALUE));
	spnrY1.setModel(new OpposedSpinnerNumberModel(spnrY1, -Double.MAX_VALUE, Double.MAX_VALUE));
	spnrX2.setModel(new OpposedSpinnerNumberModel(spnrX2, -Double.MAX_VALUE, Double.MAX_VALUE));
	spnrY2.setModel(new OpposedSpinnerNumberModel(spnrY2, -Double.MAX_VALUE, Double.MAX_VALUE));

	// Every spinner gets a fixed preferred width of 100 pixels and a height two pixels above
	// spnrX's own preferred height, so the columns line up.
	Dimension dimension = new Dimension(100, spnrX.getPreferredSize().height + 2);
	spnrX.setPreferredSize(dimension);
	spnrY.setPreferredSize(dimension);
	spnrWidth.setPreferredSize(dimension);
	spnrHeight.setPreferredSize(dimension);
	spnrX1.setPreferredSize(dimension);
	spnrX2.setPreferredSize(dimension);
	spnrY1.setPreferredSize(dimension);
	spnrY2.setPreferredSize(dimension);

	// Only size and end-point spinners get preservers. Changing x or y alone therefore never
	// enables the restore button.
	spnrWidth.addChangeListener(widthAspectRatioPreserver);
	spnrHeight.addChangeListener(heightAspectRatioPreserver);
	spnrX1.addChangeListener(widthAspectRatioPreserver);
	spnrX2.addChangeListener(widthAspectRatioPreserver);
	spnrY1.addChangeListener(widthAspectRatioPreserver);
	spnrY2.addChangeListener(widthAspectRatioPreserver);

	pnlSize.add(lblSize        , new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	pnlSize.add(lblSizeSeparator, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 4));

	pnlSize.add(lblHeight      , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrHeight     , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
	pnlSize.add(lblWidth, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrWidth, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 35, 0, 5), 0, 0));

	pnlSize.add(chbAspectRatio             , new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 17, 0, 5), 0, 0));
	// The restore button's initial cell is row 2. setThingy adds it again at row 2 or at row 9,
	// depending on whether the thingy is a line.
	pnlSize.add(btnRestorePrevValues       , new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

	pnlSize.add(lblLocation  , new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	pnlSize.add(lblLocationSeparator, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 4));
	pnlSize.add(lblX, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrX, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
	pnlSize.add(lblY, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrY, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 35, 0, 5), 0, 0));

	lblLocation1.setText(lblLocation1.getText() + " 1");
	pnlSize.add(lblLocation1, new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	pnlSize.add(lblLocation1Separator, new GridBagConstraints(0, 5, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 4));
	pnlSize.add(lblX1, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrX1, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
	pnlSize.add(lblY1, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrY1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 35, 0, 5), 0, 0));

	lblLocation2.setText(lblLocation2.getText() + " 2");
	pnlSize.add(lblLocation2, new GridBagConstraints(0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 7, 0, 5), 0, 0));
	pnlSize.add(lblLocation2Separator, new GridBagConstraints(0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 4));
	pnlSize.add(lblX2, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrX2, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
	pnlSize.add(lblY2, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(spnrY2, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 35, 0, 5), 0, 0));

	pnlSize.add(chbRepeat, new GridBagConstraints(0, 10, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 2, 0, 5), 0, 0));
	pnlSize.add(new Separator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 10, 4, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 4));

	pnlSize.add(lblBegin, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(cbxBegin, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

	pnlSize.add(lblEnd, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 20, 0, 5), 0, 0));
	pnlSize.add(cbxEnd, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

	// The three parity radio buttons sit in a single-column panel spanning columns 2 to 3 beside
	// the begin/end rows. The ButtonGroup keeps exactly one of them selected once any has been
	// chosen.
	Container p = new JPanel(new GridLayout(3, 1, 0, 0));

	p.add(rdbAllPages);
	p.add(rdbEven);
	p.add(rdbOdd);

	ButtonGroup bg = new ButtonGroup();

	bg.add(rdbAllPages);
	bg.add(rdbEven);
	bg.add(rdbOdd);

	pnlSize.add(p, new GridBagConstraints(2, 12, 2, 2, 0.0, 0.0, GridBagConstraints.EAST,
		GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
	// This glue has weight 1 in both directions, so it absorbs any extra space and keeps the rows
	// packed toward the top-left.
	pnlSize.add(Box.createGlue(), new GridBagConstraints(0, 13, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	return pnlSize;
    }

    /**
     * This loads the dialog for one thingy; a null thingy leaves everything unchanged. Listeners
     * come off first so that filling the controls fires no handlers, and they go back on at the
     * end. All controls are enabled before loading, then the DRM/permission, repeat and
     * pattern-view restrictions disable parts of them. The restrictions are applied after the init
     * methods so they override anything those methods enabled.
     */
    public void setThingy(Thingy thingy) {
	if (thingy == null) {
	    return;
	}

	this.thingy = thingy;
	removeListeners();
	newThingy = thingy;
	resetControls();
	boolean restricted = !DrmManager.isEditable(thingy) || !Permissions.isBookEditingAllowed();
	int currentPageNumber = thingy.getHolderPageNumber();
	// Repeating is unavailable in pattern view, without a book, on a page numbered below 1 for a
	// thingy that is not already repeating, or when a study link is set. In any of these cases
	// endPage is left as it was.
	boolean repeatRestricted = editor.isPatternView()
		|| thingy.getBook() == null
		|| (currentPageNumber < 1) && (!thingy.isRepeating())
		|| thingy.getStudyLink() != null;

	boolean restoreRestricted = editor.isPatternView();

	if (!repeatRestricted) {
	    endPage = page.getBooklet().getLastContentTypePage().getPageNumber();
	}

	setControlsEnabled(true);
	initBoundsControls();
	initAspectRatioControls();
	initRepeatControls();

	if (restricted) {
	    setControlsEnabled(false);
	}

	if (repeatRestricted) {
	    setRepeatEnabled(false);
	}

	if (restoreRestricted) {
	    btnRestorePrevValues.setEnabled(false);
	}

	// Adding a component that is already in the panel moves it. For a line, the restore button
	// therefore goes to row 9 below the end points; otherwise it goes to row 2, next to the
	// aspect-ratio box.
	if (thingy instanceof GraphicsThingy && ((GraphicsThingy)thingy).isLine()) {
	    pnlObjectLayout.add(btnRestorePrevValues, new GridBagConstraints(2, 9, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER
		    , GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	} else {
	    pnlObjectLayout.add(btnRestorePrevValues, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER
		    , GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	}

	// A linked text thingy cannot be made repeating or stop repeating from here, whatever the
	// other rules allow.
	if (thingy instanceof TextThingy) {
	    TextThingy textThingy = (TextThingy) thingy;
	    if (textThingy.isLinked()) {
		setRepeatEnabled(false);
	    }
	}

	setListeners();
	getRootPane().setDefaultButton(btnOk);
	pack();
	setLocationRelativeTo(editor);
    }

    /**
     * This switches between the box controls and the line end-point controls. Exactly one of the
     * two groups, with its labels and separators, is visible for the current thingy.
     */
    protected void resetControls() {
	boolean isLine = (thingy instanceof GraphicsThingy) && ((GraphicsThingy)thingy).isLine();

	lblLocation.setVisible(!isLine);
	lblSize.setVisible(!isLine);
	lblX.setVisible(!isLine);
	lblY.setVisible(!isLine);
	lblWidth.setVisible(!isLine);
	lblHeight.setVisible(!isLine);
	spnrX.setVisible(!isLine);
	spnrY.setVisible(!isLine);
	spnrWidth.setVisible(!isLine);
	spnrHeight.setVisible(!isLine);
	lblLocationSeparator.setVisible(!isLine);
	lblSizeSeparator.setVisible(!isLine);

	lblLocation1.setVisible(isLine);
	lblLocation1Separator.setVisible(isLine);
	lblLocation2.setVisible(isLine);
	lblLocation2Separator.setVisible(isLine);
	lblX1.setVisible(isLine);
	lblX2.setVisible(isLine);
	lblY1.setVisible(isLine);
	lblY2.setVisible(isLine);
	spnrX1.setVisible(isLine);
	spnrY1.setVisible(isLine);
	spnrX2.setVisible(isLine);
	spnrY2.setVisible(isLine);
    }

    /**
     * The restore button always starts disabled, and AspectRatioPreserver enables it once the
     * shown size differs from the loaded bounds. The aspect-ratio checkbox appears only for image
     * thingies and mirrors their current setting.
     */
    private void initAspectRatioControls() {
	btnRestorePrevValues.setEnabled(false);
	if (thingy instanceof ImageThingy) {
	    chbAspectRatio.setVisible(true);
	    chbAspectRatio.setSelected(((ImageThingy) thingy).isPreserveAspectRatio());
	} else {
	    chbAspectRatio.setVisible(false);
	}
    }

    /**
     * checkAllPages runs first so that cbxBegin holds every page before any selection is
     * attempted. The tooltip is cleared because setRepeatEnabled(false) may have set it for a
     * previous thingy. A non-repeating thingy on a page that is not a content-type page gets
     * repeating disabled and no page range filled.
     */
    private void initRepeatControls() {
	checkAllPages();
	chbRepeat.setToolTipText(null);
	chbRepeat.setSelected(thingy.isRepeating());
	setRepeatDetailsEnabled(chbRepeat.isSelected());
	if (chbRepeat.isSelected()) {
	    initRepeatingDetails();
	    // The loaded pattern is copied so that later changes to the thingy's own pattern do not
	    // alter the value used for the undo comparison.
	    oldPattern = new ThingyRepeatPattern(thingy.getThingyRepeatPattern());
	    newPattern = oldPattern;
	} else {
	    oldPattern = null;
	    newPattern = null;
	    if (!page.getPageType().isContentTypePage()) {
		setRepeatEnabled(false);
		return;
	    }
	    initNonRepeatingDetails();
	}
    }

    /**
     * For a thingy that is not repeating, the range defaults to all pages, beginning at the
     * current page. For example, on page 4 of 10, begin is 4 and the end list runs from 4 to 10.
     */
    private void initNonRepeatingDetails() {
	rdbAllPages.setSelected(true);
	int curPage = page.getPageNumber();
	fillComboBox(cbxBegin, startPage, endPage, true, true);
	cbxBegin.setSelectedItem(String.valueOf(curPage));
	updateEndPages(curPage);
    }

    /**
     * This selects the stored start and end, then sets the parity button and calls the matching
     * check method. That method refills the lists with the right parity and nudges begin and end
     * onto valid pages. No events fire here because setThingy has removed the listeners.
     */
    private void initRepeatingDetails() {
	ThingyRepeatPattern thingyRepeatPattern = thingy.getThingyRepeatPattern();
	cbxBegin.setSelectedItem(Integer.toString(thingyRepeatPattern.getRepeatStart()));
	cbxEnd.setSelectedItem(Integer.toString(thingyRepeatPattern.getRepeatEnd()));
	if (thingyRepeatPattern.getRepeatType().isAll()) {
	    rdbAllPages.setSelected(true);
	    checkAllPages();
	} else if (thingyRepeatPattern.getRepeatType().isOdd()) {
	    rdbOdd.setSelected(true);
	    checkOddPages();
	} else if (thingyRepeatPattern.getRepeatType().isEven()) {
	    rdbEven.setSelected(true);
	    checkEvenPages();
	}
    }

    /**
     * This fills the spinners from the thingy's bounds, which are in inches, converted to the
     * ruler's units. The paper's actual area sets each spinner's maximum, and a thingy with no
     * booklet is capped at 36 units instead. oldBounds and newBounds are filled in inches from the
     * model, not from the spinners.
     */
    private void initBoundsControls() {
	boolean isMetric = editor.getHorizontalRuler().isMetric();

	if (editor.isPatternView()) {
	    // bounds are not editable in pattern view
	    setSpinnersEnabled(false);
	}

	double paperWidth = 0;
	double paperHeight = 0;
	if (thingy.getBook() != null) {
	    Rectangle2D.Float actualArea = thingy.getBook().getActualArea();
	    paperWidth = actualArea.width;
	    paperHeight = actualArea.height;
	}

	// Media thingies keep their size, so only their position can be edited.
	if (thingy instanceof MediaThingy) {
	    spnrWidth.setEnabled(false);
	    spnrHeight.setEnabled(false);
	}

	Units units = getUnits(isMetric);
	paperWidth = Units.INCH.to(units, paperWidth);
	paperHeight = Units.INCH.to(units, paperHeight);

	double maxWidth = paperWidth;
	double maxHeight = paperHeight;
	if (thingy.getBooklet() == null) {
	    maxWidth = 36;
	    maxHeight = 36;
	}

	userAction = false;
	initSpinner(units, spnrX, maxWidth, thingy.getX());
	initSpinner(units, spnrY, maxHeight, thingy.getY());
	initSpinner(units, spnrWidth, maxWidth, thingy.getWidth());
	initSpinner(units, spnrHeight, maxHeight, thingy.getHeight());

	// The two end points are derived from the box and the line direction. With x=1, y=2, w=3, h=4,
	// a top-left-to-bottom-right line gives (1,2) and (4,6); the other direction gives (4,2) and
	// (1,6).
	if (thingy instanceof GraphicsThingy && ((GraphicsThingy)thingy).isLine()) {
	    // line running from top-left to bottom-right
	    if (((GraphicsThingy)thingy).getLineDirection() == GraphicsThingy.TOP_LEFT_TO_BOTTOM_RIGHT) {
		spnrX1.setValue(spnrX.getValue());
		spnrY1.setValue(spnrY.getValue());
		spnrX2.setValue(spnrX.getValueAsDouble() + spnrWidth.getValueAsDouble());
		spnrY2.setValue(spnrY.getValueAsDouble() + spnrHeight.getValueAsDouble());
	    } else {
		spnrX1.setValue(spnrX.getValueAsDouble() + spnrWidth.getValueAsDouble());
		spnrY1.setValue(spnrY.getValue());
		spnrX2.setValue(spnrX.getValue());
		spnrY2.setValue(spnrY.getValueAsDouble() + spnrHeight.getValueAsDouble());
	    }
	}
	userAction = true;

	oldBounds.x = thingy.getX();
	oldBounds.y = thingy.getY();
	oldBounds.width = thingy.getWidth();
	oldBounds.height = thingy.getHeight();
	newBounds.setRect(oldBounds);
    }

    /**
     * The maximum is set before the value so that the new value is checked against the paper-based
     * limit, not the previous one. The value arrives in inches and is converted to the spinner's
     * units.
     */
    private static void initSpinner(Units units, UnitNumberSpinner spinner, double max, double val) {
	OpposedSpinnerNumberModel model = (OpposedSpinnerNumberModel)spinner.getModel();
	model.setMaximum(max);
	spinner.setUnits(units);
	spinner.setValue(Units.INCH.to(units, val));
    }

    /**
     * The metric ruler maps to centimetres; any other ruler maps to inches.
     */
    private static Units getUnits(boolean metric) {
	return metric ? Units.CM : Units.INCH;
    }

    /**
     * setThingy calls this after all controls are loaded. It must stay paired with
     * removeListeners, or repeated setThingy calls would stack duplicate handlers.
     */
    private void setListeners() {
	chbRepeat.addItemListener(eventsHandler);
	cbxBegin.addItemListener(eventsHandler);
	btnRestorePrevValues.addActionListener(eventsHandler);
	rdbEven.addItemListener(eventsHandler);
	rdbOdd.addItemListener(eventsHandler);
	rdbAllPages.addItemListener(eventsHandler);
	btnCancel.addActionListener(eventsHandler);
	btnOk.addActionListener(eventsHandler);
    }

    private void removeListeners() {
	chbRepeat.removeItemListener(eventsHandler);
	cbxBegin.removeItemListener(eventsHandler);
	btnRestorePrevValues.removeActionListener(eventsHandler);
	rdbEven.removeItemListener(eventsHandler);
	rdbOdd.removeItemListener(eventsHandler);
	rdbAllPages.removeItemListener(eventsHandler);
	btnCancel.removeActionListener(eventsHandler);
	btnOk.removeActionListener(eventsHandler);
    }

    /**
     * This routes button clicks and item changes to the dialog's actions. A single instance serves
     * every control, so it tells them apart by event source.
     */
    private class EventsHandler implements ActionListener, ItemListener {
	public void actionPerformed(ActionEvent e) {
	    if (e.getSource().equals(btnRestorePrevValues)) {
		restoreValues();
	    } else if (e.getSource().equals(btnCancel)) {
		handleCancelAction();
	    } else if (e.getSource().equals(btnOk)) {
		handleOkAction();
	    }
	}

	/**
	 * The repeat checkbox is handled on both selection and deselection, because unticking it must
	 * disable the page-range controls. The radio buttons and cbxBegin react only to SELECTED, so
	 * the DESELECTED event from the button losing selection does not run a second refill.
	 */
	public void itemStateChanged(ItemEvent e) {
	    if (e.getSource().equals(chbRepeat)) {
		setRepeatDetailsEnabled(chbRepeat.isSelected());
	    }
	    if (e.getStateChange() == ItemEvent.SELECTED) {
		if (e.getSource().equals(rdbEven)) {
		    checkEvenPages();
		} else if (e.getSource().equals(rdbOdd)) {
		    checkOddPages();
		} else if (e.getSource().equals(rdbAllPages)) {
		    checkAllPages();
		} else if (e.getSource().equals(cbxBegin)) {
		    int end;
		    try {
			end = Integer.parseInt((String)cbxEnd.getSelectedItem());
		    } catch (NumberFormatException e1) {
			end = endPage;
		    }
		    updateEndPages(end);
		}
	    }
	}
    }

    /**
     * If saving throws IllegalArgumentException, the dialog stays open so the user can correct the
     * input. This covers a rejected page range and a NumberFormatException from an empty combo
     * box, because NumberFormatException is a subclass of IllegalArgumentException. modalResult 0
     * marks acceptance.
     */
    private void handleOkAction() {
	try {
	    btnOk.requestFocus();
	    saveProperties();
	    modalResult = 0;
	    setVisible(false);
	    editor.repaint();
	} catch (IllegalArgumentException ex) {
	    Logger.getLogger(getClass()).warn("", ex);
	}
    }

    /**
     * modalResult 2 marks cancellation. Nothing is written to the thingy, because the model is
     * changed only in saveProperties.
     */
    private void handleCancelAction() {
	modalResult = 2;
	setVisible(false);
    }

    /**
     * This puts the spinners back to the thingy's current size, converted to display units. For a
     * box only width and height are reset and position is left as edited. For a line, the first
     * end point is the top-left corner and the second is the bottom-right. userAction is cleared
     * so these writes do not trigger the preserver.
     */
    private void restoreValues() {
	double multiple = Units.INCH.toFactor(getUnits(editor.getHorizontalRuler().isMetric()));
	userAction = false;
	if (thingy instanceof GraphicsThingy && ((GraphicsThingy)thingy).isLine()) {
	    spnrX1.setValue(thingy.getX() * multiple);
	    spnrY1.setValue(thingy.getY() * multiple);
	    spnrX2.setValue((thingy.getX() + thingy.getWidth()) * multiple);
	    spnrY2.setValue((thingy.getY() + thingy.getHeight()) * multiple);
	} else {
	    spnrHeight.setValue(thingy.getHeight() * multiple);
	    spnrWidth.setValue(thingy.getWidth() * multiple);
	}
	userAction = true;
    }

    /**
     * When the box is ticked, the thingy is repeated over the chosen range, including when it was
     * already repeating, so that range or parity changes take effect. When the box is unticked on
     * a repeating thingy, repeating stops. When neither applies, nothing happens.
     */
    private void handleRepeating() {
	if (chbRepeat.isSelected()) {
	    int start = Integer.parseInt((String)cbxBegin.getSelectedItem());
	    int end = Integer.parseInt((String)cbxEnd.getSelectedItem());
	    int size = thingy.getDefaultContent().getPages().size();
	    RepeatType evenOddBoth = getRepeatType();
	    verifyRepeatParameters(start, end, size);
	    makeRepeating(evenOddBoth, start, end);
	} else if (thingy.isRepeating()) {
	    stopRepeating();
	}
    }

    /**
     * A range is accepted when 0 ≤ start ≤ end ≤ size, where size is the page count of the
     * thingy's default content. For example, start 5 and end 3 fails: the user sees an error
     * dialog, focus moves to cbxBegin, and the exception ends the OK action.
     */
    private void verifyRepeatParameters(int start, int end, int size) {
	if (start <= end && start >= 0 && end <= size) {
	    return;
	}
	cbxBegin.requestFocus();
	String error = LocaleBundle.loadText("txt.ObjPropDlg.RepeatError");
	String title = LocaleBundle.loadText("lbl.RegistrationErrorWindow.Title");
	JOptionPane.showMessageDialog(this, error, title, JOptionPane.ERROR_MESSAGE);
	throw new IllegalArgumentException(error == null ? "" : error);
    }

    /**
     * An already repeating thingy has its old pattern removed from the booklet, and a clone is
     * repeated under the new settings. A plain thingy is repeated directly. The outline view drops
     * the edited thingy. newPattern comes from the result so that isRepeatingChanged sees the new
     * range.
     */
    private void makeRepeating(RepeatType repeatType, int start, int end) {
	// If the temporary text box is editing this thingy, the active tool is cleared before the
	// thingy is replaced by its repeated form.
	if (Textbox.getTemptextbox() != null
		&& Textbox.getTemptextbox().getTextThingy().equals(thingy)) {
	    editor.setActiveTool(null);
	}
	if (thingy.isRepeating()) {
	    thingy.getBooklet().removeRepeatPattern(thingy.getThingyRepeatPattern());
	    thingy.setThingyRepeatPattern(null);
	    newThingy = page.getBooklet().repeatThingy(thingy.getClone(), start, end, repeatType);
	} else {
	    newThingy = page.getBooklet().repeatThingy(thingy, start, end, repeatType);
	}
	newThingy.setStudyLink(thingy.getStudyLink());
	OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
	if (outlineView != null) {
	    outlineView.delete(thingy);
	}
	newPattern = newThingy.getThingyRepeatPattern();
    }

    /**
     * The book turns the repeating thingy back into a single one on this page. That result becomes
     * newThingy, keeps the study link, and is added to the outline view. newPattern becomes null,
     * so isRepeatingChanged reports a change from the loaded pattern.
     */
    private void stopRepeating() {
	newThingy = thingy.getBook().stopRepeatingThingy(thingy, page);
	newThingy.setStudyLink(thingy.getStudyLink());
	OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
	if (outlineView != null) {
	    outlineView.add(newThingy);
	}
	newPattern = null;
    }

    /**
     * All pages is the fallback when neither odd nor even is selected.
     */
    private RepeatType getRepeatType() {
	RepeatType evenOddBoth;
	if (rdbOdd.isSelected()) {
	    evenOddBoth = RepeatType.ODD;
	} else if (rdbEven.isSelected()) {
	    evenOddBoth = RepeatType.EVEN;
	} else {
	    evenOddBoth = RepeatType.ALL;
	}
	return evenOddBoth;
    }

    /**
     * Bounds are written to the thingy before the repeat change, so the thingy or clone handed to
     * repeatThingy already carries the new position and size. The undo edit is recorded only when
     * the page has a booklet and the book is editable. Pattern and bounds parts are set only when
     * they changed and are null otherwise.
     */
    private void saveProperties() {
	saveBounds();
	handleRepeating();

	Selnovik selnovik = page.getBook();

	if (page.getBooklet() != null && DrmManager.isEditable(selnovik)) {
	    LayoutComponentEdit edit = new LayoutComponentEdit(editor, thingy, newThingy);

	    if (isRepeatingChanged()) {
		// Both patterns are copied so that later changes to the live pattern objects do not alter
		// what undo restores.
		edit.setOldPattern(oldPattern == null ? null : new ThingyRepeatPattern(oldPattern));
		edit.setNewPattern(newPattern == null ? null : new ThingyRepeatPattern(newPattern));
	    } else {
		edit.setOldPattern(null);
		edit.setNewPattern(null);
	    }

	    if (oldBounds.equals(newBounds)) {
		edit.setOldBounds(null);
		edit.setNewBounds(null);
	    } else {
		edit.setOldBounds((Rectangle2D.Float) oldBounds.clone());
		edit.setNewBounds((Rectangle2D.Float) newBounds.clone());
	    }

	    edit.setPage(page);
	    editor.getEditorUndoManager().getActiveManager().addEdit(edit);
	}

	// The aspect-ratio flag is applied on a later event-dispatch cycle, after the layout edit has
	// been recorded. It is not part of the undo edit.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		if (thingy instanceof ImageThingy) {
		    ((ImageThingy) thingy).setPreserveAspectRatio(chbAspectRatio.isSelected());
		}
	    }
	});
    }

    /**
     * This reports whether the edited thingy holds text items. Only text and group thingies can
     * answer true.
     */
    public boolean hasTextItems() {
	if (thingy instanceof TextThingy) {
	    return ((TextThingy)thingy).hasTextItems();
	} else if (thingy instanceof GroupThingy) {
	    return ((GroupThingy)thingy).hasTextItems();
	}

	return false;
    }

    /**
     * This returns false when neither pattern exists, and true when exactly one exists. When both
     * exist, it is true only if the type, start or end differ. The same object in both fields, as
     * loaded for an unchanged repeating thingy, always compares equal.
     */
    public boolean isRepeatingChanged() {
	if (oldPattern == null && newPattern == null) {
	    return false;
	} else if (oldPattern != null && newPattern != null) {
	    if (!(oldPattern.getRepeatType().equals(newPattern.getRepeatType())
		    && oldPattern.getRepeatEnd() == newPattern.getRepeatEnd()
		    && oldPattern.getRepeatStart() == newPattern.getRepeatStart())) {
		return true;
	    }
	    return false;
	}
	return true;
    }

    /**
     * This reads the spinners in display units and, for a line, turns the end points into a box.
     * It pushes the box back inside the paper area, converts to inches and writes x/y and size
     * only when they differ from the model. It then records newBounds from the model. When no
     * booklet is present, the limit is 36 in display units.
     */
    private void saveBounds() {
	double paperWidth = 0;
	double paperHeight = 0;
	if (thingy.getBook() != null) {
	    paperWidth = thingy.getBook().getActualArea().width;
	    paperHeight = thingy.getBook().getActualArea().height;
	}
	boolean isMetric = editor.getHorizontalRuler().isMetric();
	double m = 1;
	// The paper area is stored in inches. It is scaled to centimetres here so that the clamp below
	// compares values in the same units as the spinners.
	if (isMetric) {
	    m = Units.INCH.toFactor(Units.CM);
	    paperWidth *= m;
	    paperHeight *= m;
	}

	double valueX = spnrX.getValueAsDouble();
	double valueY = spnrY.getValueAsDouble();
	double valueWidth = spnrWidth.getValueAsDouble();
	double valueHeight = spnrHeight.getValueAsDouble();

	if (thingy instanceof GraphicsThingy && ((GraphicsThingy)thingy).isLine()) {
	    double valueX1 = spnrX1.getValueAsDouble();
	    double valueX2 = spnrX2.getValueAsDouble();
	    double valueY1 = spnrY1.getValueAsDouble();
	    double valueY2 = spnrY2.getValueAsDouble();

	    // For example, end points (5,1) and (2,4) give x=2, y=1, width 3 and height 3, whichever
	    // point the user entered first.
	    valueX = Math.min(valueX1, valueX2);
	    valueY = Math.min(valueY1, valueY2);
	    valueWidth = Math.abs(valueX1 - valueX2);
	    valueHeight = Math.abs(valueY1 - valueY2);
	}

	double maxWidth = paperWidth;
	double maxHeight = paperHeight;
	if (thingy.getBooklet() == null) {
	    maxWidth = 36;
	    maxHeight = 36;
	}

	// Only the origin moves when clamping; the size is kept. For example, with maxWidth 8.5, x=7
	// and width 3, x becomes 5.5. A size larger than the limit yields a negative origin.
	if (valueX + valueWidth > maxWidth) {
	    valueX = maxWidth - valueWidth;
	}
	if (valueY + valueHeight > maxHeight) {
	    valueY = maxHeight - valueHeight;
	}

	valueX /= m;
	valueY /= m;
	if (Double.compare(valueX, thingy.getX()) != 0 || Double.compare(valueY, thingy.getY()) != 0) {
	    thingy.setX((float)valueX);
	    thingy.setY((float)valueY);
	}

	valueWidth /= m;
	valueHeight /= m;
	if (Double.compare(valueWidth, thingy.getWidth()) != 0 || Double.compare(valueHeight, thingy.getHeight()) != 0) {
	    // A group is resized through setSize rather than by setting width and height directly. An
	    // image clears its cached rendering after the change.
	    if (thingy instanceof GroupThingy) {
		((GroupThingy)thingy).setSize((float)valueWidth, (float)valueHeight);
	    } else {
		thingy.setWidth((float)valueWidth);
		thingy.setHeight((float)valueHeight);
		if (thingy instanceof ImageThingy) {
		    ((ImageThingy)thingy).clearCached();
		}
	    }
	}

	// newBounds is read back from the model after the setters run, so oldBounds.equals(newBounds)
	// in saveProperties reflects what was actually stored.
	newBounds.x = thingy.getX();
	newBounds.y = thingy.getY();
	newBounds.width = thingy.getWidth();
	newBounds.height = thingy.getHeight();
    }

    /**
     * The aspect-ratio checkbox follows the spinners because it only affects size editing.
     */
    private void setSpinnersEnabled(boolean enabled) {
	spnrHeight.setEnabled(enabled);
	spnrWidth.setEnabled(enabled);
	spnrX.setEnabled(enabled);
	spnrY.setEnabled(enabled);
	chbAspectRatio.setEnabled(enabled);
    }

    /**
     * This switches every editable control at once. setThingy first calls it with true, then calls
     * it with false when DRM or permissions forbid editing.
     */
    private void setControlsEnabled(boolean enabled) {
	chbRepeat.setEnabled(enabled);
	setRepeatDetailsEnabled(enabled);
	btnRestorePrevValues.setEnabled(enabled);
	setSpinnersEnabled(enabled);
    }

    /**
     * When repeating is disabled, the checkbox gets a tooltip explaining why. The page-range
     * details stay enabled only if repeating is allowed and the box is ticked.
     */
    private void setRepeatEnabled(boolean enabled) {
	if (!enabled) {
	    chbRepeat.setToolTipText(LocaleBundle.getText("sb.ui.ObjectLayoutDialog.RepeatDisabled"));
	}
	chbRepeat.setEnabled(enabled);
	setRepeatDetailsEnabled(enabled && chbRepeat.isSelected());
    }

    private void setRepeatDetailsEnabled(boolean enabled) {
	rdbAllPages.setEnabled(enabled);
	rdbEven.setEnabled(enabled);
	rdbOdd.setEnabled(enabled);
	lblBegin.setEnabled(enabled);
	cbxBegin.setEnabled(enabled);
	lblEnd.setEnabled(enabled);
	cbxEnd.setEnabled(enabled);
    }

    /**
     * All pages counts as both even and odd, so the combo fills include pages of both parities.
     */
    private boolean isEven() {
	return rdbAllPages.isSelected() || rdbEven.isSelected();
    }

    private boolean isOdd() {
	return rdbAllPages.isSelected() || rdbOdd.isSelected();
    }

    /**
     * This refills the begin list with even pages and moves begin and end to an even page. It then
     * rebuilds the end list from the new begin. The begin and end values are read before the
     * refill clears the selections.
     */
    protected void checkEvenPages() {
	int begin = getBeginPage();
	int end = getEndPage();
	fillComboBox(cbxBegin, startPage, endPage, isEven(), isOdd());
	begin = increaseToNearestEvenNumber(begin);
	cbxBegin.setSelectedItem(Integer.toString(begin));
	end = increaseToNearestEvenNumber(end);
	updateEndPages(end);
    }

    /**
     * This falls back to startPage when nothing parsable is selected, for example right after a
     * refill empties the list.
     */
    private int getBeginPage() {
	int begin;
	try {
	    begin = Integer.parseInt((String)cbxBegin.getSelectedItem());
	} catch (Throwable th) {
	    begin = startPage;
	}
	return begin;
    }

    /**
     * An odd number is raised by one, or lowered by one if raising would pass endPage. For
     * example, 3 becomes 4, and with endPage 9, 9 becomes 8. Even numbers are returned unchanged.
     */
    private int increaseToNearestEvenNumber(int number) {
	if (number % 2 != 0) {
	    number++;
	    if (number > endPage) {
		number -= 2;
	    }
	}
	return number;
    }

    /**
     * This is the odd-page counterpart of checkEvenPages, with the same read, refill, adjust and
     * rebuild order.
     */
    protected void checkOddPages() {
	int begin = getBeginPage();
	int end = getEndPage();
	fillComboBox(cbxBegin, startPage, endPage, isEven(), isOdd());
	begin = increaseToNearestOddNumber(begin);
	cbxBegin.setSelectedItem(Integer.toString(begin));
	end = increaseToNearestOddNumber(end);
	updateEndPages(end);
    }

    /**
     * This falls back to endPage when the end list is empty or holds nothing parsable.
     */
    private int getEndPage() {
	int end;
	try {
	    end = Integer.parseInt((String)cbxEnd.getSelectedItem());
	} catch (Throwable th) {
	    end = endPage;
	}
	return end;
    }

    /**
     * An odd number is returned unchanged. An even number is lowered by one and, if the result is
     * above 1, raised by two. For example, 4 becomes 5, while 2 becomes 1.
     */
    private static int increaseToNearestOddNumber(int number) {
	if (number % 2 != 1) {
	    number--;
	    if (number > 1) {
		number += 2;
	    }
	}
	return number;
    }

    /**
     * This refills the begin list with every page and tries to keep the current begin and end
     * selections.
     */
    protected void checkAllPages() {
	int begin = getBeginPage();
	fillComboBox(cbxBegin, startPage, endPage, true, true);
	cbxBegin.setSelectedItem(Integer.toString(begin));
	updateEndPages(getEndPage());
    }

    /**
     * This adds each page from start to end whose parity is enabled. For example, start 1, end 6
     * with only even enabled gives 2, 4 and 6. Setting repeatReloading around the refill stops
     * updateEndPages from reacting to the selection events the refill fires.
     */
    private void fillComboBox(JComboBox cbx, int start, int end, boolean even, boolean odd) {
	repeatReloading = true;
	cbx.removeAllItems();
	for (int j = start; j <= end; j++) {
	    boolean evenPage = (j % 2) == 0;
	    if (even && evenPage || odd && !evenPage) {
		cbx.addItem(Integer.toString(j));
	    }
	}
	repeatReloading = false;
    }

    /**
     * This rebuilds the end list from max(startPage, begin) up to endPage with the current parity,
     * then tries to select the requested end. It returns at once during a refill, so the begin
     * list has to be complete before the end list is rebuilt.
     */
    protected void updateEndPages(int end) {
	if (repeatReloading) {
	    return;
	}
	int begin = getBeginPage();
	int index = Math.max(startPage, begin);
	fillComboBox(cbxEnd, index, endPage, isEven(), isOdd());
	cbxEnd.setSelectedItem(Integer.toString(end));
    }

    public Page getPage() {
	return page;
    }

    /**
     * This must be called before setThingy, which reads this page's booklet, page number and page
     * type.
     */
    public void setPage(Page page) {
	this.page = page;
    }

    /**
     * After OK, this returns the repeated or un-repeated copy if repeating changed; otherwise it
     * returns the thingy passed to setThingy.
     */
    public Thingy getNewThingy() {
	return newThingy;
    }

    /**
     * Shared by the width, height and line end-point spinners. It enables the restore button once
     * the shown values differ from the bounds held when the dialog opened. For an ImageThingy with
     * the aspect-ratio box selected it also keeps width and height in proportion to the thingy's
     * current size.
     */
    private class AspectRatioPreserver implements ChangeListener {
	/**
	 * The restore check runs only outside pattern view, for a thingy in an unpublished book, with
	 * values rounded to two decimals. A line compares its end-point box with oldBounds; a box
	 * compares width and height. Proportional resizing applies only to image thingies with the
	 * checkbox ticked. For a 4×2 image, setting width to 6 gives a ratio of 1.5, so height becomes
	 * 3.
	 */
	public void stateChanged(ChangeEvent changeEvent) {
	    if (!userAction) {
		return;
	    }
	    double multiple = Units.INCH.toFactor(getUnits(editor.getHorizontalRuler().isMetric()));
	    double spinWidth = spnrWidth.getValueAsDouble() / multiple;
	    double spinHeight = spnrHeight.getValueAsDouble() / multiple;
	    if (!editor.isPatternView() && thingy.getBook() != null && !thingy.getBook().isPublished()) {
		if (thingy instanceof GraphicsThingy && ((GraphicsThingy)thingy).isLine()) {
		    double x1 = spnrX1.getValueAsDouble() / multiple;
		    double x2 = spnrX2.getValueAsDouble() / multiple;
		    double y1 = spnrY1.getValueAsDouble() / multiple;
		    double y2 = spnrY2.getValueAsDouble() / multiple;
		    Rectangle2D.Float rect1 = new Rectangle2D.Float((float)round(x1), (float)round(y1), (float)round(x2 - x1), (float)round(y2 - y1));
		    Rectangle2D.Float rect2 = new Rectangle2D.Float((float)round(oldBounds.x), (float)round(oldBounds.y), (float)round(oldBounds.width), (float)round(oldBounds.height));
		    if (!rect1.equals(rect2)) {
			btnRestorePrevValues.setEnabled(true);
		    }
		} else if (!equalValues(spinWidth, oldBounds.getWidth()) || !equalValues(spinHeight, oldBounds.getHeight())) {
		    btnRestorePrevValues.setEnabled(true);
		}
	    }
	    if (!(thingy instanceof ImageThingy) || !chbAspectRatio.isSelected()) {
		return;
	    }
	    // Both preservers are detached while the partner spinner is set, so that write cannot
	    // re-enter here and rescale the first spinner back. They are reattached afterwards.
	    spnrHeight.removeChangeListener(heightAspectRatioPreserver);
	    spnrWidth.removeChangeListener(widthAspectRatioPreserver);
	    Object spinner = changeEvent.getSource();
	    if (spinner.equals(spnrWidth)) {
		if (!equalValues(spinWidth, thingy.getWidth())) {
		    double ratio = spinWidth / thingy.getWidth();
		    double h = ratio * thingy.getHeight();
		    spnrHeight.setValue(round(h * multiple));
		}
	    } else if (spinner.equals(spnrHeight)) {
		if (!equalValues(spinHeight, thingy.getHeight())) {
		    double ratio = spinHeight / thingy.getHeight();
		    double w = ratio * thingy.getWidth();
		    spnrWidth.setValue(round(w * multiple));
		}
	    }
	    spnrHeight.addChangeListener(heightAspectRatioPreserver);
	    spnrWidth.addChangeListener(widthAspectRatioPreserver);

	}

	/**
	 * This rounds to two decimal places: 2.456 becomes 245.6, then 246, then 2.46.
	 */
	protected double round(double value) {
	    double tmp = value * 100;
	    tmp = Math.round(tmp);
	    tmp /= 100;
	    return tmp;
	}

	/**
	 * Two values count as equal when they match after rounding to two decimals, so 1.004 and 1.0
	 * are equal and spinner noise below that precision is ignored.
	 */
	protected boolean equalValues(double spinnerValue, double value) {
	    double value1 = round(spinnerValue);
	    double value2 = round(value);
	    return Double.compare(value1, value2) == 0;
	}
    }
}
