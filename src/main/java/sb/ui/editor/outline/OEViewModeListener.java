package sb.ui.editor.outline;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

import sb.ui.action.ViewModeListener;
import sb.ui.editor.ViewModeToolbar;
import sb.ui.editor.tabpane.EditorTabPane;

public class OEViewModeListener extends ComponentAdapter 
		implements ViewModeListener, PropertyChangeListener {

	/**
	 * Starts at 300 and always holds the last split width, so a resize in Both mode can keep the
	 * divider's proportion.
	 */
	protected float prevSplitWidth = 300f;
	private EditorTabPane tabPane;
	private ViewModeToolbar toolbar;
	private boolean switching;
	
	
	public OEViewModeListener(EditorTabPane tabPane, ViewModeToolbar toolbar) {
		this.tabPane = tabPane;
		this.toolbar = toolbar;
	}
	
	public void componentResized(ComponentEvent e) {
		// Keeps the divider in place for the current view mode; in Both mode it is scaled with the split width.
		switching = true;
		switch(toolbar.getViewMode()) {
		case Book:
			tabPane.setDividerLocation(0);
			break;
		case StudyGuide:
			tabPane.setDividerLocation(tabPane.getSplitWidth());
			break;
		case Both:
			// Ratio of new to old width; at 300 to 450 a divider at 100 moves to 150. A zero or
			// infinite ratio leaves the divider alone.
			float pos = tabPane.getSplitWidth() / prevSplitWidth; 
			if(Float.compare(pos, 0f) > 0 && !Float.isInfinite(pos)) {
				int location = Math.round(tabPane.getDividerLocation() * pos);
				tabPane.setDividerLocation(location);
			}
			break;
		}
		switching = false;
		prevSplitWidth = tabPane.getSplitWidth();
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Called when the divider location of the tab pane changes.
		if(evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY) && !switching) {
			if(!toolbar.getViewMode().equals(ViewModeToolbar.ViewMode.Both)) {
				toolbar.setViewMode(ViewModeToolbar.ViewMode.Both);
			}
		}
	}

	public void viewModeChanged(ViewModeToolbar.ViewMode mode) {
		// Called for the toolbar when the user selects a different pageviewmode.
		switching = true;
		switch(mode) {
		case Book:
			tabPane.setDividerLocation(0);
			break;
		case StudyGuide:
			tabPane.setDividerLocation(tabPane.getSplitWidth());
			break;
		case Both:
			tabPane.setDividerLocation(tabPane.getSplitWidth()/2);
			break;
		}
		switching = false;
	}
}
