/*
 * Orders the member edits of a compound link or unlink change by kind before each redo or undo.
 */
package sb.ui.undo.edits.link;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

public abstract class CompoundUnlinkEdit extends CompoundEdit {
	private  static final LinkEditsComparator editsComparator = new LinkEditsComparator();

	protected CompoundUnlinkEdit() {
		super();
	}

	public void redo() throws CannotRedoException {
		// The sort is stable, so edits of equal rank keep their recorded order.
		Collections.sort(this.edits, editsComparator);
		super.redo();
	}

	public void undo() throws CannotUndoException {
		Collections.sort(this.edits, editsComparator);
		super.undo();
	}
	
	/**
	 * With undo true, higher ranks sort first: text link and unlink edits and unlink chain changes
	 * rank 3, other edits rank 2, and link chain changes rank 1. CompoundEdit redoes in list order
	 * and undoes in reverse, so rank 3 edits are redone first and undone last.
	 */
	public static class LinkEditsComparator implements Comparator {
		protected boolean undo=true;
		public int compare(Object o1, Object o2) {
			int rank1;
			if ((o1 instanceof LinkUnlinkTextboxEdit)
					|| (o1 instanceof UnlinkChainChangeEdit)) {
				rank1 = 3;
			} else if (o1 instanceof LinkChainChangeEdit) {
				rank1 = 1;
			} else {
				rank1 = 2;
			}
			int rank2;
			if ((o2 instanceof LinkUnlinkTextboxEdit)
					|| (o2 instanceof UnlinkChainChangeEdit)) {
				rank2 = 3;
			} else if (o2 instanceof LinkChainChangeEdit) {
				rank2 = 1;
			} else {
				rank2 = 2;
			}
			if (rank1 > rank2) {
				return undo ? -1 : 1;
			} else if (rank1 < rank2) {
				return undo ? 1 : -1;
			}
			return 0;
		}
		
		public boolean isUndo() {
			return undo;
		}
		
		public void setUndo(boolean undo) {
			this.undo=undo;
		}
		
	}
}
