/*
 * Steps the full-screen window back one view, through the study-guide state in SG mode or the
 * inherited book-page action otherwise, then refreshes the window's pages.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

/**
 * Go to the previous BookPageSurface
 *
 */
public class FSPreviousAction extends PrevBookPageAction {
    
    public FSPreviousAction(Editor editor) {
		super(editor);
	}
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (editor.getFullScreenWindow().getBook() == null) return;
        if (editor.getFullScreenWindow().isSGMode()){
            int i;
            if (editor.getSurfaceManager().isSGDoubleSided()) {
                // In double-sided mode it turns to the page just before the current west page, so
                // a west index of 6 turns to 5.
                i = editor.getBookState().getStudyGuideState().getWestPageIndex() - 1;
            } else {
                i = editor.getBookState().getStudyGuideState().getPreviousPageIndex();
            }
            editor.getPagesHandler().turn(i,StudyGuideSurface.class);
        }else{
            super.actionPerformed(e);
        }
        editor.getFullScreenWindow().refreshPages();
    }
}
