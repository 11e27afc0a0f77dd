/*
 * Builds a modeless paragraph-format dialog that loads a paragraph's alignment, indents, spacing,
 * line spacing, tab stops and default tab interval into widgets, then rebuilds an attribute set
 * from those widgets. setParagraphAttributes fills the widgets through showAttributes, and each
 * widget change calls changePreview, which uses fillAttributes to restyle a sample paragraph. OK
 * and Cancel only record closeOption and hide the dialog; the caller then reads getCloseOption and
 * getParagraphAttributes. Apply writes the attributes straight into every paragraph touched by the
 * selection of the pane given through setPane, recording before and after snapshots of the
 * document for undo. Lengths are kept in points in the attribute set and shown in inches or
 * centimetres in the spinners.
 */
package sb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import org.apache.log4j.Logger;

import sb.model.Units;
import sb.ui.editor.Editor;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.ParagraphAttributesEdit;
import sb.util.ExceptionHandler;
import sb.util.Platform;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.UnitNumberSpinner;
import sb.widget.WidgetManager;

public class ParagraphDialog extends SDialog {

	private final Editor editor;
	/**
	 * Points per inch; StyleConstants lengths are in points, so attribute values are divided by
	 * this to get inches and spinner values are multiplied by it to get points.
	 */
	protected static final int INCH = 72;
	/**
	 * Cleared while showAttributes loads widgets, because every setValue or setSelectedIndex there
	 * fires the preview listeners, and changePreview would call fillAttributes and replace
	 * paragraphAttributes with a partly loaded set.
	 */
	protected boolean isUserAction = true;
	/**
	 * Starts as CANCEL_OPTION and changes only through the OK and Cancel buttons or
	 * setCloseOption; nothing here resets it between showings.
	 */
	protected int closeOption = JOptionPane.CANCEL_OPTION;
	/**
	 * Holds the set given to setParagraphAttributes until fillAttributes replaces it with a new
	 * set built from the widgets, which happens on every preview refresh and every
	 * getParagraphAttributes call.
	 */
	protected AttributeSet paragraphAttributes;

	protected JTabbedPane tabPane = WidgetManager.getTabbedPane();
	protected JPanel panelIdents = WidgetManager.getPanel();
	protected JPanel panelTabs = WidgetManager.getPanel();

	protected JLabel labelAlign = WidgetManager.getTextLabel("lbl.ParagraphDlg.Alignment");
	protected JLabel labelIndentation = WidgetManager.getTextLabel("lbl.ParagraphDlg.Indentation");
	protected JLabel labelIndentLeft = WidgetManager.getTextLabel("lbl.ParagraphDlg.IndentLeft");
	protected JLabel labelIndentRight = WidgetManager.getTextLabel("lbl.ParagraphDlg.IndentRight");
	protected JRadioButton rbIndentNone = WidgetManager.getRadioButton("btn.ParagraphDlg.IdentNone");
	protected JRadioButton rbIndentFirstLine = WidgetManager.getRadioButton("btn.ParagraphDlg.IndentFirstLine");
	protected JRadioButton rbIndentHanging = WidgetManager.getRadioButton("btn.ParagraphDlg.IndentHanging");
	protected JLabel labelFirstLineIndent = WidgetManager.getTextLabel("lbl.ParagraphDlg.FirstLineIndent");
	protected UnitNumberSpinner firstLineIndentSpinner = WidgetManager.getUnitNumberSpinner();
	protected JLabel labelSpacing = WidgetManager.getTextLabel("lbl.ParagraphDlg.Spacing");
	protected JLabel labelLeftSpacing = WidgetManager.getTextLabel("lbl.ParagraphDlg.LeftSpacing");
	protected JLabel labelRightSpacing = WidgetManager.getTextLabel("lbl.ParagraphDlg.RightSpacing");
	protected JLabel labelLineSpacing = WidgetManager.getTextLabel("lbl.ParagraphDlg.LineSpacing");
	protected JLabel labelPreview = WidgetManager.getTextLabel("lbl.ParagraphDlg.Preview");

	protected JTextPane textPreview = WidgetManager.getTextPane("textpane.ParagraphDlg.Preview");

	protected UnitNumberSpinner leftIndentSpinner =  WidgetManager.getUnitNumberSpinner();
	protected UnitNumberSpinner rightIndentSpinner =  WidgetManager.getUnitNumberSpinner();
	protected JLabel labelSpecialLineIndent = WidgetManager.getTextLabel("lbl.ParagraphDlg.SpecialIndent");
	protected JComboBox firstLineIndentCombo = WidgetManager.getComboBox();
	protected UnitNumberSpinner spaceBeforeSpinner =  WidgetManager.getUnitNumberSpinner();
	protected UnitNumberSpinner spaceAfterSpinner =  WidgetManager.getUnitNumberSpinner();
	protected JComboBox alignmentCombo = WidgetManager.getComboBox();
	protected JSpinner lineSpacingSpinner = WidgetManager.getSpinner();

