/*
 * Goes to the last page in the full-screen window, delegating to the book-page action outside SG
 * mode and refreshing the window's pages in both cases.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class FSLastAction extends LastBookPageAction {
	
    public FSLastAction(Editor editor) {
		super(editor);
	}
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (editor.getFullScreenWindow().getBook() == null) return;
        if (editor.getFullScreenWindow().isSGMode()){
            Selnovik selnovik = editor.getActiveBook();
            // The last study guide index is the page count minus one, so with 10 pages it turns to
            // page 9.
            int i = selnovik.getStudyGuide().getPages().size() - 1;
            editor.getPagesHandler().turn(i,StudyGuideSurface.class);
        }else{
            super.actionPerformed(e);
        }
        editor.getFullScreenWindow().refreshPages();
    }
    
}
