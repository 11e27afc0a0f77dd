package sb.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import sb.widget.WidgetManager;

/**
 * Asks, before a book with content gets a new page size, whether its objects are scaled to the
 * new size or kept at their size and position.
 */
public class ConfirmPageSizePanel extends JPanel {

	protected JLabel lblMessage = WidgetManager.getTextLabel("sb.ui.ConfirmPageSizePanel.lblMessage");
	protected JRadioButton rdbScale = WidgetManager.getRadioButton("sb.ui.ConfirmPageSizePanel.rdbScale");
	protected JRadioButton rdbKeep = WidgetManager.getRadioButton("sb.ui.ConfirmPageSizePanel.rdbKeep");

	public ConfirmPageSizePanel() {
		setLayout(new GridBagLayout());
		add(lblMessage, new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(rdbScale, new GridBagConstraints(0, 1, 1, 1, 1, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		add(rdbKeep, new GridBagConstraints(0, 2, 1, 1, 1, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbScale);
		bg.add(rdbKeep);
		rdbScale.setSelected(true);
	}

	/**
	 * @return true if the objects are scaled with the page
	 */
	public boolean isScale() {
		return rdbScale.isSelected();
	}
}
