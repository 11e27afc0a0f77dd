/*
 * A Swing dialog that edits a book's page setup: paper size, orientation, the pages combo, four
 * margins, an optional custom width and height, and imperial or metric units, with two live
 * previews. The constructor builds the widgets and listeners once, and setBook must then be called
 * to bind a Selnovik and load its values through init. Margin spinners hold values in the selected
 * display units, while the public margin getters convert them to inches. setAsDefault and
 * restoreDefault round-trip these values through the active user's string parameters. The
 * isUserAction flag is lowered while combos change programmatically, so their listeners skip
 * refreshes.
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
import java.awt.GridLayout;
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
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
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
import sb.dao.DaoManager;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Units;
import sb.ui.action.BookSetupListener;
import sb.ui.action.DisposeListener;
import sb.ui.action.SpinnerChangeListener;
import sb.ui.editor.Editor;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.OpposedSpinnerNumberModel;
import sb.widget.SDialog;
import sb.widget.UnitNumberSpinner;
import sb.widget.WidgetManager;

/**
 * This dialogue is designed to choose book size options, book margins and measurement units for the whole book.
 */
public class BookSetupDialog extends SDialog 
{

	/**
	 * Owning editor, used as the dialog parent, for centering, and handed to BookSetupListener
	 * when OK is pressed.
	 */
	private final Editor editor;
	/**
	 * True when combo events come from the user; init and initPPSOptions lower it while they
	 * change combos, so the paper and pages listeners skip updatePreview and setCommonMargins.
	 * Outside listeners can read it through isUserAction().
	 */
	private boolean isUserAction;	

	// Bottom buttons	
	private JButton btnRestoreDefault = WidgetManager.getTextButton("btn.BookSetupDlg.RestoreDefault");
	private JButton btnSetAsDefault = WidgetManager.getTextButton("btn.BookSetupDlg.SetAsDefault");
	private JButton btnCancel = WidgetManager.getCancelButton();	
	private JButton btnOk = WidgetManager.getOkButton();

	/**
	 * Set by init from the locale: 2 for Locale.US, 3 for every other locale.
	 */
	private int lastBookSizeIndex;
	/**
	 * Book being edited, first taken from the editor's active book and then replaced by setBook;
	 * when null, restoreDefault and checkChanges return at once and isBookSetupRestricted reports
	 * false.
	 */
	private Selnovik selnovik;
	
	/**
	 * jbInit must run before initListeners, because layoutMarginSpinner replaces each margin
	 * spinner's model, and JSpinner then builds a new default editor; the focus listeners added
	 * later must reach those final editors' text fields. Book values are not loaded here but in
	 * setBook.
	 */
	public BookSetupDialog(Editor editor) 
	{
		super(editor, "title.BookSetupDlg", true);
		this.editor = editor;
		selnovik = editor.getActiveBook();
		jbInit();
		initListeners();
		// pack comes before setLocationRelativeTo so the final size is used when centering on the
		// editor.
		pack();
		setLocationRelativeTo(editor);
		setResizable(false);
	}
	
	/**
	 * The paper type combo is emptied in init, and the pages combo in initPPSOptions, each while
	 * isUserAction is false.
	 */
	private JLabel lblBookSizeHeader = WidgetManager.getTextLabel("lbl.BookSetupDlg.BookSize");
	private JLabel lblPaperType = WidgetManager.getTextLabel("lbl.BookSetupDlg.Size");
	private JComboBox cbxPaperType = WidgetManager.getComboBox();
	private JLabel lblOrientation = WidgetManager.getTextLabel("lbl.BookSetupDlg.BookOrientation");
	private JComboBox cbxOrientation = WidgetManager.getComboBox();
	private JLabel lblPps = WidgetManager.getTextLabel("lbl.BookSetupDlg.Pages");
	private JComboBox cbxPps = WidgetManager.getComboBox();
	
	// Custom size section	
	protected JLabel lblWidth = WidgetManager.getTextLabel("lbl.ObjPropDlg.width");
	/**
	 * Custom size spinners are only laid out when custom paper sizes are permitted, but they still
	 * convert on every unit change and are read by getPaperWidth and getPaperHeight.
	 */
	private UnitNumberSpinner spnrCustomWidth = WidgetManager.getUnitNumberSpinner();
	protected JLabel lblHeight = WidgetManager.getTextLabel("lbl.ObjPropDlg.height");
	private UnitNumberSpinner spnrCustomHeight = WidgetManager.getUnitNumberSpinner();

	// Margins section
	private JLabel lblMarginsHeader = WidgetManager.getTextLabel("lbl.BookSetupDlg.Margins");
	/**
	 * While selected, the four margin spinners are disabled and setCommonMargins applies; clearing
	 * it re-enables them and keeps their values.
	 */
	private JCheckBox chbCommonMargin = WidgetManager.getCheckBox("chb.BookSetupDlg.Common");
	private JLabel lblTop = WidgetManager.getTextLabel("lbl.BookSetupDlg.Top");	
	/**
	 * Margin spinners hold values in the currently selected units; getTopMargin and its siblings
	 * convert these to inches.
	 */
	private UnitNumberSpinner spnrTop = WidgetManager.getUnitNumberSpinner();	
	private JLabel lblBottom = WidgetManager.getTextLabel("lbl.BookSetupDlg.Bottom");	
	private UnitNumberSpinner spnrBottom = WidgetManager.getUnitNumberSpinner();	
	private JLabel lblOutside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Outside");	
	private UnitNumberSpinner spnrOutside = WidgetManager.getUnitNumberSpinner();	
	private JLabel lblInside = WidgetManager.getTextLabel("lbl.BookSetupDlg.Inside");	
	private UnitNumberSpinner spnrInside = WidgetManager.getUnitNumberSpinner();	
	
