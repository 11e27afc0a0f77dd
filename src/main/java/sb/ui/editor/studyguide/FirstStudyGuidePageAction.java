/*
 * Toolbar action that turns the study guide to page index 0. It does nothing while the editor is
 * in full screen, and it supplies the icon and tooltip resource keys for its button.
 */
package sb.ui.editor.studyguide;

import java.awt.event.ActionEvent;

import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;

public class FirstStudyGuidePageAction extends SBAction {
    private final Editor editor;

    public FirstStudyGuidePageAction(Editor editor){
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        // In full-screen mode the turn is skipped entirely.
        if (!editor.isFullScreen())
            editor.getPagesHandler().turn(0, StudyGuideSurface.class);
    }

    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.FirstPage";
    }

    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.previousFirst";
    }
}
