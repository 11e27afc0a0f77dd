/*
 * Action that works out the last study guide page index from the active book's page list and asks
 * the editor's pages handler to turn there. It also supplies the icon and tooltip resource keys
 * for its button.
 */
package sb.ui.editor.studyguide;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

/**
 * This action turns to the last page of the study guide.
 */
public class LastStudyGuidePageAction extends SBAction {
    private final Editor editor;

    public LastStudyGuidePageAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        Selnovik selnovik = editor.getActiveBook();
        // The last index is the page count minus one, so a 10-page guide gives index 9.
        int i = selnovik.getStudyGuide().getPages().size() - 1;
        editor.getPagesHandler().turn(i, StudyGuideSurface.class);
    }

    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.LastPage";
    }

    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.nextLast";
    }

}
