package sb.ui.undo.edits.link;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.PageItemComponent;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.AddDeleteComponentEdit;

/**
 *  This class is for keeping track of unlink edits
 *  that are used for deleting by delete key
 *
 */
public class UnlinkByDelete
extends CompoundUnlinkEdit {

	/**
	 *  Undo the unlinking.
	 */
	@Override
	public void undo()
		throws CannotUndoException {

		// The chain held by each deleted textbox is cleared before the compound undo restores the
		// components.
		clearLinkedState();
		// undo the edit
		super.undo();
	} /* undo() */

	// ---------------------------------------------------------------------------

	/**
	 *  Returns the presentation name of the edit.
	 */
	@Override
	public String getPresentationName() {
		boolean found = false;
		UndoableEdit edit;
		AddDeleteComponentEdit comp = null;
		Vector<UndoableEdit> vect = edits;
		Iterator<UndoableEdit> it = vect.iterator();

		// The name comes from the first add or delete component edit in the compound; if there is
		// none, the compound's own name is used.
		while (!found && it.hasNext()) {
			edit = it.next();
			if (edit instanceof AddDeleteComponentEdit) {
				found = true;
				comp = (AddDeleteComponentEdit)edit;
			}
		}

		if (found) {
			return comp.getPresentationName();
		} else {
			return super.getPresentationName();
		}
	} /* getPresentationName() */

	// ---------------------------------------------------------------------------

	protected void clearLinkedState() {
		for (UndoableEdit edit : edits) {
			// we need to find the delete edit so we can get the textbox
			if (edit instanceof AddDeleteComponentEdit) {
				AddDeleteComponentEdit addEdit = (AddDeleteComponentEdit)edit;
				PageItemComponent comp = addEdit.getInteractiveComponent();
				if (comp instanceof Textbox) {
					((Textbox)comp).setChain(null);
				}
			}
		}
	} /* clearLinkedState() */
	
	// ---------------------------------------------------------------------------
} /* class UnlinkByDelete */
