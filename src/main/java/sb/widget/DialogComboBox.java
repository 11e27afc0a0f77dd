/*
 * A compound editor built from a text field and an arrow toggle button that pops up a separate
 * window directly under itself. The constructor takes the window to open and registers a
 * DialogFocusListener on it, so the window argument must not be null. showWindow() is called each
 * time the button fires an action. It skips windows that are already up and places the rest at the
 * component's lower-left corner.
 */
package sb.widget;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import sb.ui.ColorDialog;
import sb.ui.LineStyleDialog;
import sb.ui.action.DialogFocusListener;

/**
 * DialogComboBox displays an editable textfield and a button which will display
 * a window when pressed.
 */

public class DialogComboBox extends JComponent {
	private JTextField tfdTitle;

	private JToggleButton btnShellDlg;

	private Window window;

	/**
	 * Create the DialogComboBox
	 */
	public DialogComboBox(Locale local, String id, String name, Window win) {
		ComponentOrientation orientation = ComponentOrientation	.getOrientation(local);
		setComponentOrientation(orientation);
		window = win;
		window.addFocusListener(new DialogFocusListener(window));

		// The text field comes from the resource id, and its text is then replaced by the name
		// argument.
		tfdTitle = WidgetManager.getTextField(id);
		tfdTitle.setText(name); // set as initial name

		btnShellDlg = WidgetManager.getToggleButton("tbr.btn.DownArrow");
		btnShellDlg.setPreferredSize(new Dimension(18, 22));
		btnShellDlg.setFocusPainted(false);
		btnShellDlg.setBorder(BorderFactory.createLineBorder(Color.black));

		btnShellDlg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showWindow();
			}
		});
		setLayout(new GridBagLayout());
		// Column 0 has weightx 1.0 and fills horizontally, so the text field takes all extra
		// width. The button in column 1 keeps its 18x22 preferred size.
		this.add(tfdTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(btnShellDlg, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Show window when the button is pressed
	 */
	public void showWindow() {
		// A LineStyleDialog counts as open when it reports itself shown, and a ColorDialog counts
		// as open when it is active. Either way, a second press does not move or reshow it.
		if (window instanceof LineStyleDialog) {
			if (((LineStyleDialog) window).isDialogShown()) {
				return;
			}
		} else if (window instanceof ColorDialog) {
			if (window.isActive()) {
				return;
			}
		}
		// getLocationOnScreen needs this component to be showing. For example, a component at
		// screen (100, 200) with height 22 opens the window at (100, 222).
		int x = getLocationOnScreen().x;
		int y = getLocationOnScreen().y + getHeight();

		// A window that has never been sized gets 180x180, so it does not appear empty.
		if (window.getWidth() == 0) {
			window.setSize(180, 180);
		}

		window.requestFocus();
		window.setLocation(x, y);
		window.setVisible(true);
	}

	/**
	 * Get the embedded JTextField.
	 */
	public JTextField getComboBoxTextField() {
		return this.tfdTitle;
	}

	/**
	 * Get the embedded button.
	 */
	public JToggleButton getBtnShellDlg() {
		return this.btnShellDlg;
	}
}