	// Measurement section
	private JLabel lblMeasurementHeader = WidgetManager.getTextLabel("lbl.BookSetupDlg.Measurement");
	/**
	 * Grouped in createLayoutPanel so only one can be selected; metric maps to Units.CM, and
	 * imperial maps to Units.INCH.
	 */
	private JRadioButton rdbImperial = WidgetManager.getRadioButton("rdb.BookSetupDlg.Imperial");	
	private JRadioButton rdbMetric = WidgetManager.getRadioButton("rdb.BookSetupDlg.Metric");	

	// Preview
	private PrintedSheetPreview sheetPreview = new PrintedSheetPreview();
	private MarginsPreview marginsPreview = new MarginsPreview();
	
	/**
	 * Builds the button bar and a single Layout tab, puts both on a bordered base panel, installs
	 * the default dialog actions and binds label mnemonics to their controls.
	 */
	private void jbInit() 
	{
		JPanel pnlLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlLeft.add(btnSetAsDefault);
		pnlLeft.add(btnRestoreDefault);
		
		alignSizes(new JComponent[] { btnSetAsDefault, btnRestoreDefault, btnCancel, btnOk });
		
		JPanel pnlRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));		
		// On macOS, Cancel is placed before OK; on other platforms, OK comes first.
		if (Platform.isMac()) 
		{
			pnlRight.add(btnCancel);
			pnlRight.add(btnOk);
		} 
		else 
		{
			pnlRight.add(btnOk);
			pnlRight.add(btnCancel);
		}
		JPanel pnlButtons = WidgetManager.getPanel();
		// One row with two equal cells: the defaults buttons are left-aligned in one, and OK and
		// Cancel are right-aligned in the other.
		pnlButtons.setLayout(new GridLayout(1, 2));
		pnlButtons.add(pnlLeft);
		pnlButtons.add(pnlRight);

		// Create Layout tab
		JPanel tabLayout = createLayoutPanel();		
		JTabbedPane tabbedPane = WidgetManager.getTabbedPane();
		tabbedPane.add(tabLayout, LocaleBundle.loadText("lbl.BookSetupDlg.Layout"));
		
		// --------------------------------------
		JPanel pnlBase = WidgetManager.getPanel();
		pnlBase.setLayout(new BorderLayout());
		pnlBase.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pnlBase.add(tabbedPane, BorderLayout.CENTER);
		pnlBase.add(pnlButtons, BorderLayout.SOUTH);
		setContentPane(pnlBase);
		
		installDefaultActions();
		
		// Each call pairs a label and its text key with the control it focuses; the margin labels
		// also get their spinner keys in layoutMarginSpinner.
		setHotKeys(lblPaperType, "lbl.BookSetupDlg.Size", cbxPaperType);
		setHotKeys(lblPps, "lbl.BookSetupDlg.Pages", cbxPps);
		setHotKeys(lblOrientation, "lbl.BookSetupDlg.BookOrientation", cbxOrientation);			
		setHotKeys(lblTop, "lbl.BookSetupDlg.Top", spnrTop);			
		setHotKeys(lblBottom, "lbl.BookSetupDlg.Bottom", spnrBottom);			
		setHotKeys(lblInside, "lbl.BookSetupDlg.Inside", spnrInside);			
		setHotKeys(lblOutside, "lbl.BookSetupDlg.Outside", spnrOutside);			
	}

	/**
	 * Called each time when the Book Setup Dialogue is opened.
	 */
	private void init() 
	{						
		// init is reached only through setBook, so it reloads everything each time the dialog is
		// opened for a book.
		if (LocaleManager.getLocale().equals(Locale.US)) 
		{
			lastBookSizeIndex = 2;
		} 
		else 
		{
			lastBookSizeIndex = 3;
		}

		chbCommonMargin.setSelected(selnovik.getContent().isEnableCommonMargin());
		// Lowered before the paper combo is emptied, since removing items can change the selection
		// and fire action events that would otherwise refresh the preview and margins mid-reload.
		isUserAction = false;
		
		cbxPaperType.removeAllItems();
		
		Layout layout = selnovik.getBookMetadata().getLayout();
		cbxPaperType.setSelectedItem(layout.getBookSizeLabel());
		
		// Restricted books get the pages and orientation combos disabled here; the remaining
		// controls follow in disableIfRestricted.
		boolean disabled = isBookSetupRestricted(selnovik);
		Layout paper = layout;
		boolean isPDF = false;
		cbxPps.setEnabled(!disabled);
		cbxOrientation.setEnabled(!disabled);
		
		chbCommonMargin.setSelected(selnovik.getContent().isEnableCommonMargin());

		// The unit radio buttons follow the book's own unit flag, not the user's defaults.
		if(selnovik.getContent().isMetric())
			rdbMetric.setSelected(true);
		else
			rdbImperial.setSelected(true);
		
		// Limits and spinner values are settled before the preview model is converted, so the
		// preview starts in the units just selected.
		updateMarginLimits();
		initMarginSpinners();
		sheetPreview.convertPreviewModel(getUnits());
		updatePreview();

		// The flag is raised before the enable and margin steps, so later user edits to the combos
		// are acted on.
		isUserAction = true;
		// This must come before the common-margin branch: disableIfRestricted(false) re-enables
		// all four margin spinners, and the branch then disables them again when common margins
		// are on.
		disableIfRestricted(isBookSetupRestricted(selnovik));
		if (selnovik.getContent().isEnableCommonMargin())
		{
			setCommonMargins();
			setMarginSpinnersEnabled(false);
		}
		setLocationRelativeTo(editor);		
		// Makes Enter trigger OK, and with it BookSetupListener.
		getRootPane().setDefaultButton(btnOk);
	}
	
	private void setMarginSpinnersEnabled(boolean enabled) 
	{
		spnrTop.setEnabled(enabled);
		spnrOutside.setEnabled(enabled);
		spnrBottom.setEnabled(enabled);
		spnrInside.setEnabled(enabled);
	}	
	
	/**
	 * OK passes this dialog to BookSetupListener; Cancel only disposes the dialog, so edits are
	 * dropped.
	 */
	protected void initListeners() 
	{	
		btnOk.addActionListener(new BookSetupListener(editor, this, true));

		btnCancel.addActionListener(new DisposeListener(this));

		btnSetAsDefault.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				setAsDefault();
			}
		});
		
		btnRestoreDefault.addActionListener(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				restoreDefault();
			}
		});
		
		// Selecting the box copies the common margins and locks the spinners; clearing it only
		// unlocks them. The preview is refreshed in both cases.
		chbCommonMargin.addActionListener(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				if (chbCommonMargin.isSelected()) 
				{
					setCommonMargins();
					setMarginSpinnersEnabled(false);
				} 
				else 
					setMarginSpinnersEnabled(true);
				
				updatePreview();
			}
		});
		
		// One shared listener instance serves all four margin spinners and is given this dialog to
		// read state from.
		SpinnerChangeListener changelistener = new SpinnerChangeListener(this);
		spnrTop.addChangeListener(changelistener);
		spnrOutside.addChangeListener(changelistener);				
		spnrBottom.addChangeListener(changelistener);
		spnrInside.addChangeListener(changelistener);
		
		// Selects the whole spinner text on focus, deferred with invokeLater so it runs after the
		// text field's own focus handling, which could otherwise replace an immediate selection.
		FocusListener focusLst = new FocusAdapter() 
		{			
			@Override
			public void focusGained(FocusEvent e) 
			{
				// Only text field sources are handled; the listener is attached below to the four
				// margin spinners' editor fields.
				if (e.getSource() instanceof JTextField) 
				{
					final JTextField tf = (JTextField)e.getSource();
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							tf.selectAll();
						}
					});
				}
			}			
		};	
		
		((JSpinner.DefaultEditor)spnrTop.getEditor()).getTextField().addFocusListener(focusLst);
		((JSpinner.DefaultEditor)spnrBottom.getEditor()).getTextField().addFocusListener(focusLst);
		((JSpinner.DefaultEditor)spnrOutside.getEditor()).getTextField().addFocusListener(focusLst);
		((JSpinner.DefaultEditor)spnrInside.getEditor()).getTextField().addFocusListener(focusLst);
		
		// Paper changes are ignored while isUserAction is false, so the removeAllItems in init
		// does not trigger a refresh.
		cbxPaperType.addActionListener(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (isUserAction) 
				{
					updatePreview();
					setCommonMargins();
					changeSelectedPaper();
				}
			}
		});
	}	

	// Create All Options panel
	protected JPanel createLayoutPanel()
	{
		// A four-column GridBag form, with rows advanced by ++row and previews in column 4. Each
		// section header shares its cell with a four-column separator and is opaque, so it covers
		// the line behind its text.
		JPanel tabLayout = WidgetManager.getPanel();
		tabLayout.setLayout(new GridBagLayout());
		tabLayout.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		int row = 0;
		lblBookSizeHeader.setOpaque(true);
		// Top, left, bottom and right insets of 5, 5, 0 and 5 pixels, shared by every cell on this
		// panel.
		Insets insets = new Insets(5, 5, 0, 5);
		tabLayout.add(lblBookSizeHeader, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, row, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		tabLayout.add(lblPaperType, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(cbxPaperType, new GridBagConstraints(1, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		tabLayout.add(lblOrientation, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(cbxOrientation, new GridBagConstraints(1, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		tabLayout.add(lblPps, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(cbxPps, new GridBagConstraints(1, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		// Add custom size panel; its row is reserved even when the panel is not shown
		++row;
		// The row is counted even without permission, so the margins section starts on the same
		// row either way.
		if (Permissions.isCustomPaperSizeAllowed()) 
		{			
			tabLayout.add(getCustomSizePanel(), new GridBagConstraints(1, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		}
		
		// Margins		
		lblMarginsHeader.setOpaque(true);
		tabLayout.add(lblMarginsHeader, new GridBagConstraints(0, ++row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, row, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		tabLayout.add(chbCommonMargin, new GridBagConstraints(0, ++row, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		
		// The spinners' natural height is reused so that giving them a fixed width of 100 leaves
		// their height unchanged.
		int height = spnrTop.getPreferredSize().height;
		
		// Spinners are paired with their opposite in each call, top with bottom and inside with
		// outside, through OpposedSpinnerNumberModel.
		layoutMarginSpinner(spnrTop, spnrBottom, lblTop, height, "spnr.Top");
		layoutMarginSpinner(spnrBottom, spnrTop, lblBottom, height, "spnr.Bottom");		
		layoutMarginSpinner(spnrInside, spnrOutside, lblInside, height, "spnr.Inside");
		layoutMarginSpinner(spnrOutside, spnrInside, lblOutside, height, "spnr.Outside");
			
		// Margin rows are laid out as Top and Bottom, then Outside and Inside, each as label and
		// spinner pairs across the four columns.
		tabLayout.add(lblTop, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(spnrTop, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(lblBottom, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(spnrBottom, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));	
		tabLayout.add(lblOutside, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(spnrOutside, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(lblInside, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(spnrInside, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));			
			
		// Measurement units		
		lblMeasurementHeader.setOpaque(true);
		tabLayout.add(lblMeasurementHeader, new GridBagConstraints(0, ++row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, row, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));		
		
		// Imperial is the initial choice until init or restoreDefault selects from the book or
		// user settings.
		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbImperial);
		bg.add(rdbMetric);
		
		rdbImperial.setSelected(true);
		
		tabLayout.add(rdbImperial, new GridBagConstraints(0, ++row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		tabLayout.add(rdbMetric, new GridBagConstraints(0, ++row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		
		// Add preview									
		sheetPreview.setPreferredSize(new Dimension(200, 180));
		// The sheet preview draws at 0.07 scale.
		sheetPreview.setZoom(0.07);
		sheetPreview.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle.getText("lbl.BookSetupDlg.PreviewSheet")));
		// marginsPreview gets weighty 1.0, so extra vertical space in the tab goes to it rather
		// than to the form rows.
		tabLayout.add(sheetPreview, new GridBagConstraints(4, 0, 1, 5, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
		marginsPreview.setPreferredSize(new Dimension(200, 200));
		marginsPreview.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle.getText("lbl.BookSetupDlg.PreviewMargins")));
		tabLayout.add(marginsPreview, new GridBagConstraints(4, 5, 1, 8, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));		
		
		// Both combos are filled after the layout exists, and each attaches its own action
		// listener.
		initPagesPerSheetCombo();
		initOrientationCombo();
		
		// Add Unit Type change listener
		ActionListener unitChangeListener = new ActionListener() 
		{			
			// Order matters: the spinners convert their values first, then the sheet model, then
			// the preview is redrawn, and the custom size spinners are repainted to show the new
			// units.
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				convertSpinnerUnits(getUnits());
				sheetPreview.convertPreviewModel(getUnits());
				updatePreview();
				spnrCustomHeight.repaint();
				spnrCustomWidth.repaint();				
			}
		};
		
		rdbImperial.addActionListener(unitChangeListener);
		rdbMetric.addActionListener(unitChangeListener);
		
		return tabLayout;		
	}	
	
	/**
	 * Single mapping from the radio buttons to units, used by every conversion in this dialog.
	 */
	private Units getUnits()
	{
		return isMetric() ? Units.CM : Units.INCH;
	}
	
	/**
	 * Gives the label its hot key and target, fixes the spinner at width 100 and the shared
	 * height, and installs an OpposedSpinnerNumberModel that refers to the opposite spinner.
	 */
	private void layoutMarginSpinner(JSpinner spinner, JSpinner opposingSpinner, JLabel label, int height, String hotKey) 
	{
		LocaleBundle.setHotKeySafe(label, hotKey);
		label.setLabelFor(spinner);
		spinner.setPreferredSize(new Dimension(100, height));
		spinner.setModel(new OpposedSpinnerNumberModel(opposingSpinner));
	}
	
	/**
	 * Width sits on grid row 2 and height on grid row 3; a blank label on row 5 with both weights
	 * at 1.0 absorbs spare space, so the fields stay at the top left. Both spinners report edits
	 * to customSizeChanged.
	 */
	private JPanel getCustomSizePanel() 
	{
		JPanel p = new JPanel(new GridBagLayout());		
		
		ChangeListener spinnerListener = new ChangeListener() 
		{			
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				customSizeChanged();				
			}
		};
		
		int height = spnrTop.getPreferredSize().height;
		
		spnrCustomWidth.setPreferredSize(new Dimension(100, height));
		spnrCustomHeight.setPreferredSize(new Dimension(100, height));
		spnrCustomWidth.addChangeListener(spinnerListener);
		spnrCustomHeight.addChangeListener(spinnerListener);
		
		p.add(lblWidth, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		p.add(spnrCustomWidth, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		p.add(lblHeight, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		p.add(spnrCustomHeight, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));		
		p.add(new JLabel(" "), new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		return p;
	}
	
	/**
	 * Used to open the dialog
	 * @param book - Selnovik to work with
	 */
	public void setBook(Selnovik book) 
	{
		// Order matters: the pages combo is cleared, then init loads the book, then pack resizes
		// for any new content before centering. The custom spinners then get the book's units,
		// matching the radio button init chose, before the size, paper, preview and common margin
		// steps run.
		selnovik = book;
		initPPSOptions();
		init();
		pack();
		setLocationRelativeTo(editor);

		Units units = selnovik.getContent().isMetric() ? Units.CM : Units.INCH;
		
		spnrCustomWidth.setUnits(units);
		spnrCustomHeight.setUnits(units);
		
		customSizeChanged();
		changeSelectedPaper();
		updatePreview();
		setCommonMargins();
	}

	/**
	 * Every control is disabled when the book is restricted and enabled otherwise. The unit radio
	 * buttons additionally require custom paper size permission, so without it they stay disabled
	 * even for editable books.
	 */
	private void disableIfRestricted(boolean disable) 
	{
		btnOk.setEnabled(!disable);
		btnSetAsDefault.setEnabled(!disable);
		btnRestoreDefault.setEnabled(!disable);
		
		cbxPaperType.setEnabled(!disable);
		chbCommonMargin.setEnabled(!disable);
		
		lblBookSizeHeader.setEnabled(!disable);
		lblPps.setEnabled(!disable);
		lblBottom.setEnabled(!disable);
		lblOutside.setEnabled(!disable);
		lblMarginsHeader.setEnabled(!disable);
		lblOrientation.setEnabled(!disable);
		lblInside.setEnabled(!disable);
		lblPaperType.setEnabled(!disable);
		lblTop.setEnabled(!disable);
		
		spnrBottom.setEnabled(!disable);
		spnrOutside.setEnabled(!disable);
		spnrInside.setEnabled(!disable);
		spnrTop.setEnabled(!disable);		
				
		rdbImperial.setEnabled(!disable && Permissions.isCustomPaperSizeAllowed());
		rdbMetric.setEnabled(!disable && Permissions.isCustomPaperSizeAllowed());
		
		spnrCustomWidth.setEnabled(!disable);
		spnrCustomHeight.setEnabled(!disable);
		lblWidth.setEnabled(!disable);
		lblHeight.setEnabled(!disable);
	}
		
	/**
	 * Notification method that restores the default values from the active user's parameters.
	 */
	public void restoreDefault() 
	{
		if (selnovik == null)
		{
			return;
		}
		
		// User flags are compared exactly with "Y"; any other stored value selects imperial units
		// or separate margins.
		SelnovikUser user = UserManager.getActiveUser();		

		user.getLayout();
		
		boolean isMetric = user.getParameter("metric").equals("Y");		
				
		if(isMetric)
			rdbMetric.setSelected(true);
		else
			rdbImperial.setSelected(true);
		
		isBookSetupRestricted(selnovik);

		boolean isCommonMargins = user.getParameter("common_margin").equals("Y");

		// doClick is used rather than setSelected so the checkbox's action listener runs and locks
		// or unlocks the margin spinners and refreshes the preview.
		if (isCommonMargins != chbCommonMargin.isSelected()) 
		{
			chbCommonMargin.doClick();
		}		
		
		// Units are switched before the margin values are set, and the stored user margins, saved
		// in inches, are scaled into the newly selected units.
		convertSpinnerUnits(getUnits());
		
		// For example, with metric selected, a stored top margin of 0.5 becomes 1.27, since one
		// inch is 2.54 cm.
		try 
		{
			NumberFormat format = new DecimalFormat(Units.PATTERN);
			double multiplier = Units.INCH.toFactor(getUnits());
			spnrTop.setValue(getUserMarginValue(user, "top_margin", format) * multiplier);
			spnrBottom.setValue(getUserMarginValue(user, "bottom_margin", format) * multiplier);

			spnrInside.setValue(getUserMarginValue(user, "inside_margin", format) * multiplier);
			spnrOutside.setValue(getUserMarginValue(user, "outside_margin", format) * multiplier);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		sheetPreview.convertPreviewModel(getUnits());
		updatePreview();
	}

	/**
	 * Parses with the Units.PATTERN format, the same pattern setAsDefault writes with, so stored
	 * margins round-trip.
	 */
	private static double getUserMarginValue(SelnovikUser user, String key, NumberFormat format) throws ParseException 
	{
		return format.parse(user.getParameter(key)).doubleValue();
	}

	/**
	 * Maps a page count of 1, 2, 4 or 8 to combo index 0 to 3; any other count falls back to index
	 * 0, the same as 1.
	 */
	private static int getPpsIndex(int pps)
	{
		switch (pps) 
		{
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
	 * Writes the current setup to the active user inside one DAO transaction, with makePersistent
	 * before the parameter changes and commit after. Margins are stored in inches because the
	 * getters convert them; a metric top margin of 2.54 is saved as 1 formatted with
	 * Units.PATTERN.
	 */
	private void setAsDefault() 
	{
		SelnovikUser user = UserManager.getActiveUser();
		NumberFormat format = new DecimalFormat(Units.PATTERN);
		DaoManager.startTransaction();
		
		DaoManager.getUserDao().makePersistent(user);

		user.setLayout(getBookLayout());
		addParm(user, "metric", isMetric() ? "Y" : "N");
		addParm(user, "common_margin", chbCommonMargin.isSelected() ? "Y" : "N");
		addParm(user, "top_margin", format.format(getTopMargin()));
		addParm(user, "bottom_margin", format.format(getBottomMargin()));
		addParm(user, "inside_margin", format.format(getInsideMargin()));
		addParm(user, "outside_margin", format.format(getOutsideMargin()));
			
		DaoManager.commitTransaction();
	}
	
	/**
	 * Stores each setting as a string parameter on the user; the values are read back by
	 * restoreDefault.
	 */
	private static void addParm(SelnovikUser user, String name, String value) 
	{
		user.setParameter(name, value);
	}

	/**
	 * Acts only while the common margin box is selected.
	 */
	private void setCommonMargins() 
	{								
		if (chbCommonMargin.isSelected())
		{
			getBookLayout();
			Units.INCH.toFactor(getUnits());
		}		
	}
	
	private void updateMarginLimits() 
	{
		getBookLayout();
	}

	/**
	 * Validation of margins against paper sizes
	 *
	 * @param widthInInches paper width in inches
	 * @param heightInInches paper height in inches
	 * @param spinnerUnits units of the margin spinners
	 * @return true if the margins fit into the paper size, false otherwise
	 */
	public boolean validateMarginsAgainstPaperSize(double widthInInches, double heightInInches, Units spinnerUnits) 
	{
		// Paper sizes arrive in inches and are converted to the spinner units before comparing,
		// and a sum equal to the paper size still passes. For a paper of 8.5 by 11 inches in CM,
		// top 2 plus bottom 2 stays within 27.94, but outside 12 plus inside 10 exceeds 21.59, so
		// the result is false.
		final double topMar = spnrTop.getValueAsDouble();
		final double botMar = spnrBottom.getValueAsDouble();
		final double outsideMar = spnrOutside.getValueAsDouble();
		final double insideMar = spnrInside.getValueAsDouble();

		return (!((topMar + botMar) > Units.INCH.to(spinnerUnits, heightInInches))
				&& !((outsideMar + insideMar) > Units.INCH.to(spinnerUnits, widthInInches)));
	}
	
	/**
	 * All six unit-aware spinners are converted together, including the custom size spinners, so
	 * margins and paper size always share one unit.
	 */
	private void convertSpinnerUnits(Units units) 
	{
		spnrTop.convertTo(units);
		spnrOutside.convertTo(units);		
		spnrBottom.convertTo(units);		
		spnrInside.convertTo(units);
		
		spnrCustomHeight.convertTo(units);
		spnrCustomWidth.convertTo(units);
	}

	public Layout getBookLayout() 
	{		
		return null;
	}

	public boolean isMetric() 
	{
		return rdbMetric.isSelected();
	}
	
	/**
	 * Index 0 is portrait because initOrientationCombo builds the model as portrait, then
	 * landscape.
	 */
	public boolean isPortrait() 
	{
		return cbxOrientation.getSelectedIndex() == 0 ? true : false;
	}		
	
	public double getTopMargin() 
	{
		// Converts from display units to inches, so a CM spinner showing 2.54 yields 1.0.
		return getUnits().to(Units.INCH, spnrTop.getValueAsDouble());
	}

	public double getOutsideMargin() 
	{
		return getUnits().to(Units.INCH, spnrOutside.getValueAsDouble());
	}

	public double getBottomMargin() 
	{
		return getUnits().to(Units.INCH, spnrBottom.getValueAsDouble());
	}

	public double getInsideMargin() 
	{
		return getUnits().to(Units.INCH, spnrInside.getValueAsDouble());
	}

	public JSpinner getTopSpn() 
	{
		// The spinners are exposed so outside listeners can read or adjust individual margins.
		return spnrTop;
	}

	public JSpinner getBottomSpn() 
	{
		return spnrBottom;
	}

	public JSpinner getInsideSpn() 
	{
		return spnrInside;
	}

	public JSpinner getOutsideSpn()
	{
		return spnrOutside;
	}

	public boolean getCommonMarginFlag() 
	{
		return chbCommonMargin.isSelected();
	}			

	// preview panel
	private class MarginsPreview extends JPanel 
	{
		
		/**
		 * Margin layout preview: a sheet outline with size labels, blue fold lines, thicker red
		 * lines over selected folds, and dotted per-page margin boxes. The margins field is the
		 * pixel gap around the sheet, leaving space for its labels; pageMargins holds per-page
		 * margins in pixels and is rebuilt by checkPageMargins; rows and columns default to one
		 * page.
		 */
		private boolean isPortrait = true;

		private int paperWidthPixels, paperHeightPixels;
		private int rowCount = 1;
		private int colCount = 1;
		private String textPaperWidth = "";
		private String textPaperHeight = "";
		private Insets pageMargins = new Insets(5, 5, 5, 5);
		private Insets margins = new Insets(25, 10, 10, 10);

		@Override
		public void paintComponent(Graphics g) 
		{
			super.paintComponent(g);
			paintPreview(g);
		}

		// draw the layout
		private void paintPreview(Graphics g) 
		{

			// Sizes are recomputed on every paint, so the preview reflects the spinners as they
			// are at that moment.
			checkPaperSize();
			int x = margins.left;
			int y = margins.top;
			int sw = g.getFontMetrics().stringWidth(textPaperWidth);
			int sh = g.getFontMetrics().getHeight();
			// Centering subtracts the width label too; for a panel 200 wide, a paper 100 wide and
			// a label 30 wide, the shift is 35 and x becomes 45.
			int shift = (getWidth() - paperWidthPixels - sw) / 2; // to center the preview
			x += shift;
			shift = (getHeight() - paperHeightPixels - sh - margins.top - margins.bottom) / 2; // same for Y-axis
			y += shift;
			g.setColor(Color.white);
			g.fillRect(x, y, paperWidthPixels, paperHeightPixels);
			g.setColor(Color.black);
			g.drawRect(x, y, paperWidthPixels, paperHeightPixels);
			// A 3-pixel dark strip below and to the right of the sheet gives it a drop shadow.
			g.fillRect(x + 3, y + paperHeightPixels, paperWidthPixels, 3); // draw shadow
			g.fillRect(x + paperWidthPixels, y + 3, 3, paperHeightPixels);
			// The width label sits centered above the sheet, and the height label sits to its
			// right at mid-height.
			g.drawString(textPaperWidth, x + (paperWidthPixels - sw) / 2, y - 3);
			g.drawString(textPaperHeight, x + paperWidthPixels + 7, y - 3 + paperHeightPixels / 2);

			// draw folding lines
			g.setColor(Color.blue);
			// Row height uses integer division, so any remainder pixels fall in the last row.
			int shiftY = paperHeightPixels / rowCount;
			for (int i = 1; i < rowCount; i++) 
			{
				g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3, i * shiftY + y);
			}
			
			// A 3-pixel red stroke then redraws selected fold lines according to the page count,
			// rows times columns, and orientation.
			g.setColor(Color.red);
			Stroke oldStroke = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(3));
			int pps = rowCount * colCount;
			
			// In portrait with fewer than 8 pages and not 2, only one red line is drawn, at half
			// height, and only when there are at least 4 pages and the dialog's combo also says
			// portrait; a 2 by 2 grid gets that midline. With 2 pages or 8 or more, every row line
			// turns red.
			if (isPortrait) 
			{
				if (pps < 8 && pps != 2) 
				{
					if (pps >= 4 && BookSetupDialog.this.isPortrait()) 
					{
						g.drawLine(x + 3, paperHeightPixels / 2 + y, x + paperWidthPixels - 3, paperHeightPixels / 2 + y);
					}
				} 
				else 
				{
					for (int i = 1; i < rowCount; i++) 
					{
						g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3, i * shiftY + y);
					}
				}
			} 
			
			else 
			{
				// In landscape, every row fold line is drawn red.
				for (int i = 1; i < rowCount; i++) 
				{
					g.drawLine(x + 3, i * shiftY + y, x + paperWidthPixels - 3, i * shiftY + y);
				}
			}
			
			((Graphics2D) g).setStroke(oldStroke);

			// Column fold lines are drawn in blue; like rows, their width uses integer division.
			g.setColor(Color.blue);
			int shiftX = paperWidthPixels / colCount;
			for (int j = 1; j < colCount; j++) 
			{
				g.drawLine(x + j * shiftX, y + 3, x + j * shiftX, y + paperHeightPixels - 3);
			}
			
			g.setColor(Color.red);
			((Graphics2D) g).setStroke(new BasicStroke(3));
			// In landscape with 8 or more pages, a red vertical line is also drawn at the sheet's
			// center.
			if (!isPortrait) 
			{
				if (pps >= 8) 
				{
					g.drawLine(x + paperWidthPixels / 2, y + 3, x + paperWidthPixels / 2, y + paperHeightPixels - 3);
				}
			}
			((Graphics2D) g).setStroke(oldStroke);			

			// draw margins /////////////////////////////////////////////
			// draw with dotted line //////////////////////
			g.setColor(Color.gray);
			// Dashed 2 on, 2 off. Odd columns offset their box by the right (inside) margin
			// instead of the left (outside) one, so facing pages mirror their inside and outside
			// margins.
			Stroke old = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 2, 2 }, 0));
			for (int i = 0; i < rowCount; i++) 
			{
				for (int j = 0; j < colCount; j++) 
				{
					if (j % 2 == 1) 
					{
						g.drawRect(x + shiftX * j + pageMargins.right, y + shiftY * i + pageMargins.top,
								shiftX - pageMargins.left - pageMargins.right,
								shiftY - pageMargins.top - pageMargins.bottom);
					} 
					else 
					{
						g.drawRect(x + shiftX * j + pageMargins.left, y + shiftY * i + pageMargins.top,
								shiftX - pageMargins.left - pageMargins.right,
								shiftY - pageMargins.top - pageMargins.bottom);
					}
				}
			}
			((Graphics2D) g).setStroke(old);
		}

		// calculate paper size based on user's settings
		protected void checkPaperSize() 
		{			
			// Page margins are refreshed first; width and height are then swapped whenever the
			// preview is not in portrait.
			checkPageMargins();
			double zoom = 0.1;			
			
			if (!isPortrait) 
			{
				int temp = paperWidthPixels;
				paperWidthPixels = paperHeightPixels;
				paperHeightPixels = temp;
			}
			
			Units units = getUnits();
			DecimalFormat format = new DecimalFormat(units.getFormatPattern()); 
		}

		protected void checkPageMargins() 
		{			
			// Pixels per spinner unit equal 0.1 zoom × the unit's factor to inches ×
			// Editor.PIXELS_PER_INCH, and the cast truncates. A 0.5 inch top margin thus becomes
			// (int)(0.05 × PIXELS_PER_INCH). The outside margin maps to the left inset, and the
			// inside margin to the right.
			double toInchFactor = getUnits().toFactor(Units.INCH);
			double zoom = 0.1;
			double factor = zoom * toInchFactor * Editor.PIXELS_PER_INCH;			
			
			int top = (int) (spnrTop.getValueAsDouble() * factor);
			int bottom = (int) (spnrBottom.getValueAsDouble() * factor);
			int left = (int) (spnrOutside.getValueAsDouble() * factor);
			int right = (int) (spnrInside.getValueAsDouble() * factor);
			pageMargins = new Insets(top, left, bottom, right);
		}

		/**
		 * Zeroes both paper sizes, so the next minimum size covers only the surrounding margins.
		 */
		protected void resetPaperSize() 
		{
			paperWidthPixels = paperHeightPixels = 0;
		}

		@Override
		public Dimension getMinimumSize() 
		{
			// Paper size plus surrounding margins and 10 spare pixels; with zero paper size this
			// is 30 by 45.
			return new Dimension(paperWidthPixels + margins.left + margins.right + 10,
					paperHeightPixels + margins.top + margins.bottom + 10);
		}

		@Override
		public Dimension getPreferredSize() 
		{
			// Prefers an explicitly set preferred size, 200 by 200 from createLayoutPanel, and
			// falls back to the minimum only when none is available.
			Dimension dim = super.getPreferredSize();
			return dim == null ? getMinimumSize() : dim;
		}
	}
	
	private void initMarginSpinners() 
	{		
	}
	
	private void initMarginSpinner(UnitNumberSpinner spinner, double value, double max) 
	{		
		// The value and the maximum are given in inches and both scaled by the same
		// inch-to-current-units factor; a 5-inch maximum becomes 12.7 in CM. The spinner's units
		// are set before its value.
		double multiplier = Units.INCH.toFactor(getUnits());
		SpinnerNumberModel numberModel = (SpinnerNumberModel)spinner.getModel();
		numberModel.setMaximum(max * multiplier);		
		spinner.setUnits(getUnits());	
				
		spinner.setValue(value * multiplier);		
	}	

	protected void initPagesPerSheetCombo() 
	{
		// The listener acts only on user changes, so clearing the combo in initPPSOptions does not
		// refresh the preview.
		initPPSOptions();
		cbxPps.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (isUserAction) 
				{
					updatePreview();
					setCommonMargins();
				}
			}
		});
	}
	
	private void initPPSOptions() 
	{
		// The flag is lowered only around removeAllItems and is left true afterwards, whatever it
		// was on entry.
		isUserAction = false;
		cbxPps.removeAllItems();
		isUserAction = true;
	}
	
	protected void initOrientationCombo() 
	{		
		String portrait = LocaleBundle.loadText("rdb.BookSetupDlg.Portrait");
		String landscape = LocaleBundle.loadText("rdb.BookSetupDlg.Landscape");
		
		DefaultComboBoxModel model = new DefaultComboBoxModel(new String[] {portrait, landscape});
		
		cbxOrientation.setModel(model);		
		// Unlike the paper and pages listeners, this one is not gated by isUserAction, so
		// programmatic orientation changes also refresh.
		cbxOrientation.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				updatePreview();
				setCommonMargins();
			}
		});
		
	}

	public double getPaperWidth() 
	{
		// Returned in the current spinner units, unlike the margin getters, which convert to
		// inches.
		return spnrCustomWidth.getValueAsDouble();
	}

	public double getPaperHeight() 
	{
		return spnrCustomHeight.getValueAsDouble();
	}

	public Integer getPagePerSheet() 
	{
		return 1;
	}
	
	/**
	 * Called whenever a setting in the dialog changes.
	 */
	public void updatePreview() 
	{
	}	

	/**
	 * Refreshes the preview after another paper size has been selected.
	 */
	private void changeSelectedPaper()
	{
		// Runs only while isUserAction is true and lowers it during the refresh, so a nested call
		// does nothing and gated combo listeners skip their work.
		if (isUserAction) 
		{
			isUserAction = false;
			updatePreview();
			isUserAction = true;
		}
	}
	
	private void customSizeChanged() 
	{		
	}

	public boolean isUserAction() 
	{
		return isUserAction;
	}

	protected void checkChanges() 
	{
		// Enables Restore Default when the dialog differs from the bound book's stored setup:
		// restricted books always disable it, a unit mismatch enables it, and otherwise any
		// differing margin enables it.
		if (selnovik == null)
		{
			return;
		}
		
		SelnovikUser user = UserManager.getActiveUser();		
		if (isBookSetupRestricted(selnovik)) 
		{
			btnRestoreDefault.setEnabled(false);
			return;
		}
		
		user.getLayout();
			
		// Compares the radio button choice with the book's unit flag; a mismatch alone is enough
		// to enable Restore Default.
		if (isMetric() != selnovik.getContent().isMetric())
		{
			btnRestoreDefault.setEnabled(true);
			return;
		}
		
		// With common margins on, the individual margins are not compared. Otherwise each is
		// compared in inches with Double.compare, so even a tiny rounding difference from unit
		// conversion counts as a change.
		if (!chbCommonMargin.isSelected()) {
			if (Double.compare(getTopMargin(), selnovik.getContent().getTopMargin()) != 0) {
				btnRestoreDefault.setEnabled(true);
				return;
			} 


			else if (Double.compare(getBottomMargin(), selnovik.getContent().getBottomMargin()) != 0) 
			{
				btnRestoreDefault.setEnabled(true);
				return;
			} 
			else if (Double.compare(getInsideMargin(), selnovik.getContent().getInsideMargin()) != 0) {
				btnRestoreDefault.setEnabled(true);
				return;
			} 
			else if (Double.compare(getOutsideMargin(), selnovik.getContent().getOutsideMargin()) != 0)
			{
				btnRestoreDefault.setEnabled(true);
				return;
			}
		}
		btnRestoreDefault.setEnabled(false);
	}
	
	/**
	 * This method is used by BookSetupDialog on book opening to determine if any restriction are set.	 
	 * @param selnovik - Selnovik in use
	 * @return true if some setup restrictions were set, false otherwise.
	 */
	public boolean isBookSetupRestricted(Selnovik selnovik) 
	{
		// A null book is treated as unrestricted. A published book, or a user without
		// book-creation permission, is always restricted. Prime versions need
		// DrmManager.isEditable, and derivative versions also need the restrict-setup flag to be
		// clear. Any other book is unrestricted.
		if (selnovik == null)
		{
			return false;
		}		
		
		if (selnovik.isPublished() || !Permissions.isBookCreationAllowed())
		{
			return true;
		}
		
		boolean ownerRights = DrmManager.isEditable(selnovik);
		
		if (selnovik.isPrimeVersion())
		{
			if (!ownerRights)
				return true;
		}
		if (selnovik.isDerivativeVersion()) 
		{
			if (!ownerRights || selnovik.isRestrictSetup()) // user can't alter content so he definitely can't change setup
				return true;
		}
		return false;
	}
}
