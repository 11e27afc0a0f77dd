/*
 * Callback for components that react when the toolbar's view mode changes.
 */
package sb.ui.action;

import sb.ui.editor.ViewModeToolbar;

public interface ViewModeListener
{
	public void viewModeChanged(ViewModeToolbar.ViewMode newMode);
}
