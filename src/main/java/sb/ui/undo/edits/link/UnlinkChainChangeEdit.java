package sb.ui.undo.edits.link;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.TextThingy;
import sb.ui.surface.SurfaceManager;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.SBAbstractEdit;

/**
 *  UnlinkChainChangeEdit handles linking and unlinking textboxes and thingies by moving
 *  the chain links of the original thingy over to a new thingy
 *
 */
public class UnlinkChainChangeEdit
extends SBAbstractEdit {

	/**
	 *  Reference to the surface manager to build the chains
	 */
	protected SurfaceManager surfaceManager;

	/**
	 *  Reference to the original texthingy. Its parent and child will be
	 *  set as null as soon as the edit is executed
	 */
	protected TextThingy originalThingy;

	/**
	 *  Reference to the thingy that takes over the links of originalThingy
	 */
	protected TextThingy newThingy;

	/**
	 * Reference to the parent of the thingy if it has one
	 */
	protected TextThingy parentThingy;

	/**
	 *  Reference to the child of the thingy if it has one
	 */
	protected TextThingy childThingy;

	// ---------------------------------------------------------------------------

	/**
	 *  Creates the edit with the given thingies and a reference to the surfacemanager
	 *
	 * @param _surfaceManager Reference to the surfaceManager of the page
	 * @param _originalThingy Reference to the original thingy to be unlinked
	 * @param _newThingy Reference to the new thingy which it is associated with
	 */
	public UnlinkChainChangeEdit(SurfaceManager _surfaceManager, TextThingy _originalThingy, TextThingy _newThingy) {
		surfaceManager = _surfaceManager;
		originalThingy = _originalThingy;
		newThingy = _newThingy;
		// Parent and child are captured at construction, before any change, so undo can restore
		// them; a null original leaves both null.
		if (_originalThingy != null) {
			parentThingy = _originalThingy.getLinkParent();
			childThingy = _originalThingy.getLinkChild();
		}
	} /* UnlinkChainChangeEdit() */

	// ---------------------------------------------------------------------------

	/**
	 *  Redo an edit.
	 *
	 * @throws     CannotRedoException
	 */
	@Override
	public void redo()
		throws CannotRedoException {
		// Redo only detaches the original thingy and does not hand its links to the new thingy as
		// doEdit does.
		originalThingy.setLinkParent(null);
		originalThingy.setLinkChild(null);
		super.redo();
	} /* redo() */

	// ---------------------------------------------------------------------------

	/**
	 * Undo an edit
	 *
	 * @throws     CannotUndoException
	 */
	@Override
	public void undo()
		throws CannotUndoException {
		// Undo reattaches the original to its captured neighbours; any links the neighbours made
		// to the new thingy are overwritten on their side.
		if (parentThingy != null) {
			parentThingy.setLinkChild(originalThingy);
			originalThingy.setLinkParent(parentThingy);
		}
		if (childThingy != null) {
			childThingy.setLinkParent(originalThingy);
			originalThingy.setLinkChild(childThingy);
		}

		// The surface chain is rebuilt only when the original thingy is currently rendered on a
		// surface.
		Textbox textBox = (Textbox)surfaceManager.getRenderedComponent(originalThingy);
		if (textBox != null && textBox.getSurface() != null) {
			textBox.getSurface().getSurfaceLinkManager().buildChain(textBox);
		}
		super.undo();
	} /* undo() */

	// ---------------------------------------------------------------------------

	/**
	 *  Performs the actual edit
	 */
	public void doEdit() {
		// The original is detached first, then its neighbours are pointed at the new thingy in
		// both directions.
		originalThingy.setLinkParent(null);
		originalThingy.setLinkChild(null);
		if (parentThingy != null) {
			parentThingy.setLinkChild(newThingy);
			newThingy.setLinkParent(parentThingy);
		}
		if (childThingy != null) {
			childThingy.setLinkParent(newThingy);
			newThingy.setLinkChild(childThingy);
		}
	} /* doEdit() */

	// ---------------------------------------------------------------------------

	public TextThingy getParentThingy() {
		return parentThingy;
	} /* getParentThingy() */

	// ---------------------------------------------------------------------------

	/**
	 *  Sets a new parent thingy.
	 *
	 * @param parentThingy
	 */
	public void setParentThingy(TextThingy parentThingy) {
		// Replacing the captured parent changes what both doEdit and undo reconnect.
		this.parentThingy = parentThingy;
	} /* setParentThingy() */

	// ---------------------------------------------------------------------------

	public TextThingy getChildThingy() {
		return childThingy;
	} /* getChildThingy() */

	// ---------------------------------------------------------------------------

	/**
	 *  Sets a new child thingy.
	 *
	 * @param childThingy
	 */
	public void setChildThingy(TextThingy childThingy) {
		// Replacing the captured child changes what both doEdit and undo reconnect.
		this.childThingy = childThingy;
	} /* setChildThingy() */

	// ---------------------------------------------------------------------------
} /* class UnlinkChainChangeEdit */
