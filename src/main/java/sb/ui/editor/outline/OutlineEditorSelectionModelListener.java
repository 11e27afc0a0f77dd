package sb.ui.editor.outline;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import sb.model.PageItem;

/**
 * <code>OutlineEditorSelectionModelListener</code> listens for selection changes and propagates
 * them down to the tree. StarBoard uses this to reflect the current selection in the tree.
 */
public class OutlineEditorSelectionModelListener implements PropertyChangeListener {
	/**
	 * Disabling lets callers change the editor selection without that change coming back into the
	 * tree.
	 */
	private boolean enabled = true;
	private OutlineEditorTree tree;
	private OutlineEditorTreeModel model;

	
	/**
	 * Constructs a new <code>OutlineEditorSelectionModelListener</code> object.
	 * 
	 * @param tree		the outline editor's tree
	 * @param model		the outline editor's model
	 */
	public OutlineEditorSelectionModelListener(OutlineEditorTree tree, OutlineEditorTreeModel model) {
		this.tree = tree;
		this.model = model;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if(model != null && enabled) {
			// Tree listeners are taken off while the tree is reselected, so the change is not sent
			// back to the page as a new selection.
			tree.removeOEListeners();
			tree.clearSelection();
            // Assumes the new value is always a non-null list of page items.
            List<PageItem> selections = (List<PageItem>)evt.getNewValue();
            // This loop only stops at the first item without a book; every item is still passed to
            // select.
            for(PageItem pageItem : selections) {
            	if(pageItem.getBook() == null) {
            		break;
            	}
            }
            tree.select(selections);
            // Not in a finally block, so an exception in select leaves the tree listeners removed.
            tree.restoreOEListeners();
        }
	}

	/**
	 * Gets if the listener is enabled.
	 * 
	 * @return		true if enabled; false if disabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets if the listener is enabled.
	 * 
	 * @param enabled		true to enable; false to disable the listener
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
