/*
 * A modal dialog that collects how a linked chain of autofill pages is to be filled: which pages
 * (even, odd or all) and how many, with a button that asks AutofillMeasurer for a count based on
 * the active textbox's text. Each time the dialog is shown, setVisible resets the choices to all
 * pages and a count of 2, and sets modalResult to 2. Only the OK button changes modalResult, to 0,
 * before hiding. Callers read getFillPage and getPageCount after the modal dialog returns.
 */
package sb.ui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import sb.biz.AutofillMeasurer;
import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Autofill linked page consequence dialog
 */
public class AutofillChainDialog extends SDialog {
	private JRadioButton rdbAllPages = WidgetManager.getRadioButton("rdb.ObjPropDlg.AllPages");
	private JRadioButton rdbEven = WidgetManager.getRadioButton("rdb.ObjPropDlg.Even");
	private JRadioButton rdbOdd = WidgetManager.getRadioButton("rdb.ObjPropDlg.Odd");
	/**
	 * Number of pages in the chain; init gives it a model that starts at 2 and allows 2 to 1000 in
	 * steps of 1.
	 */
	private JSpinner spnrPageCount = WidgetManager.getSpinner();
	protected JButton btnOk = WidgetManager.getButton("btn.Default.Ok");
	protected JButton btnMeasure = WidgetManager.getButton("sb.ui.AutofillChainDialog.btnCalculate");
	protected Editor editor;
	protected AutofillMeasurer measurer;

	/**
	 * Constructor
	 * @param editor
	 */
	public AutofillChainDialog(Editor editor) {
		super(editor, "sb.ui.AutofillChainDialog.title", true);
		this.editor = editor;
		// One measurer is built for this editor and reused by every press of the measure button.
		measurer = new AutofillMeasurer(editor);
		init();
	}

	/**
	 * Initializes content
	 */
	protected void init() {
		setResizable(false);
		spnrPageCount.setModel(new SpinnerNumberModel(2, 2, 1000, 1));
		/* Create GUI elements */
		JLabel lblMessage = WidgetManager.getTextLabel("sb.ui.AutofillChainDialog.lblMessage");
		JLabel lblPageCount = WidgetManager.getTextLabel("sb.ui.AutofillChainDialog.lblPageCount");
		JButton btnCancel = WidgetManager.getButton("btn.Default.Cancel");

		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbEven);
		bg.add(rdbOdd);
		bg.add(rdbAllPages);
		// All pages is the default, and setVisible selects it again each time the dialog is shown.
		rdbAllPages.setSelected(true);

		/* Add listeners */
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog, so modalResult keeps the value 2 that
				// setVisible(true) set.
				setVisible(false);
			}
		});
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 0 marks acceptance. It is set before hiding so that the result is already in
				// place when the blocked setVisible(true) of this modal dialog returns.
				modalResult = 0;
				setVisible(false);
			}
		});
		alignSizes(new JComponent[] {btnOk, btnCancel});

		/* Create layout */
		Container contentPane = getContentPane();
		// Clearing first keeps a repeated init from adding every component a second time.
		contentPane.removeAll();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(lblMessage, new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 5), 0, 0));
		contentPane.add(rdbEven, new GridBagConstraints(0, 1, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		contentPane.add(rdbOdd, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		contentPane.add(rdbAllPages, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		contentPane.add(lblPageCount, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 5), 0, 0));
		contentPane.add(spnrPageCount, new GridBagConstraints(1, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		btnMeasure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Counts pages from the active textbox's text and puts the number straight into
				// the spinner, where the user can still change it before pressing OK.
				final int count = measurer.calculateTextboxCount(editor.getActiveTextbox().getTextThingy());
				spnrPageCount.setValue(count);
			}
		});
		contentPane.add(btnMeasure, new GridBagConstraints(1, 5, 2, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		// The glue in row 6 has weighty 1, so it takes any extra height and keeps the OK and
		// Cancel row at the bottom.
		contentPane.add(Box.createGlue(), new GridBagConstraints(0, 6, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		// On macOS, OK sits to the right of Cancel in column 2; elsewhere OK comes first, in
		// column 1.
		if (Platform.isMac()) {
			contentPane.add(btnOk, new GridBagConstraints(2, 7, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			contentPane.add(btnCancel, new GridBagConstraints(1, 7, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		} else {
			contentPane.add(btnOk, new GridBagConstraints(1, 7, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			contentPane.add(btnCancel, new GridBagConstraints(2, 7, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		}
	}

	/**
	 * @return To which page is filled
	 */
	public int getFillPage() {
		// Maps the radio choice to a code: even gives 0, odd gives 1, and anything else, including
		// the default all pages, gives 2.
		if (rdbEven.isSelected()) {
			return 0;
		} else if (rdbOdd.isSelected()) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * @return selected page count
	 */
	public int getPageCount() {
		// Yields 0 when the spinner value is not a Number; otherwise its int value, for example 5
		// for a spinner showing 5.
		return (spnrPageCount.getValue() instanceof Number) ? ((Number)spnrPageCount.getValue()).intValue() : 0;
	}

	/**
	 * @param visible Is visible flag
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Each showing starts from the defaults rather than from the last choice.
			rdbAllPages.setSelected(true);
			spnrPageCount.setValue(2);
			modalResult = 2;
			// The focus request is queued so that it runs after the window has been made visible,
			// when a focus request can take effect.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					rdbAllPages.requestFocus();
				}
			});
			// Pressing Enter activates OK.
			getRootPane().setDefaultButton(btnOk);
			setLocationRelativeTo(null);
		}
		super.setVisible(visible);
	}
}
