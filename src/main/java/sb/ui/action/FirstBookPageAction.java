/*
 * Turns the editor to the booklet's first page and supplies the icon and tooltip keys for the
 * navigation toolbar.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;

public class FirstBookPageAction extends SBAction {
	
	protected Editor editor;
	
	public FirstBookPageAction(Editor editor) {
		this.editor = editor;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Does nothing while isEntireCover is true; otherwise it requests the first page as index
		// -1, not 0.
		if (!editor.isEntireCover())
			editor.getPagesHandler().turn(-1, BookletPageSurface.class);
	}
	
	@Override
	public String getIconKey() {
		return "sb.ui.PageNavigationToolBar.FirstPage";
	}
	
	@Override
	public String getShortDescriptionKey() {
		return "tooltip.navigationToolbar.previousFirst";
	}
	
}