	protected JLabel labelTabStopInterval = WidgetManager.getTextLabel("lbl.ParagraphDlg.TabStopInterval");
	protected JLabel labelCustomTabs = WidgetManager.getTextLabel("lbl.ParagraphDlg.CustomTabs");
	protected JLabel labelTSPos = WidgetManager.getTextLabel("lbl.ParagraphDlg.TSPos");
	protected JLabel labelTSAlign = WidgetManager.getTextLabel("lbl.ParagraphDlg.TSAlignment");

	protected JRadioButton rbTSAlignLeft = WidgetManager.getRadioButton("btn.ParagraphDlg.TSAlignLeft");
	protected JRadioButton rbTSAlignRight = WidgetManager.getRadioButton("btn.ParagraphDlg.TSAlignRight");
	protected JRadioButton rbTSAlignCenter = WidgetManager.getRadioButton("btn.ParagraphDlg.TSAlignCenter");
	protected JRadioButton rbTSAlignDec = WidgetManager.getRadioButton("btn.ParagraphDlg.TSAlignDec");
	protected JRadioButton rbTSAlignbar = WidgetManager.getRadioButton("btn.ParagraphDlg.TSAlignbar");
	protected JLabel labelTSLeader = WidgetManager.getTextLabel("lbl.ParagraphDlg.TSLeader");
	protected JRadioButton rbLeader1 = WidgetManager.getRadioButton("btn.ParagraphDlg.rbLeader1");
	protected JRadioButton rbLeader2 = WidgetManager.getRadioButton("btn.ParagraphDlg.rbLeader2");
	protected JRadioButton rbLeader3 = WidgetManager.getRadioButton("btn.ParagraphDlg.rbLeader3");
	protected JRadioButton rbLeader4 = WidgetManager.getRadioButton("btn.ParagraphDlg.rbLeader4");

	protected JButton btnSet = WidgetManager.getTextButton("btn.ParagraphDlg.Set");
	protected JButton btnClear  = WidgetManager.getTextButton("btn.ParagraphDlg.Clear");
	protected JButton btnClearAll=  WidgetManager.getTextButton("btn.ParagraphDlg.ClearAll");
	protected UnitNumberSpinner tsIntervalSpinner = WidgetManager.getUnitNumberSpinner();
	protected JList tsList = WidgetManager.getList("list.TabStops");
	protected UnitNumberSpinner tsSpinner =  WidgetManager.getUnitNumberSpinner();

	protected JButton btnOk = WidgetManager.getOkButton();
	protected JButton btnCancel = WidgetManager.getCancelButton();
	protected JButton btnApply = WidgetManager.getTextButton("btn.Default.Apply");



	/**
	 * The superclass receives the title key and false; the dialog is then laid out once and cannot
	 * be resized.
	 */
	public ParagraphDialog(Editor editor) {
		super(editor, "dlg.Paragraph.Title", false);
		this.editor = editor;
		init();
		setResizable(false);
	}


