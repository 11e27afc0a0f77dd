package sb.ui.editor.patternview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import sb.model.Idea;

/**
 * Updates the current directed idea in the main model when user changes idea in
 * dropdown.
 *
 */
public class IdeaComboBoxListener implements ActionListener {

	/** The panel model. */
	private final PatternViewPanelModel panelModel;

	/** The nav pane. */
	private final PatternViewNavigationPanel navPane;

	/**
	 * Instantiates a new idea combo box listener.
	 *
	 * @param navPanel
	 *            the nav panel
	 * @param panelModel
	 *            the panel model
	 */
	public IdeaComboBoxListener(final PatternViewNavigationPanel navPanel, final PatternViewPanelModel panelModel) {
		super();
		this.panelModel = panelModel;
		this.navPane = navPanel;
	}

	/**
	 * См. {@link ActionListener#actionPerformed(ActionEvent)}.
	 *
	 * @param e
	 *            the e
	 */
	public void actionPerformed(final ActionEvent e) {
		final Idea idea = (Idea) ((JComboBox) e.getSource()).getSelectedItem();
		panelModel.getPvModel().setActiveIdea(idea);
		// Refreshes the arrow buttons so they are disabled once the new index reaches either end
		// of the list.
		navPane.updateButtons();
		navPane.getBar().syncIdeaComboBoxes(idea);
		// Fires on the shared model, so both panels re-render, not just this one.
		panelModel.getPvModel().fireModelChanged();
	}
}
