package sb.ui.editor.patternview;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorInteractionListener;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;

/**
 * The Class PatternViewInteractionListener.
 *
 */
public class PatternViewInteractionListener extends EditorInteractionListener {

	/**
	 * Instantiates a new pattern view interaction listener.
	 *
	 * @param surface
	 *            the surface
	 * @param editor
	 *            the editor
	 */
	public PatternViewInteractionListener(final PatternViewSurface surface, final Editor editor) {
		super(surface, editor);
	}

	/**
	 * Find and return the popup menu defined for this object type.
	 *
	 * @param pageItem
	 *            the page item
	 * @return the page item component popup
	 */
	@Override
	protected JPopupMenu getPageItemComponentPopup(final PageItem pageItem) {
		// The popup is built according to whether interaction is enabled on this surface.
		return popupManager.getPVPopup(pageItem, surface.isInteractionEnabled());
	}

	/**
	 * Dragging is disabled in the pattern view.
	 * 
	 * @param e
	 */
	@Override
	public void mouseDragged(final MouseEvent e) {
	}

	/**
	 * See
	 * {@link EditorInteractionListener#getTextPanePopup(Textbox, boolean, boolean, boolean)}
	 * .
	 * 
	 * @param textbox
	 * @param wl
	 * @param kw
	 * @param pn
	 * @return
	 */
	@Override
	protected JPopupMenu getTextPanePopup(final Textbox textbox, final boolean wl, final boolean kw, final boolean pn) {
		// Edit actions are offered only when the surface allows interaction and the item itself is
		// editable.
		final boolean editable = surface.isInteractionEnabled() && isEditable(textbox.getPageItem());
		return popupManager.getHilightedTextPopup(textbox.getTextThingy(), wl, kw, pn, editable, true);
	}

	/**
	 * Override method as we don't need another popup.
	 * 
	 */
	@Override
	protected void noSelectionsPopup(final Surface surface, final Point point) {
		// Empty-space clicks show no popup in this view.
		return;
	}
}
