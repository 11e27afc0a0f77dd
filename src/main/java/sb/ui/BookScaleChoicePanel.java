/*
 * A panel offering two exclusive choices about book scale, auto-correct or off-screen, with
 * off-screen preselected. It also holds check boxes for saving the choice and for not showing the
 * question again. Callers read the answers through the is-methods.
 */
package sb.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import sb.widget.WidgetManager;

/**
 * Book scale choice panel
 */
public class BookScaleChoicePanel extends JPanel {

	protected JLabel lblMessage = WidgetManager.getTextLabel("sb.ui.BookScaleChoisePanel.lblMessage");
	protected JRadioButton	rdbAutoCorrect = WidgetManager.getRadioButton("sb.ui.BookScaleChoisePanel.rdbAutoCorrect");
	protected JRadioButton 	rdbOffScreent = WidgetManager.getRadioButton("sb.ui.BookScaleChoisePanel.rdbOffScreent");
	protected JCheckBox 	cbxSaveChoise = WidgetManager.getCheckBox("sb.ui.BookScaleChoisePanel.cbxSaveChoise");
	protected JCheckBox 	cbxDontShow = WidgetManager.getCheckBox("sb.ui.BookScaleChoisePanel.cbxDontShow");

	/**
	 * BookScaleChoicePanel constructor
	 */
	public BookScaleChoicePanel() {
		setLayout(new GridBagLayout());
		// The message spans both columns and, with weighty 1, takes the extra height above the two
		// options.
		add(lblMessage,
				new GridBagConstraints(0, 0, 2, 1, 1, 1,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(rdbAutoCorrect,
				new GridBagConstraints(0, 1, 1, 1, 1, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(rdbOffScreent,
				new GridBagConstraints(1, 1, 1, 1, 1, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbAutoCorrect);
		bg.add(rdbOffScreent);
		// Off-screen is the default, so isAutoCorrect returns false until the user, or
		// setAutoCorrect(true), picks auto-correct.
		rdbOffScreent.setSelected(true);
	}
	/**
	 * @return true, if need to resize
	 */
	public boolean isAutoCorrect() {
		return rdbAutoCorrect.isSelected();
	}

	/**
	 * True if need to resize
	 */
	public void setAutoCorrect(boolean autocorrect) {
		// Selecting auto-correct clears off-screen through the shared ButtonGroup.
		rdbAutoCorrect.setSelected(autocorrect);
	}

	/**
	 * @return true if need to save choice decision in preferences
	 */
	public boolean isSaveChoice() {
		return cbxSaveChoise.isSelected();
	}

	/**
	 * @return true, if the dialog should not be shown next time
	 */
	public boolean isDontShow() {
		return cbxDontShow.isSelected();
	}
}
