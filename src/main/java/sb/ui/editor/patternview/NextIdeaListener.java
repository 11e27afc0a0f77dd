package sb.ui.editor.patternview;

/**
 * Selects next idea in the pattern view pane when button pressed.
 *
 */
public class NextIdeaListener extends IdeaArrowListener {

	/**
	 * Instantiates a new next idea listener.
	 *
	 * @param navPanel
	 *            the nav panel
	 */
	public NextIdeaListener(final PatternViewNavigationPanel navPanel) {
		super(navPanel);
	}

	/**
	 * См. {@link IdeaArrowListener#getIncrement()}.
	 * 
	 * @return the increment
	 */
	@Override
	public int getIncrement() {
		// Moves one item down the idea list; getItemAt returns null past the last item.
		return 1;
	}
}
