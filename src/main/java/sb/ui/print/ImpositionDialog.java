/*
 * Shows a modal dialog where the user chooses how a book is imposed for printing: binding, what to
 * print, cover handling, bleed, and a grid of up to 4 by 4 page cells per sheet. The caller hands
 * in the book with setSelnovik, which fills the trim size, media box and page count labels and
 * resets the binding and print choices. Every change to the combos, the rotate box or the spinners
 * pushes the current settings into the ImpositionPreview through updatePreview. Generate and
 * Cancel record closeOption and hide the dialog, after which the caller reads the result through
 * getCloseOption and the getters.
 */
package sb.ui.print;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sb.model.Binding;
import sb.model.Selnovik;
import sb.model.Units;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class ImpositionDialog extends SDialog {

	private Editor editor;

	JPanel pnlBook;
	JPanel pnlSelection;
	JPanel pnlImposition;
	JPanel pnlMediaLayout;

	/**
	 * Labels built with a key get their text from WidgetManager; the three value labels built
	 * without a key stay empty until setSelnovik fills them.
	 */
	JLabel lblTrimSize = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblTrimSize");
	JLabel lblBinding = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblBinding");
	JLabel lblPDFMediaBox = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblPDFMediaBox");
	JLabel lblPages = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblPages");
	JLabel lblTrimSizeValue = WidgetManager.getTextLabel();
	JLabel lblPDFMediaBoxValue = WidgetManager.getTextLabel();
	JLabel lblPagesValue = WidgetManager.getTextLabel();
	/**
	 * Holds Binding objects rather than strings, so getBinding can cast the selected item back;
	 * ImpositionBindingRenderer supplies the visible text.
	 */
	JComboBox cbxBinding = new JComboBox();
	JLabel lblWhat = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblWhat");
	/**
	 * Holds localized strings, so isBook and isSG have to compare against the same LocaleBundle
	 * texts that initPrintWhat loaded.
	 */
	JComboBox cbxWhat = new JComboBox();
	JRadioButton rdbSelfCover = WidgetManager.getRadioButton("sb.ui.print.ImpositionDialog.rdbSelfCover");
	JRadioButton rdbCoverFile = WidgetManager.getRadioButton("sb.ui.print.ImpositionDialog.rdbCoverFile");
	JCheckBox cbxIncludeInsideCover = WidgetManager.getCheckBox("sb.ui.print.ImpositionDialog.cbxIncludeInsideCover");
	JCheckBox cbxDontIncludeBleed = WidgetManager.getCheckBox("sb.ui.print.ImpositionDialog.cbxDontIncludeBleed");
	JLabel lblRows = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblRows");
	JLabel lblColumns = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblColumns");
	/**
	 * Both spinners start at 1 and allow 1 to 4 in steps of 1, so the grid on one sheet ranges
	 * from 1 by 1 to 4 by 4 cells.
	 */
	JSpinner spnrRows = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1));
	JSpinner spnrColumns = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1));
	JCheckBox cbxRotate = WidgetManager.getCheckBox("sb.ui.print.ImpositionDialog.cbxRotate");
	JLabel lblMediaLayout = WidgetManager.getTextLabel("sb.ui.print.ImpositionDialog.lblMediaLayout");
	ImpositionPreview impositionPreview = new ImpositionPreview();
	JButton btnCancel = WidgetManager.getCancelButton();
	JButton btnGenerate = WidgetManager.getButton("sb.ui.print.ImpositionDialog.btnGenerate");
	private Selnovik selnovik;
	/**
	 * Starts as CANCEL_OPTION, so if the dialog is hidden without a button press, the caller sees
	 * a cancel.
	 */
	int closeOption = JOptionPane.CANCEL_OPTION;

	public ImpositionDialog(Editor editor) {
		super(editor, "sb.ui.print.ImpositionDialog.title", true);
		this.editor = editor;
		// Panels and combo items must exist before initListeners attaches to them. Because
		// listeners are added afterwards, filling the combos in init fires no updatePreview, which
		// would fail while selnovik is still null.
		init();
		initListeners();
		this.setModal(true);
		// pack sizes the dialog to its panels' preferred sizes, and setLocationRelativeTo(null)
		// centers it on the screen.
		this.pack();
		this.setLocationRelativeTo(null);
	}

	protected void init() {

		// Row 0 holds the book panel and row 1 the selection panel, each spanning both columns.
		// Row 2 holds the imposition and media layout panels side by side, and row 4 holds the
		// buttons. Only row 2 has a vertical weight, so it takes any extra height.
		getContentPane().setLayout(new GridBagLayout());
		pnlBook = createBookPanel();
		pnlSelection = createSelectionPanel();
		pnlImposition = createImpositionPanel();
		pnlMediaLayout = createMediaLayoutPanel();

		getContentPane().add(pnlBook, new GridBagConstraints(0, 0, 2, 1, 1, 0,
		                                                     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                     new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(pnlSelection, new GridBagConstraints(0, 1, 2, 1, 1, 0,
		                                                          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                          new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(pnlImposition, new GridBagConstraints(0, 2, 1, 1, 1, 1,
		                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                                           new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(pnlMediaLayout, new GridBagConstraints(1, 2, 1, 1, 1, 1,
		                                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                                            new Insets(0, 0, 0, 0), 0, 0));
		final JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pButtons.add(btnGenerate);
		pButtons.add(btnCancel);
		getContentPane().add(pButtons, new GridBagConstraints(0, 4, 2, 1, 1, 0,
		                                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                       new Insets(0, 0, 0, 0), 0, 0));


		// SADDLE is added first, so it is the selection until setSelnovik selects the book's own
		// binding.
		cbxBinding.addItem(Binding.SADDLE);
		cbxBinding.addItem(Binding.PERFECT);
		cbxBinding.setRenderer(new ImpositionBindingRenderer());

		// Runs before any book is set, so getSelnovik() is null here and all three print choices
		// are offered until setSelnovik rebuilds the list.
		initPrintWhat();
	}

	protected void initListeners() {
		btnGenerate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The modal setVisible(true) made by the caller returns once the dialog is hidden,
				// so closeOption must be set before hiding.
				closeOption = JOptionPane.OK_OPTION;
				setVisible(false);
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeOption = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});

		// The inside-cover option is enabled only while the separate cover file is chosen; this
		// matches the disabled state set in createSelectionPanel.
		ActionListener lst = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cbxIncludeInsideCover.setEnabled(!rdbSelfCover.isSelected());
			}
		};
		rdbSelfCover.addActionListener(lst);
		rdbCoverFile.addActionListener(lst);

		lst = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each of these triggers repaints the preview from the current selnovik. Before
				// setSelnovik has run, updatePreview would throw.
				updatePreview();
			}
		};

		cbxWhat.addActionListener(lst);
		cbxBinding.addActionListener(lst);
		cbxRotate.addActionListener(lst);
		// Spinners report changes through ChangeListener instead of ActionListener, so they need
		// their own listeners to reach updatePreview.
		spnrRows.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});
		spnrColumns.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});
	}

	/**
	 * Row 0 pairs the trim size with the binding combo, row 1 gives the bleed checkbox all four
	 * columns, and rows 2 and 3 hold the media box and the page count.
	 */
	protected JPanel createBookPanel() {
		JPanel result = new JPanel();
		result.setBorder(getTitledBorder("sb.ui.print.ImpositionDialog.titleBook"));
		result.setLayout(new GridBagLayout());
		result.add(lblTrimSize, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		                                               GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                               new Insets(5, 5, 0, 5), 0, 0));
		result.add(lblTrimSizeValue, new GridBagConstraints(1, 0, 1, 1, 1, 0,
		                                                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                    new Insets(5, 5, 0, 5), 0, 0));
		result.add(lblBinding, new GridBagConstraints(2, 0, 1, 1, 0, 0,
		                                              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                              new Insets(5, 5, 0, 5), 0, 0));
		result.add(cbxBinding, new GridBagConstraints(3, 0, 1, 1, 1, 0,
		                                              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                              new Insets(5, 5, 0, 5), 0, 0));
		result.add(cbxDontIncludeBleed, new GridBagConstraints(0, 1, 4, 1, 0, 0,
		                                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                       new Insets(5, 5, 0, 5), 0, 0));

		result.add(lblPDFMediaBox, new GridBagConstraints(0, 2, 1, 1, 0, 0,
		                                                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                  new Insets(5, 5, 0, 5), 0, 0));
		result.add(lblPDFMediaBoxValue, new GridBagConstraints(1, 2, 1, 1, 0, 0,
		                                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                       new Insets(5, 5, 0, 5), 0, 0));

		result.add(lblPages, new GridBagConstraints(0, 3, 1, 1, 0, 0,
		                                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                            new Insets(5, 5, 0, 5), 0, 0));
		result.add(lblPagesValue, new GridBagConstraints(1, 3, 1, 1, 0, 0,
		                                                 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                 new Insets(5, 5, 0, 5), 0, 0));
		return result;
	}

	protected JPanel createSelectionPanel() {
		JPanel result = new JPanel();
		result.setBorder(getTitledBorder("sb.ui.print.ImpositionDialog.titleSelection"));
		result.setLayout(new GridBagLayout());
		result.add(lblWhat, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                           new Insets(5, 5, 0, 5), 0, 0));
		result.add(cbxWhat, new GridBagConstraints(1, 0, 1, 1, 1, 0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                           new Insets(5, 5, 0, 5), 0, 0));
		// The left insets of 25 and 45 indent the cover radios under the print choice and the
		// inside-cover checkbox under the cover-file radio.
		result.add(rdbSelfCover, new GridBagConstraints(0, 1, 1, 1, 0, 0,
		                                                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                new Insets(5, 25, 0, 5), 0, 0));
		result.add(rdbCoverFile, new GridBagConstraints(0, 2, 1, 1, 0, 0,
		                                                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                new Insets(5, 25, 0, 5), 0, 0));
		result.add(cbxIncludeInsideCover, new GridBagConstraints(0, 3, 1, 1, 0, 0,
		                                                         GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                         new Insets(5, 45, 0, 5), 0, 0));

		// The ButtonGroup makes the two cover radios exclusive. The initial state is set by hand
		// here because the enabling listener is only attached later in initListeners.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(rdbSelfCover);
		bg.add(rdbCoverFile);
		rdbSelfCover.setSelected(true);
		cbxIncludeInsideCover.setEnabled(false);

		return result;
	}

	protected JPanel createImpositionPanel() {
		JPanel result = new JPanel();
		result.setBorder(getTitledBorder("sb.ui.print.ImpositionDialog.titleImposition"));
		result.setLayout(new GridBagLayout());
		result.add(lblRows, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                           new Insets(5, 5, 0, 5), 0, 0));
		result.add(spnrRows, new GridBagConstraints(1, 0, 1, 1, 1, 0,
		                                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                            new Insets(5, 5, 0, 5), 0, 0));
		result.add(lblColumns, new GridBagConstraints(0, 1, 1, 1, 0, 0,
		                                              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                              new Insets(5, 5, 0, 5), 0, 0));
		result.add(spnrColumns, new GridBagConstraints(1, 1, 1, 1, 1, 0,
		                                               GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                               new Insets(5, 5, 0, 5), 0, 0));
		result.add(cbxRotate, new GridBagConstraints(0, 2, 2, 1, 1, 0,
		                                             GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                             new Insets(5, 45, 0, 5), 0, 0));
		return result;
	}


	protected JPanel createMediaLayoutPanel() {
		JPanel result = new JPanel();
		result.setBorder(getTitledBorder("sb.ui.print.ImpositionDialog.titleMediaLayout"));
		result.setLayout(new GridBagLayout());
		result.add(lblMediaLayout, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		                                                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		                                                  new Insets(5, 5, 0, 5), 0, 0));
		// Fill NONE keeps the preview at its fixed preferred size instead of stretching it with
		// the panel.
		result.add(impositionPreview, new GridBagConstraints(0, 1, 1, 1, 0, 0,
		                                                     GridBagConstraints.CENTER, GridBagConstraints.NONE,
		                                                     new Insets(5, 5, 0, 5), 0, 0));

		return result;

	}


	/**
	 * Swaps the default toString text for the localized binding name. Values that are not a
	 * Binding keep the default rendering.
	 */
	class ImpositionBindingRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		                                              boolean cellHasFocus) {
			Component res = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof Binding) {
				setText(ImpositionDialog.getBindingName((Binding) value));
			}
			return res;
		}
	}

	/**
	 * Returns null for any binding other than SADDLE or PERFECT, including null.
	 */
	public static String getBindingName(Binding binding) {
		if (Binding.SADDLE.equals(binding)) {
			return LocaleBundle.getText("sb.ui.print.ImpositionDialog.biningSaddle");
		}
			else
		if (Binding.PERFECT.equals(binding)) {
			return LocaleBundle.getText("sb.ui.print.ImpositionDialog.biningPerfect");
		}
		return null;
	}

	private void initPrintWhat () {
		// Once listeners are attached, clearing and refilling the combo fires action events and so
		// calls updatePreview. setSelnovik therefore assigns selnovik before it calls this.
		cbxWhat.removeAllItems();
		// All three choices are offered when there is no book yet or the book has a study guide;
		// otherwise only the book itself can be printed.
		if (getSelnovik() == null || getSelnovik().getStudyGuide() != null) {
			String[] strPrintChoice = {
					LocaleBundle.loadText("lbl.PrintDialog.BookOnly"),
					LocaleBundle.loadText("lbl.PrintDialog.BookAndStudyGuide"),
					LocaleBundle.loadText("lbl.PrintDialog.StudyGuideOnly")};
			for (String choice : strPrintChoice) {
				cbxWhat.addItem(choice);
			}
		}
		else {
			String[] strPrintChoice = {LocaleBundle.loadText("lbl.PrintDialog.BookOnly")};
			for (String choice : strPrintChoice) {
				cbxWhat.addItem(choice);
			}
		}
	}

	public Selnovik getSelnovik() {
		return selnovik;
	}

	/**
	 * selnovik must be non-null. The trim size and page labels are refreshed on every call.
	 * Binding and print choices are reset only when a different book object is passed in, so user
	 * choices survive a repeated call with the same book.
	 */
	public void setSelnovik(Selnovik selnovik) {
		// This is a reference comparison, so a different object with equal content still counts as
		// a new book and resets the choices.
		final boolean isSameBook = this.selnovik == selnovik;
		// Assigned before setSelectedItem and initPrintWhat below, because both fire listeners
		// that reach updatePreview, which reads this field.
		this.selnovik = selnovik;
		final double w = selnovik.getBookMetadata().getLayout().getWidth();
		final double h = selnovik.getBookMetadata().getLayout().getHeight();
		// Both dimensions are formatted with the inch unit's pattern, so the labels follow that
		// pattern whatever unit the layout was edited in.
		final NumberFormat format = new DecimalFormat(Units.INCH.getFormatPattern());
		lblTrimSizeValue.setText(format.format(w) + " x " + format.format(h) + "");
		// The media box is the trim size tiled by the grid, e.g. 6 x 9 with 2 columns and 3 rows
		// gives 12 x 27. This label is computed only here, so spinner changes do not refresh it
		// until setSelnovik runs again.
		lblPDFMediaBoxValue.setText(format.format(w * getColCount()) + " x " + format.format(h * getRowCount()) + "");
		// The pages label counts only the content-type pages, the same count updatePreview gives
		// to the preview.
		lblPagesValue.setText(selnovik.getContent().getContentTypePages().size() + "");
		if (!isSameBook) {
			cbxBinding.setSelectedItem(selnovik.getBookMetadata().getLayout().getBinding());
			initPrintWhat();
		}
	}

	public int getCloseOption() {
		return closeOption;
	}

	/**
	 * True for "book only" and for "book and study guide". The selected item is never null once
	 * init has run, because initPrintWhat always adds at least one item and the first item added
	 * becomes the selection.
	 */
	public boolean isBook () {
		return cbxWhat.getSelectedItem().equals(LocaleBundle.loadText("lbl.PrintDialog.BookOnly"))  ? true : false
				|| cbxWhat.getSelectedItem().equals(LocaleBundle.loadText("lbl.PrintDialog.BookAndStudyGuide")) ? true : false ;

	}

	/**
	 * True for "study guide only" and for "book and study guide", so both isBook and isSG hold for
	 * the combined choice.
	 */
	public boolean isSG () {
		return cbxWhat.getSelectedItem().equals(LocaleBundle.loadText("lbl.PrintDialog.StudyGuideOnly")) ? true : false
				|| cbxWhat.getSelectedItem().equals(LocaleBundle.loadText("lbl.PrintDialog.BookAndStudyGuide")) ? true : false;

	}

	public boolean isIncludeInsideCover() {
		return cbxIncludeInsideCover.isSelected();
	}

	public int getRowCount() {
		// The spinner model is numeric, so its value is cast to Number; its range keeps the result
		// between 1 and 4.
		return ((Number) spnrRows.getValue()).intValue();
	}
	public int getColCount() {
		return ((Number) spnrColumns.getValue()).intValue();
	}
	public boolean isRotate() {
		return cbxRotate.isSelected();
	}
	public boolean isHideBleed() {
		return cbxDontIncludeBleed.isSelected();
	}
	public boolean isGenerateCover() {
		// True when the separate cover file is chosen; the self-cover radio is its exclusive
		// alternative.
		return rdbCoverFile.isSelected();
	}

	public Binding getBinding() {
		return (Binding) cbxBinding.getSelectedItem();
	}

	/**
	 * Copies the current grid, rotation and binding into the preview, then asks Swing to repaint
	 * it. Unlike the media box label, the preview follows every control change at once.
	 */
	public void updatePreview() {
		impositionPreview.setRows(((Number) spnrRows.getValue()).intValue());
		impositionPreview.setCols(((Number) spnrColumns.getValue()).intValue());
		impositionPreview.setRotate(isRotate());
		impositionPreview.setBinding(getBinding());

		impositionPreview.setPageCount(selnovik.getContent().getContentTypePages().size());
		impositionPreview.repaint();
	}
}
