/*
 * Moves a split pane's divider when the view mode changes: Book puts it at 0, StudyGuide at the
 * pane's full width, and Both at one third of the width, for example 300 for a 900-pixel pane. The
 * move is queued with invokeLater, and notifications are ignored while setUserCall(false) is in
 * effect.
 */
package sb.ui.editor;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import sb.ui.action.ViewModeListener;

public class EditorViewModeListener implements ViewModeListener {
	
	private JSplitPane splitPane;
	private boolean isUserCall = true;
	
	public EditorViewModeListener(final JSplitPane splitPane) {
		this.splitPane = splitPane;
	}
	
	@Override
	public void viewModeChanged(final ViewModeToolbar.ViewMode mode) {
		if (isUserCall()) {
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					switch (mode) {
						case Book:
							splitPane.setDividerLocation(0);
							break;
						case StudyGuide:
							splitPane.setDividerLocation(splitPane.getWidth());
							break;
						case Both:
							splitPane.setDividerLocation(splitPane.getWidth() / 3);
						default:
							// do nothing
							break;
					}
				}
			});
		}
	}
	
	public JSplitPane getSplitPane() {
		return splitPane;
	}
	
	public boolean isUserCall() {
		return isUserCall;
	}
	
	public void setUserCall(final boolean userCall) {
		isUserCall = userCall;
	}
}
