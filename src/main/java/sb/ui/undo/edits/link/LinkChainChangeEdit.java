/*
 * Swaps one text item for another inside a link chain while keeping the same parent and child
 * neighbours. doEdit and redo link the new item between those neighbours; undo cuts the new item
 * loose and links the original back.
 */
package sb.ui.undo.edits.link;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.TextThingy;
import sb.ui.surface.SurfaceManager;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.SBAbstractEdit;

public class LinkChainChangeEdit extends SBAbstractEdit {

	protected SurfaceManager surfaceManager;
	protected TextThingy originalThingy;
	protected TextThingy newThingy;
	protected TextThingy parentThingy;
	protected TextThingy childThingy;
	
	public LinkChainChangeEdit(SurfaceManager surfaceManager, TextThingy originalThingy, TextThingy newThingy) {
		super();
		this.surfaceManager = surfaceManager;
		this.originalThingy = originalThingy;
		this.newThingy = newThingy;
		// The neighbours are read from the original at construction, so the edit must be built
		// before the chain changes; a null original leaves both unset.
		if (originalThingy != null) {
			parentThingy = originalThingy.getLinkParent();
			childThingy = originalThingy.getLinkChild();
		}
	}

	public void redo()
	throws CannotRedoException {
		linkToNeighbours(newThingy);
		Textbox textBox=(Textbox)surfaceManager.getRenderedComponent(newThingy);
		if (textBox != null && textBox.getSurface() != null) {
			// After relinking, the surface's link manager rebuilds the chain for the new item's
			// textbox, when that textbox is rendered on a surface.
			textBox.getSurface().getSurfaceLinkManager().buildChain(textBox);
		}
		
		super.redo();
	}

	public void undo()
	throws CannotUndoException {
		// Undo detaches the new item and relinks the original to its neighbours.
		newThingy.setLinkParent(null);
		newThingy.setLinkChild(null);
		linkToNeighbours(originalThingy);
		super.undo();
	}
	
	public void doEdit() {
		originalThingy.setLinkParent(null);
		originalThingy.setLinkChild(null);
		linkToNeighbours(newThingy);
	}

	/** Links the given item between the captured parent and child, where there are any. */
	private void linkToNeighbours(TextThingy thingy) {
		// A missing neighbour means the item sits at that end of the chain, so that side stays
		// unlinked.
		if (parentThingy != null) {
			parentThingy.setLinkChild(thingy);
			thingy.setLinkParent(parentThingy);
		}
		if (childThingy != null) {
			childThingy.setLinkParent(thingy);
			thingy.setLinkChild(childThingy);
		}
	}

	public TextThingy getParentThingy() {
		return parentThingy;
	}

	public void setParentThingy(TextThingy parentThingy) {
		this.parentThingy = parentThingy;
	}

	public TextThingy getChildThingy() {
		return childThingy;
	}

	public void setChildThingy(TextThingy childThingy) {
		this.childThingy = childThingy;
	}
	
	
}
