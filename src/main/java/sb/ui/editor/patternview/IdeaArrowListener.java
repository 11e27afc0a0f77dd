package sb.ui.editor.patternview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import sb.model.Idea;

/**
 * Selects another idea in the pattern view pane when button pressed.
 *
 */
public abstract class IdeaArrowListener implements ActionListener {

	/** The nav panel. */
	protected final PatternViewNavigationPanel navPanel;

	/**
	 * Instantiates a new idea arrow listener.
	 *
	 * @param navPanel
	 *            the nav panel
	 */
	protected IdeaArrowListener(final PatternViewNavigationPanel navPanel) {
		super();
		this.navPanel = navPanel;
	}

	/**
	 * Gets the increment, i.e. what is added to the current selected value
	 * index.
	 * 
	 * @return the increment
	 */
	public abstract int getIncrement();

	/**
	 * См. {@link ActionListener#actionPerformed(ActionEvent)}.
	 * 
	 * @param e
	 *            the e
	 */
	public void actionPerformed(final ActionEvent e) {
		final JComboBox cbx = navPanel.getCbxIdea();
		// There is no bounds check here; the caller must disable the button at either end of the
		// list, or getItemAt yields null and null becomes the active idea.
		final Idea idea = (Idea) cbx.getItemAt(cbx.getSelectedIndex() + getIncrement());
		navPanel.getPanelModel().getPvModel().setActiveIdea(idea);
		// Keeps the other panel's idea combo box on the same idea before listeners re-render.
		navPanel.getBar().syncIdeaComboBoxes(idea);
		navPanel.getPanelModel().fireModelChanged();
	}
}
