/*
 * On every resize, reapplies the toolbar's current view mode so the layout follows the new size.
 */
package sb.ui.editor;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class EditorDeviderUpdater extends ComponentAdapter {
	private ViewModeToolbar toolbar;


	EditorDeviderUpdater(ViewModeToolbar toolbar) {
		this.toolbar = toolbar;
	}
	

	public void componentResized(ComponentEvent e) {
		toolbar.setViewMode(toolbar.getViewMode());
	}
}
