/*
 * Jumps the booklet view to the last page of the active book's content. When the editor shows the
 * entire cover, the click does nothing.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;

public class LastBookPageAction extends SBAction {
	
	protected Editor editor;
	
	public LastBookPageAction(Editor editor) {
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e) {
		
		if(!editor.isEntireCover()) {
			Selnovik selnovik = editor.getActiveBook();
			// The last index is the size minus one, so a 12-page book turns to index 11.
			int lastindex = selnovik.getContent().getPages().size() - 1;
			editor.getPagesHandler().turn(lastindex, BookletPageSurface.class);
		}

	}
	
	@Override
	public String getIconKey() {
		return "sb.ui.PageNavigationToolBar.LastPage";
	}
	
	@Override
	public String getShortDescriptionKey() {
		return "tooltip.navigationToolbar.nextLast";
	}
    
}
