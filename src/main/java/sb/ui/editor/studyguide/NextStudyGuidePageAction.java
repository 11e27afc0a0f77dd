/*
 * Action that advances the study guide. In double-sided layout it moves by two pages from the west
 * page index in the book's study guide state and clamps the result to the last page. When the
 * layout is single-sided, or no book is active, it instead asks the book state's study guide state
 * for the next page index. Either way the pages handler performs the turn.
 */
package sb.ui.editor.studyguide;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class NextStudyGuidePageAction extends SBAction {
    private final Editor editor;

    public NextStudyGuidePageAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        Selnovik selnovik = editor.getActiveBook();
        if ((selnovik != null) && (editor.getSurfaceManager().isSGDoubleSided())) {
            // Example: in a 10-page guide, west page 3 gives 5, while west page 8 gives 10, which
            // the check below lowers to 9.
            int nextindex = editor.getStudyGuideState(selnovik).getWestPageIndex() + 2;
            if (nextindex > selnovik.getStudyGuide().getPages().size() - 1) {
                nextindex = selnovik.getStudyGuide().getPages().size() -1;
            }
            editor.getPagesHandler().turn(nextindex, StudyGuideSurface.class);
        } else {
            // This branch also runs when no book is active, and it reads the state through
            // getBookState rather than the book.
            int nextindex = editor.getBookState().getStudyGuideState().getNextPageIndex();
            editor.getPagesHandler().turn(nextindex, StudyGuideSurface.class);
        }
    }


    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.NextPage";
    }

    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.next";
    }
}
