/*
 * Goes to the first page in the full-screen window: page 0 of the StudyGuideSurface in SG mode,
 * otherwise the inherited book-page behaviour. The window's pages are redrawn afterwards.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class FSFirstAction extends FirstBookPageAction  {
	
    public FSFirstAction(Editor editor) {
		super(editor);
	}
	
    @Override
    public void actionPerformed(ActionEvent e) {
        if (editor.getFullScreenWindow().getBook() == null) return;
        if (editor.getFullScreenWindow().isSGMode()){
            editor.getPagesHandler().turn(0,StudyGuideSurface.class);
        }else{
            super.actionPerformed(e);
        }
        editor.getFullScreenWindow().refreshPages();
    }

}