	protected void init() {
		Container content = getContentPane();
		content.setLayout(new GridBagLayout());

		// The tab pane spans all four columns of row 0 and takes all extra space; row 1 holds the
		// buttons.
		content.add(tabPane, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 0, 5), 0, 0));

		// This blank label has the only horizontal weight in row 1, so it takes the spare width
		// and pushes the buttons to the right edge.
		content.add(new JLabel(" "), new GridBagConstraints(0, 1, 1, 1, 1.0, 0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));

		content.add(btnApply, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		// On macOS Cancel comes before OK; on other platforms OK comes first, and Apply stays
		// leftmost in both orders.
		if (Platform.isMac()) {
			content.add(btnCancel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5), 0, 0));
			content.add(btnOk, new GridBagConstraints(3, 1, 1, 1, 0, 0,
					GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5), 0, 0));
		} else {
			content.add(btnOk, new GridBagConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5), 0, 0));
			content.add(btnCancel, new GridBagConstraints(3, 1, 1, 1, 0, 0,
					GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5), 0, 0));
		}
		SDialog.alignSizes(new JComponent[]{btnOk, btnCancel, btnApply});

		// The first-line combo gets its items in initIndentsPanel, before initListeners registers
		// its listener, so that listener sees none of the selection changes made while it is
		// filled.
		initIndentsPanel();
		initTabsPanel();

		tabPane.add(panelIdents, LocaleBundle.loadText("tab.Indent.Title"));
		tabPane.add(panelTabs, LocaleBundle.loadText("tab.Tabs.Title"));

		// The order of these items fixes the indices that showAttributes and fillAttributes map to
		// alignments: 0 left, 1 center, 2 right, 3 justified.
		List<String> alignmentItems = new LinkedList<String>();
		alignmentItems.add(LocaleBundle.loadText("tooltip.AlignLeft"));
		alignmentItems.add(LocaleBundle.loadText("tooltip.AlignCenter"));
		alignmentItems.add(LocaleBundle.loadText("tooltip.AlignRight"));
		alignmentItems.add(LocaleBundle.loadText("tooltip.Justify"));
		ComboBoxModel model = new DefaultComboBoxModel(alignmentItems.toArray());
		alignmentCombo.setModel(model);

		// Each group keeps its radio buttons mutually exclusive, and the first button of each
		// group starts selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbIndentNone);
		bg.add(rbIndentFirstLine);
		bg.add(rbIndentHanging);
		rbIndentNone.setSelected(true);

		bg = new ButtonGroup();
		bg.add(rbTSAlignLeft);
		bg.add(rbTSAlignRight);
		bg.add(rbTSAlignCenter);
		bg.add(rbTSAlignDec);
		bg.add(rbTSAlignbar);
		rbTSAlignLeft.setSelected(true);

		bg = new ButtonGroup();
		bg.add(rbLeader1);
		bg.add(rbLeader2);
		bg.add(rbLeader3);
		bg.add(rbLeader4);
		rbLeader1.setSelected(true);

		tsList.setCellRenderer(new TabStopsRenderer());

		// The sample text holds three paragraphs: 50 characters of "Paragraph " and a newline, 60
		// characters of "Simple text " and a newline, then 50 more characters of "Paragraph ".
		textPreview.setEditorKit(new SBEditorKit());
		StringBuffer s = new StringBuffer();
		for (int i=0; i<5; i++) {
			s.append("Paragraph ");
		}
		s.append('\n');

		for (int i=0; i<5; i++) {
			s.append("Simple text ");
		}
		s.append('\n');

		for (int i=0; i<5; i++) {
			s.append("Paragraph ");
		}
		try {
			textPreview.getDocument().insertString(0, s.toString(), new SimpleAttributeSet());
		} catch (BadLocationException ex) {
			ExceptionHandler.handle(ex);
		}
		// The preview is read-only and cannot take focus, so keyboard focus stays on the controls
		// and Enter reaches the default OK button.
		textPreview.setEditable(false);
		textPreview.setFocusable(false);
		initListeners();
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(getOwner());
	}


	/**
	 * Restyles the sample text only when the change comes from the user. Resetting the character
	 * attributes first gives all text a 10-point size that the edited settings cannot change.
	 */
	protected void changePreview() {
		if (isUserAction) {
			MutableAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setFontSize(attrs, 10);
			StyledDocument document = (StyledDocument)textPreview.getDocument();
			int len = document.getLength();
			document.setCharacterAttributes(0, len, attrs, true);
			fillAttributes();
			// Offset 101 lies in the middle paragraph (offsets 51 to 111), so only that paragraph
			// takes the new settings and the two around it show the unchanged layout for
			// comparison.
			document.setParagraphAttributes(101, 1, paragraphAttributes, true);
		}
	}


	/**
	 * Wires the buttons, routes widget changes to one ChangeViewHandler, and builds tab stops from
	 * the position spinner and the radio buttons.
	 */
	protected void initListeners() {

	 ChangeViewHandler viewHandler = new ChangeViewHandler();
	 btnOk.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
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

	 btnApply.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			apply();
		}
	 });

	 // Line spacing runs from 0.5 to 100 in steps of 0.01 and starts at 1.0; this model must be in
	 // place before showAttributes sets a double on it.
	 lineSpacingSpinner.setModel(new SpinnerNumberModel(1.0, 0.5, 100.0, 0.01f));
	 alignmentCombo.addActionListener(viewHandler);
	 spaceBeforeSpinner.addChangeListener(viewHandler);
	 spaceAfterSpinner.addChangeListener(viewHandler);
	 leftIndentSpinner.addChangeListener(viewHandler);
	 rightIndentSpinner.addChangeListener(viewHandler);
	 lineSpacingSpinner.addChangeListener(viewHandler);

	 // After refreshing the preview, sets the first-line amount to 0 for the no-indent button and
	 // 0.5 display units for the other two buttons.
	 ActionListener lst = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			viewHandler.actionPerformed(e);
			if (rbIndentNone.isSelected()) {
				firstLineIndentSpinner.setValue(0f);
			} else {
				firstLineIndentSpinner.setValue(0.5f);
			}
		}
	 };

	 rbIndentFirstLine.addActionListener(lst);
	 rbIndentNone.addActionListener(lst);
	 rbIndentHanging.addActionListener(lst);
	 // Index 0 means no special indent, so the amount is forced to 0 and locked. The other two
	 // entries reset it to 0.5 display units and unlock it. The spinner is set before the preview
	 // refresh because it has no listener of its own, so fillAttributes reads the new amount.
	 firstLineIndentCombo.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (firstLineIndentCombo.getSelectedIndex() == 0) {
				firstLineIndentSpinner.setValue(0f);
				firstLineIndentSpinner.setEnabled(false);
			} else {
				firstLineIndentSpinner.setValue(0.5f);
				firstLineIndentSpinner.setEnabled(true);
			}
			viewHandler.actionPerformed(e);
		}
	 });

	 // Loads the selected stop back into the editing widgets. A cleared selection gives null and
	 // leaves them as they are.
	 tsList.addListSelectionListener(new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (tsList.getSelectedValue() != null) {
				TabStop t = (TabStop)tsList.getSelectedValue();
				// The stop position is a pixel count, which Ruler turns back into inches for the
				// spinner.
				tsSpinner.setValue(Ruler.pixelToInch((int)t.getPosition()));
				switch (t.getAlignment()) {
					case TabStop.ALIGN_LEFT:
						rbTSAlignLeft.setSelected(true);
						break;
					case TabStop.ALIGN_RIGHT:
						rbTSAlignRight.setSelected(true);
						break;
					case TabStop.ALIGN_CENTER:
						rbTSAlignCenter.setSelected(true);
						break;
					case TabStop.ALIGN_DECIMAL:
						rbTSAlignDec.setSelected(true);
						break;
					case TabStop.ALIGN_BAR:
						rbTSAlignbar.setSelected(true);
						break;
				}

				switch (t.getLeader()) {
					case TabStop.LEAD_NONE:
						rbLeader1.setSelected(true);
						break;
					case TabStop.LEAD_DOTS:
						rbLeader2.setSelected(true);
						break;
					case TabStop.LEAD_HYPHENS:
						rbLeader3.setSelected(true);
						break;
					case TabStop.LEAD_UNDERLINE:
						rbLeader4.setSelected(true);
						break;
				}
			}
		}
	 });

	 // Each press appends a new stop built from the spinner and radios. Stops are not sorted, and
	 // a stop at an existing position is added again.
	 btnSet.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The list may start with a model that is not a DefaultListModel, and the cast below
			// needs one; an empty list is given a fresh DefaultListModel before anything is added.
			if (tsList.getModel().getSize() == 0) {
				tsList.setModel(new DefaultListModel());
			}
			// The position spinner value is read as inches and stored as pixels through Ruler.
			float v = Ruler.inchToPixel(((Number)tsSpinner.getValue()).floatValue());
			// If no other alignment button is selected, the stop is left-aligned, and likewise
			// without a leader.
			int align = TabStop.ALIGN_LEFT;
			if (rbTSAlignRight.isSelected()) {
				align = TabStop.ALIGN_RIGHT;
			} else  if (rbTSAlignCenter.isSelected()) {
				align = TabStop.ALIGN_CENTER;
			} else  if (rbTSAlignDec.isSelected()) {
				align = TabStop.ALIGN_DECIMAL;
			} else  if (rbTSAlignbar.isSelected()) {
				align = TabStop.ALIGN_BAR;
			}

			int leader = TabStop.LEAD_NONE;
			if (rbLeader2.isSelected()) {
				leader = TabStop.LEAD_DOTS;
			} else  if (rbLeader3.isSelected()) {
				leader = TabStop.LEAD_HYPHENS;
			} else  if (rbLeader4.isSelected()) {
				leader = TabStop.LEAD_UNDERLINE;
			}
			TabStop ts = new TabStop(v, align, leader);
			((DefaultListModel)tsList.getModel()).addElement(ts);
		}
	 });

	 btnClear.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing when no stop is selected (index -1).
			int index = tsList.getSelectedIndex();
			if (index>=0) {
				((DefaultListModel)tsList.getModel()).remove(index);
			}
		}
	 });

	 btnClearAll.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Swapping in a new empty model drops every stop at once and also clears the
			// selection.
			tsList.setModel(new DefaultListModel());
		}
	 });
	}

	/**
	 * Lays out alignment, indents, spacing, line spacing and the preview in a grid of up to four
	 * columns; the filler labels with weight 1.0 take the spare width.
	 */
	protected void initIndentsPanel() {
		// All spinners with a fixed width of 100 reuse this spinner's preferred height, so they
		// line up with the combos.
		Dimension pref = spaceAfterSpinner.getPreferredSize();
		panelIdents.setLayout(new GridBagLayout());
		panelIdents.add(labelAlign, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 0), 0, 0));

		panelIdents.add(alignmentCombo, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(new JLabel(" "), new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		JPanel p = new JPanel(new BorderLayout());
		p.add(labelIndentation, BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelIdents.add(p, new GridBagConstraints(0, 1, 4, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));


		panelIdents.add(labelIndentLeft, new GridBagConstraints(0, 2, 1, 1, 0, 1.0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 20), 0, 0));

		leftIndentSpinner.setPreferredSize(new Dimension(100, pref.height));
		panelIdents.add(leftIndentSpinner, new GridBagConstraints(1, 2, 1, 1, 0, 1.0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(labelIndentRight, new GridBagConstraints(0, 3, 1, 1, 0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 20), 0, 0));

		rightIndentSpinner.setPreferredSize(new Dimension(100, pref.height));
		panelIdents.add(rightIndentSpinner, new GridBagConstraints(1, 3, 1, 1, 0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(labelSpecialLineIndent, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		panelIdents.add(firstLineIndentCombo, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		// The combo reuses the three indent radio buttons' texts; index 0 is none, 1 is first
		// line, 2 is hanging, which fillAttributes and showAttributes depend on.
		firstLineIndentCombo.addItem(rbIndentNone.getText());
		firstLineIndentCombo.addItem(rbIndentFirstLine.getText());
		firstLineIndentCombo.addItem(rbIndentHanging.getText());

		panelIdents.add(labelFirstLineIndent, new GridBagConstraints(3, 2, 1, 1,
				1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));
		firstLineIndentSpinner.setPreferredSize(new Dimension(100, pref.height));
		panelIdents.add(firstLineIndentSpinner, new GridBagConstraints(3, 3, 1, 1,
				1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		p = new JPanel(new BorderLayout());
		p.add(labelSpacing, BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelIdents.add(p, new GridBagConstraints(0, 5, 4, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		panelIdents.add(labelLeftSpacing, new GridBagConstraints(0, 6, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 0), 0, 0));
		spaceBeforeSpinner.setPreferredSize(new Dimension(100, pref.height));
		panelIdents.add(spaceBeforeSpinner, new GridBagConstraints(1, 6, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(new JLabel(" "), new GridBagConstraints(2, 6, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));


		panelIdents.add(labelRightSpacing, new GridBagConstraints(0, 7, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 0), 0, 0));
		spaceAfterSpinner.setPreferredSize(new Dimension(100, pref.height));
		panelIdents.add(spaceAfterSpinner, new GridBagConstraints(1, 7, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(new JLabel(" "), new GridBagConstraints(2, 7, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));


		p = new JPanel(new BorderLayout());
		p.add(new JLabel(" "), BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelIdents.add(p, new GridBagConstraints(0, 8, 4, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		panelIdents.add(labelLineSpacing, new GridBagConstraints(0, 9, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 0), 0, 0));
		panelIdents.add(lineSpacingSpinner, new GridBagConstraints(1, 9, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelIdents.add(new JLabel(" "), new GridBagConstraints(2, 9, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		p = new JPanel(new BorderLayout());
		p.add(labelPreview, BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelIdents.add(p, new GridBagConstraints(0, 10, 4, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		textPreview.setBorder(new LineBorder(Color.black));
		textPreview.setPreferredSize(new Dimension(100, 70));
		// The preview spans all four columns and is the only component in this panel that grows
		// both ways.
		panelIdents.add(textPreview, new GridBagConstraints(0, 11, 4, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * Lays out the default tab interval, the custom stop position, the stop list, the alignment
	 * choices and the Set, Clear and Clear All buttons in three columns.
	 */
	protected void initTabsPanel() {

		panelTabs.setLayout(new GridBagLayout());

		// The interval and position spinners share this one Dimension object, 150 wide at the
		// spinner's natural height.
		Dimension d = tsIntervalSpinner.getPreferredSize();
		d.width = 150;
		tsIntervalSpinner.setPreferredSize(d);
		panelTabs.add(labelTabStopInterval, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 20), 0, 0));
		panelTabs.add(tsIntervalSpinner, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		panelTabs.add(new JLabel(" "), new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		JPanel p = new JPanel(new BorderLayout());
		p.add(labelCustomTabs, BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelTabs.add(p, new GridBagConstraints(0, 1, 3, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		tsSpinner.setPreferredSize(d);		
		panelTabs.add(labelTSPos, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 30, 0, 20), 0, 0));
		panelTabs.add(tsSpinner, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		panelTabs.add(new JLabel(" "), new GridBagConstraints(2, 2, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		// The list sits in a 150 by 50 scroll pane that grows only vertically, while the filler
		// cell beside it takes the extra width.
		JScrollPane scroller = new JScrollPane(tsList);
		scroller.setPreferredSize(new Dimension(150, 50));
		panelTabs.add(new JLabel(" "), new GridBagConstraints(0, 3, 1, 1, 0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
				new Insets(5, 30, 0, 20), 0, 0));
		panelTabs.add(scroller, new GridBagConstraints(1, 3, 1, 1, 0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
				new Insets(5, 0, 0, 0), 0, 0));
		panelTabs.add(new JLabel(" "), new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 0, 0, 0), 0, 0));

		p = new JPanel(new BorderLayout());
		p.add(labelTSAlign, BorderLayout.WEST);
		p.add(new Separator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		panelTabs.add(p, new GridBagConstraints(0, 4, 3, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		panelTabs.add(createTSAlignmentPanel(), new GridBagConstraints(0, 5, 2, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		panelTabs.add(new JLabel(" "), new GridBagConstraints(2, 5, 1, 1, 1.0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));

		panelTabs.add(createButtonsPanel(), new GridBagConstraints(0, 8, 3, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * Fills a 2 by 3 grid: five alignment buttons and a blank sixth cell. The bar button stays in
	 * its button group but is hidden, so its cell stays empty.
	 */
	protected JPanel createTSAlignmentPanel() {
		JPanel p = new JPanel(new GridLayout(2, 3));
		p.add(rbTSAlignLeft);
		p.add(rbTSAlignCenter);
		p.add(rbTSAlignRight);
		p.add(rbTSAlignDec);
		p.add(rbTSAlignbar);
		rbTSAlignbar.setVisible(false);
		p.add(new JLabel(" "));
		return p;
	}

	/**
	 * Puts the four leader buttons and two blank cells into a 2 by 3 grid and returns the panel
	 * hidden.
	 */
	protected JPanel createTSLeadingPanel() {
		JPanel p = new JPanel(new GridLayout(2, 3));
		p.add(rbLeader1);
		p.add(rbLeader2);
		p.add(rbLeader3);
		p.add(rbLeader4);
		p.add(new JLabel(" "));
		p.add(new JLabel(" "));
		p.setVisible(false);
		return p;
	}

	/**
	 * Right-aligned row of the tab list buttons Set, Clear and Clear All.
	 */
	protected JPanel createButtonsPanel() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p.add(btnSet);
		p.add(btnClear);
		p.add(btnClearAll);
		return p;
	}

	/**
	 * Rebuilds the set from the current widgets on each call, so the result reflects edits made
	 * since setParagraphAttributes, and the field is replaced.
	 */
	public AttributeSet getParagraphAttributes() {
		fillAttributes();
		return paragraphAttributes;
	}

	/**
	 * Widgets are loaded with the preview listeners muted, then the preview is drawn once from the
	 * finished state. Positioning and the default button are reset on each call.
	 */
	public void setParagraphAttributes(AttributeSet paragraphAttributes) {
		this.paragraphAttributes = paragraphAttributes;
		isUserAction = false;
		showAttributes();
		isUserAction = true;
		changePreview();
        setLocationRelativeTo(editor);
        getRootPane().setDefaultButton(btnOk);
	}

	/**
	 * Passes the current units to every UnitNumberSpinner; the line-spacing spinner is a plain
	 * ratio and is left out.
	 */
	private void convertSpinnerUnits(Units units) {
		leftIndentSpinner.convertTo(units);
		firstLineIndentSpinner.convertTo(units);
		rightIndentSpinner.convertTo(units);
		spaceAfterSpinner.convertTo(units);
		spaceBeforeSpinner.convertTo(units);
		tsIntervalSpinner.convertTo(units);
		tsSpinner.convertTo(units);
	}

	/**
	 * Copies paragraphAttributes into the widgets, converting point values into display units
	 * through multiplier; alignments other than center, right and justified select left.
	 */
	protected void showAttributes() {
		double multiplier = Units.INCH.toFactor(getUnits());

		int align = StyleConstants.getAlignment(paragraphAttributes);
		switch (align) {
			case StyleConstants.ALIGN_CENTER:
				alignmentCombo.setSelectedIndex(1);
				break;
			case StyleConstants.ALIGN_RIGHT:
				alignmentCombo.setSelectedIndex(2);
				break;
			case StyleConstants.ALIGN_JUSTIFIED:
				alignmentCombo.setSelectedIndex(3);
				break;
			default:
				alignmentCombo.setSelectedIndex(0);
		}

		// Zero selects no indent and locks the spinner at 0. A positive value is a first-line
		// indent. A negative value is a hanging indent, shown as its positive amount.
		float firstIndent = StyleConstants.getFirstLineIndent(paragraphAttributes);
		if (Float.compare(firstIndent, 0.0f) == 0) {
			firstLineIndentCombo.setSelectedIndex(0);
			rbIndentNone.setSelected(true);
			firstLineIndentSpinner.setValue(0.0f);
			firstLineIndentSpinner.setEnabled(false);
		} else if (firstIndent > 0) {
			firstLineIndentCombo.setSelectedIndex(1);
			rbIndentFirstLine.setSelected(true);
			// With a multiplier of 1, a first-line indent of 36 points shows as 36 / 72 * 1 = 0.5.
			firstLineIndentSpinner.setValue(firstIndent/INCH * multiplier);
			firstLineIndentSpinner.setEnabled(true);
		} else {
			firstLineIndentCombo.setSelectedIndex(2);
			rbIndentHanging.setSelected(true);
			firstLineIndentSpinner.setValue(-firstIndent/INCH * multiplier);
			firstLineIndentSpinner.setEnabled(true);
		}

		float leftIndent = StyleConstants.getLeftIndent(paragraphAttributes);
		// For a hanging indent the stored left indent already includes the hanging amount, so it
		// is taken off again. Left 54 with first line -18 gives 36 points, shown as 0.5 inch at a
		// multiplier of 1.
		if (firstIndent < 0) {
			leftIndent += firstIndent;
		}
		leftIndentSpinner.setValue(leftIndent/INCH * multiplier);

		float rightIndent = StyleConstants.getRightIndent(paragraphAttributes);
		rightIndentSpinner.setValue(rightIndent/INCH * multiplier);

		float spaceBefore = StyleConstants.getSpaceAbove(paragraphAttributes);
		spaceBeforeSpinner.setValue(spaceBefore/INCH * multiplier);

		float spaceAfter = StyleConstants.getSpaceBelow(paragraphAttributes);
		spaceAfterSpinner.setValue(spaceAfter/INCH * multiplier);

		float lineSpace = StyleConstants.getLineSpacing(paragraphAttributes);
		// Values below 0.75, including the 0 returned when no spacing is set, show as single
		// spacing.
		if (lineSpace < 0.75f) {
			lineSpace = 1f;
		}
		lineSpacingSpinner.setValue((double)lineSpace);

		TabSet ts = StyleConstants.getTabSet(paragraphAttributes);
		// Stops are copied in TabSet order and the first is selected, which loads its position and
		// alignment through the list listener. Without a tab set the list gets an empty model.
		if (ts != null)  {
			int count = ts.getTabCount();
			DefaultListModel m = new DefaultListModel();
			for (int i=0; i<count; i++) {
				m.addElement(ts.getTab(i));
			}
			tsList.setModel(m);
			tsList.setSelectedIndex(0);
		} else {
			DefaultListModel m = new DefaultListModel();
			tsList.setModel(m);
		}

		// This custom attribute holds the default tab interval as an Integer pixel count; when it
		// is absent the spinner shows the 18-pixel default, which fillAttributes leaves implicit.
		Integer tsWidth = (Integer)paragraphAttributes.getAttribute("DefaultTabStopWidth");
		if (tsWidth != null) {
			tsIntervalSpinner.setValue(Ruler.pixelToInch(tsWidth));
		} else {
			tsIntervalSpinner.setValue(Ruler.pixelToInch(18));
		}

		// Converts the unit spinners only after all values are set.
		convertSpinnerUnits(getUnits());
	}

	/**
	 * Builds a new attribute set from the widgets and stores it in paragraphAttributes. Alignment,
	 * first-line, left and right indents, space above and below, and line spacing are always
	 * written; the tab set and the interval are written only when they differ from the defaults.
	 */
	protected void fillAttributes() {
		// Spinner values in display units are scaled by INCH / multiplier to points, the reverse
		// of showAttributes.
		double multiplier = Units.INCH.toFactor(getUnits());
		MutableAttributeSet attrs = new SimpleAttributeSet();
		if (paragraphAttributes != null) {
			// The style name is carried over, so attrs names the paragraph's style like the set it
			// was read from.
			Object nameAttribute = paragraphAttributes.getAttribute(StyleConstants.NameAttribute);
			if (nameAttribute != null) {
				attrs.addAttribute(StyleConstants.NameAttribute, nameAttribute);
			}
		}
		int align = StyleConstants.ALIGN_LEFT;
		switch (alignmentCombo.getSelectedIndex()) {
			case 0:
				align = StyleConstants.ALIGN_LEFT;
				break;
			case 1:
				align = StyleConstants.ALIGN_CENTER;
				break;
			case 2:
				align = StyleConstants.ALIGN_RIGHT;
				break;
			case 3:
				align = StyleConstants.ALIGN_JUSTIFIED;
				break;
		}
		StyleConstants.setAlignment(attrs, align);

		// For a hanging indent the first line gets the negative amount and the same amount is
		// added to the left indent. Left 0.5 and hanging 0.25 at a multiplier of 1 give a first
		// line of -18 and a left indent of 36 + 18 = 54 points.
		float leftShift = 0;
		if (firstLineIndentCombo.getSelectedIndex() == 0) {
			StyleConstants.setFirstLineIndent(attrs, 0f);
		} else 	if (firstLineIndentCombo.getSelectedIndex() == 1) {
			float fIndent = ((Number)firstLineIndentSpinner.getValue()).
					floatValue() * (float)(INCH/multiplier);
			StyleConstants.setFirstLineIndent(attrs, fIndent);
		} else if (firstLineIndentCombo.getSelectedIndex() == 2) {
			float fIndent = ((Number)firstLineIndentSpinner.getValue()).
					floatValue()  * (float)(INCH/multiplier);
			StyleConstants.setFirstLineIndent(attrs, -fIndent);
			leftShift = fIndent;
		}

		float indent = ((Number)leftIndentSpinner.getValue()).
				floatValue()  * (float)(INCH/multiplier);
		indent += leftShift;
		StyleConstants.setLeftIndent(attrs, indent);

		indent = ((Number)rightIndentSpinner.getValue()).
				floatValue()  * (float)(INCH/multiplier);
		StyleConstants.setRightIndent(attrs, indent);

		indent = ((Number)spaceBeforeSpinner.getValue()).
				floatValue()  * (float)(INCH/multiplier);
		StyleConstants.setSpaceAbove(attrs, indent);
		indent = ((Number)spaceAfterSpinner.getValue()).
				floatValue()  * (float)(INCH/multiplier);
		StyleConstants.setSpaceBelow(attrs, indent);
		float lineSpacing = 1f;
		// Falls back to single spacing if the spinner returns anything other than a Number.
		if (lineSpacingSpinner.getValue() instanceof Number) {
			lineSpacing = ((Number)lineSpacingSpinner.getValue()).floatValue();
		}
		StyleConstants.setLineSpacing(attrs, lineSpacing);

		// attrs is stored before the tab settings are added; the field refers to the same object,
		// so it still receives them.
		paragraphAttributes = attrs;

		// An empty list removes the tab set instead of storing an empty one, so
		// applyParagraphAttributes, which drops the old tab set, leaves the paragraph with none.
		int size = tsList.getModel().getSize();
		if (size > 0) {
			TabStop[] tsArray = new TabStop[size];
			for (int i=0; i<size; i++) {
				tsArray[i] = (TabStop)tsList.getModel().getElementAt(i);
			}
			TabSet ts = new TabSet(tsArray);
			StyleConstants.setTabSet(attrs, ts);
		} else {
			attrs.removeAttribute(StyleConstants.ParagraphConstants.TabSet);
		}

		// The interval spinner value is taken as inches. A result of 18 pixels is the default and
		// is removed, so unchanged paragraphs do not gain the attribute.
		float d = ((Number)tsIntervalSpinner.getValue()).floatValue();
		Integer tsWidth = Ruler.inchToPixel(d);
		if (tsWidth == 18) {
			attrs.removeAttribute("DefaultTabStopWidth");
		} else {
			attrs.addAttribute("DefaultTabStopWidth", tsWidth);
		}
	}

	public int getCloseOption() {
		return closeOption;
	}

	public void setCloseOption(int closeOption) {
		this.closeOption = closeOption;
	}

	/**
	 * The pane that apply changes; apply does nothing while it is null.
	 */
	public JEditorPane getPane() {
		return pane;
	}

	public void setPane(JEditorPane pane) {
		this.pane = pane;
	}
	protected JEditorPane pane;

	/**
	 * Applies the current settings to every paragraph touched by the pane's selection and records
	 * a document-wide undo step. A BadLocationException or IOException is logged at info level,
	 * and then neither the undo step nor the change flag is recorded.
	 */
	protected void apply() {
		if (pane == null) {
			return;
		}

		try {
			// Save changes first (if any) so that they were not undoable
			editor.getTextEditsManager().acceptChanges();
			// Save selection
			int start = pane.getSelectionStart();
			int end = pane.getSelectionEnd();
			SBDocument doc = (SBDocument) pane.getDocument();
			// For whole paragraphs
			Element par = doc.getParagraphElement(start);
			start = par.getStartOffset();
			par = doc.getParagraphElement(end);
			end = par.getEndOffset();
			StyledEditorKit kit = (StyledEditorKit) pane.getEditorKit();
			// The whole document is written through the editor kit before and after the change,
			// and the two texts become the undo and redo states of ParagraphAttributesEdit.
			StringWriter writer = new StringWriter();
			kit.write(writer, doc, 0, doc.getLength());
			String oldXMLContent = writer.toString();
			AttributeSet attrs = getParagraphAttributes();
			applyParagraphAttributes(doc, start, end, attrs);
			writer = new StringWriter();
			kit.write(writer, doc, 0, doc.getLength());
			String newXMLContent = writer.toString();
			// Save history
			BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
			// Without an active undo manager the attributes still change and the change flag is
			// still set, but no undo step is recorded.
			if (undoManager != null) {
				ParagraphAttributesEdit edit = new ParagraphAttributesEdit(editor,
						editor.getActiveTextbox(),
						newXMLContent, oldXMLContent);
				undoManager.addEdit(edit);
			}
			// Set changes flag
			editor.getTextEditsManager().updateContext(true);
		} catch (BadLocationException ex) {
			Logger.getLogger(ParagraphDialog.class).info(ex);
		} catch (IOException ioEx) {
			Logger.getLogger(ParagraphDialog.class).info(ioEx);
		}
	}

	/**
	 * Merges attrs into each paragraph from start to end, so bullets, numbering and the logical
	 * style stay, but a tab set or tab interval that attrs leaves out is removed.
	 */
	public static void applyParagraphAttributes(StyledDocument doc, int start, int end, AttributeSet attrs) {
		// Each pass handles one paragraph and jumps to its end offset, which is the start of the
		// next, so a range inside one paragraph still changes that whole paragraph; start equal to
		// end changes nothing.
		for (int pos = start; pos < end; ) {
			Element par = doc.getParagraphElement(pos);
			// Starts from a copy of the paragraph's current attributes, so keys attrs does not set
			// are kept.
			MutableAttributeSet a = new SimpleAttributeSet(par.getAttributes());
			a.removeAttribute(StyleConstants.TabSet);
			a.removeAttribute("DefaultTabStopWidth");
			a.addAttributes(attrs);
			// Replace is true because the merged set already holds everything worth keeping, and
			// one character at the paragraph start is enough to address the whole paragraph.
			doc.setParagraphAttributes(par.getStartOffset(), 1, a, true);
			pos = par.getEndOffset();
		}
	}

	/**
	 * Display units follow the active book: centimetres when its content is metric, inches
	 * otherwise.
	 */
	private Units getUnits() {
		return isMetric() ? Units.CM : Units.INCH;
	}

	public boolean isMetric() {
		// Without an active book the dialog shows inches.
		if (editor.getActiveBook() != null) {
			return editor.getActiveBook().getContent().isMetric();
		}
		return false;
	}


	/**
	 * One handler serves both combo actions and spinner changes, so any edit redraws the preview
	 * the same way.
	 */
	protected class ChangeViewHandler implements ActionListener,  ChangeListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			changePreview();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			changePreview();
		}
	}


	/**
	 * Shows each tab stop as its position in inches, converted from pixels through Ruler whatever
	 * the book's units; values that are not TabStops keep the default text.
	 */
	private static class TabStopsRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value != null && value instanceof TabStop) {
				TabStop t = (TabStop)value;
				setText(Float.toString(Ruler.pixelToInch((int)t.getPosition())));
			}
			return this;
		}
	}
}
