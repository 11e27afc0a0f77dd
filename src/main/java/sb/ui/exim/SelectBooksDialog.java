/*
 * Shows a dialog that lists import items as checkable entries and records whether the user pressed
 * Import or Cancel. The constructor wraps each item in a CheckableItem, builds the layout in init
 * and then makes the dialog visible. Afterwards getChoice gives the button pressed and
 * getBookSelections the items still checked. A "select all" check box sets every entry to its own
 * state.
 */
package sb.ui.exim;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import sb.ui.CheckListRenderer;
import sb.ui.action.CheckListModelHandler;
import sb.util.Platform;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class SelectBooksDialog {
	private static final String titleId = "SelectBooksDlg.Title"; 
	
	private final SDialog dialog;

	private final JButton cancelButton = WidgetManager.getCancelButton();

	private final JButton okButton = WidgetManager
			.getTextButton("btn.selectBooksDlg.Import"); 

	private JList lstBooks;

	private final JCheckBox selectAll = WidgetManager
			.getCheckBox("SelectBooksDlg.SelectAll"); // NON-NLS

	private final List<CheckableItem> checkableItems = new LinkedList<CheckableItem>();

	/**
	 * Starts as cancel, so closing the window without a button leaves the choice as cancel.
	 */
	private int choice = JOptionPane.CANCEL_OPTION;

	public SelectBooksDialog(Window owner, List<ImportItem> importItems) {
		// An owner that is not a Dialog is cast to Frame.
		if (owner instanceof Dialog) {
			dialog = new SDialog((Dialog) owner, titleId, true);
		} else {
			dialog = new SDialog((Frame) owner, titleId, true);
		}

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		for(ImportItem importItem : importItems) {
			final CheckableItem item = new CheckableItem(importItem);
			checkableItems.add(item);
		}
		
		init();
		// Called last so the list, listeners and layout exist before the dialog is shown.
		dialog.setVisible(true);
	}

	public int getChoice() {
		return choice;
	}

	private void init() {
		// The list holds a copy of checkableItems taken here, but the array shares the same
		// CheckableItem objects, so toggling them in the select-all listener is seen by the list.
		lstBooks = new JList(checkableItems.toArray());
		lstBooks.setCellRenderer(new CheckListRenderer());

		// Checking is tracked on each CheckableItem rather than by list selection, so only one row
		// is selected at a time.
		lstBooks.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstBooks.setBorder(new EmptyBorder(0, 4, 0, 0));

		final CheckListModelHandler handler = new CheckListModelHandler();

		lstBooks.addMouseListener(handler);
		lstBooks.addKeyListener(handler);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice = JOptionPane.CANCEL_OPTION;
				dialog.dispose();
			}
		});

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice = JOptionPane.YES_OPTION;
				dialog.dispose();
			}
		});

		selectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final boolean flag = isSelectAllChecked();
				for (CheckableItem checkableItem : checkableItems) {
					checkableItem.setSelected(flag);
				}

				// The items changed without the list model knowing, so the list is repainted to
				// show the new check marks.
				lstBooks.repaint();
			}
		});

		selectAll.setSelected(true);
		cancelButton.setToolTipText("");

		final JPanel buttonPanel = WidgetManager.getPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// On Mac the Cancel button goes before Import; elsewhere Import comes first.
		if (Platform.isMac()) {
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		} else {
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
		}

		final JScrollPane booksScroller = WidgetManager.getScrollPane(lstBooks);
		final Insets insets = new Insets(0, 0, 5, 0);

		final JLabel lblMessage = WidgetManager
				.getTextLabel("lbl.selectBooksDlg.Msg"); 

		final JPanel basePanel = WidgetManager.getPanel();

		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		basePanel.setLayout(new GridBagLayout());

		basePanel.add(lblMessage, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets,
				0, 0));

		// Only this row has a vertical weight, so the book list takes all extra height.
		basePanel.add(booksScroller, new GridBagConstraints(0, 1, 2, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				insets, 0, 0));

		basePanel.add(selectAll, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets,
				0, 0));

		// Placed in the second column so the buttons sit to the right under the list.
		basePanel.add(buttonPanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		dialog.getContentPane().add(basePanel, BorderLayout.CENTER);
		// Enter presses Import.
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.setSize(700, 400);
		dialog.center();
		dialog.setResizable(false);
	}

	private boolean isSelectAllChecked() {
		return selectAll.isSelected();
	}

	/**
	 * Returns the wrapped items whose entries are checked, in their original order; the list is
	 * empty if none are checked.
	 */
	public List<ImportItem> getBookSelections() {
		final List<ImportItem> result = new LinkedList<ImportItem>();

		for (CheckableItem checkableBook : checkableItems) {
			if (checkableBook.isSelected()) {
				final ImportItem bs = checkableBook.getImportItem();
				result.add(bs);
			}
		}

		return result;
	}

}
