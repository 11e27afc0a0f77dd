package sb.ui.editor.patternview;

import java.awt.Component;

import javax.swing.SwingUtilities;

import sb.ui.textbox.Textbox;

/**
 * This panel shows one of the books in our pattern view pane.
 *
 */
public class PatternViewBookPanel {

	/** The surface. */
	private final PatternViewSurface surface;

	/** The pane. */
	private final PatternViewPane pvPane;

	/** Construct a new pattern view panel. */
	public PatternViewBookPanel(final PatternViewPane pvPane, final PatternViewPanelModel panelModel, final PatternViewSurface surface) {
		super();
		this.surface = surface;
		this.pvPane = pvPane;

		// This panel re-renders whenever its panel model reports a change.
		panelModel.addListener(new BookChangedListener());
	}

	/**
	 * Gets the pattern view surface, which provides the visual container.
	 *
	 * @return the surface
	 */
	public PatternViewSurface getSurface() {
		return surface;
	}

	/**
	 * Save all textboxes to their original thingy owner.
	 */
	public void saveTextBoxesToOriginalThingy() {
		final Component[] components = surface.getComponents();
		for (final Component component : components) {
			// Only editable textboxes are written back, so read-only views never change their
			// thingy.
			if ((component instanceof Textbox) && ((Textbox) component).isEditable()) {
				((Textbox) component).saveTextToThingy();
			}
		}
	}

	/**
	 * Gets the max height we need to be as far as our children are concerned.
	 *
	 * @return the max height
	 */
	public int getMaxHeight() {
		int height = 0;
		final Component[] comps = surface.getComponents();

		for (final Component comp : comps) {
			height = Math.max(height, comp.getY() + comp.getHeight());
		}
		return height;
	}

	/**
	 * Gets the max width we need to be as far as our children are concerned.
	 *
	 * @return the max width
	 */
	public int getMaxWidth() {
		int width = 0;
		final Component[] comps = surface.getComponents();

		for (final Component comp : comps) {
			if (!(comp instanceof PatternViewDividerLine)) {
				// Adding 2*x leaves the same margin on the right as on the left. Divider lines are
				// skipped because they take the surface width and would stop it from shrinking.
				width = Math.max(width, comp.getWidth() + (2 * comp.getX()));
			}
		}
		return width;
	}

	/**
	 * Saves the textboxes and re-renders the pane when the panel model changes.
	 */
	private class BookChangedListener implements PatternViewListener {

		/**
		 * See {@link PatternViewListener#modelChanged()}.
		 */
		public void modelChanged() {
			// Deferred to the Swing event thread, so listeners fired outside it never touch
			// components directly.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Text is saved before render, because rendering rebuilds the components and
					// would drop unsaved edits.
					saveTextBoxesToOriginalThingy();
					pvPane.render();
				}
			});
		}
	}
}
