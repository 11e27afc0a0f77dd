/*
 * Replays a compound of link edits that contains a group edit. The group edit's immediate surface
 * updates are held back until every member edit has run, and then the surfaces are updated once.
 * The compound's display name comes from its group edit.
 */
package sb.ui.undo.edits.link;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import sb.ui.undo.edits.group.BaseGroupEdit;

public class ChangeLinkByGroup extends CompoundUnlinkEdit {

	@Override
	public void redo() throws CannotRedoException {
		BaseGroupEdit groupEdit = null;
		for (UndoableEdit edit : edits) {
			if (edit instanceof BaseGroupEdit) {
				groupEdit = (BaseGroupEdit)edit;
				groupEdit.setUpdateImmediately(false);
			}
		}
		// The superclass sorts the member edits by kind before running them.
		super.redo();
		if (groupEdit != null) {
			groupEdit.setUpdateImmediately(true);
			groupEdit.updateSurfaces();
		}
		
	}

	@Override
	public void undo() throws CannotUndoException {
		BaseGroupEdit groupEdit = null;
		for (UndoableEdit edit : edits) {
			if (edit instanceof BaseGroupEdit) {
				groupEdit = (BaseGroupEdit)edit;
				groupEdit.setUpdateImmediately(false);
			}
		}
		super.undo();
		if (groupEdit != null) {
			groupEdit.setUpdateImmediately(true);
			groupEdit.updateSurfaces();
		}
	}

	@Override
	public String getPresentationName() {
		// The first group edit found supplies the name; otherwise the compound's own name is used.
		for (UndoableEdit edit : edits) {
			if (edit instanceof BaseGroupEdit)
				return edit.getPresentationName();
		}
		return super.getPresentationName();
	}

}
