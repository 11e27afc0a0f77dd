/*
 * Action that steps the study guide back. In double-sided layout it moves back two pages from the
 * west page index in the book's study guide state. When the layout is single-sided, or no book is
 * active, it asks the book state's study guide state for the previous page index. Either way the
 * pages handler performs the turn.
 */
package sb.ui.editor.studyguide;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class PrevStudyGuidePageAction extends SBAction {
    private final Editor editor;

    public PrevStudyGuidePageAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        Selnovik selnovik = editor.getActiveBook();
        if ((selnovik != null) && (editor.getSurfaceManager().isSGDoubleSided())) {
            // Example: west page 5 gives 3, which is the west page of the preceding spread.
            int nextindex = editor.getStudyGuideState(selnovik).getWestPageIndex() - 2;
            if (nextindex > selnovik.getStudyGuide().getPages().size() - 1) {
                nextindex = selnovik.getStudyGuide().getPages().size() -1;
            }
            editor.getPagesHandler().turn(nextindex, StudyGuideSurface.class);
        } else {
            // This branch also runs when no book is active, and it reads the state through
            // getBookState rather than the book.
            int i = editor.getBookState().getStudyGuideState().getPreviousPageIndex();
            editor.getPagesHandler().turn(i, StudyGuideSurface.class);
        }
    }

    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.PreviousPage";
    }

    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.previous";
    }

}
