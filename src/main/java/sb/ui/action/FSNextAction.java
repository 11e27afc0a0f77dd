/*
 * Advances the full-screen window by one view, using the study-guide booklet state in SG mode and
 * the inherited book-page step otherwise, then refreshes the window.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

/**
 * Go to the next BookPageSurface
 *
 */
public class FSNextAction extends NextBookPageAction {
    
    public FSNextAction(Editor editor) {
		super(editor);
	}
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (editor.getFullScreenWindow().getBook() == null) return;
        if (editor.getFullScreenWindow().isSGMode()){
            Selnovik book = editor.getActiveBook();
            BookletState state = editor.getStudyGuideState(book);
            if (editor.getSurfaceManager().isSGDoubleSided()) {
                // A double-sided view shows two pages, so the next view starts two after the west
                // page and is clamped to the last index: with west index 8 and 10 pages, 10 is
                // clamped to 9.
                int nextindex = state.getWestPageIndex() + 2;
                if (nextindex > book.getStudyGuide().getPages().size() -1) {
                    nextindex = book.getStudyGuide().getPages().size() -1;
                }
                editor.getPagesHandler().turn(nextindex,StudyGuideSurface.class);
            } else {
                editor.getPagesHandler().turn(state.getNextPageIndex(),StudyGuideSurface.class);
            }
        }else{
            super.actionPerformed(e);
        }
        editor.getFullScreenWindow().refreshPages();
    }
}
