/*
 * Starts study-link mode for one selected item by giving it to the study link manager and then
 * switching the active tool to STUDY_LINK. A repeating thingy is refused with a warning dialog
 * that uses the editor's title. An empty or multiple selection does nothing.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;
import sb.util.bundle.LocaleBundle;

public class StudyLinkAction extends SBAction {

    private final Editor editor;

    public StudyLinkAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        List<PageItem> selection = editor.getSelectionModel().getSelections();
        if (selection.size() == 1) {
            PageItem pageItem = selection.get(0);
            // On refusal neither the link manager nor the active tool changes.
            if (pageItem instanceof Thingy && ((Thingy) pageItem).isRepeating()) {
                String message = LocaleBundle.getText("action.StudyLinkAction.RepeatingRestricted");
                JOptionPane.showMessageDialog(editor, message, editor.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            editor.getStudyLinkManager().setLinkableItem(pageItem);
            editor.setActiveTool(SurfaceTool.STUDY_LINK);
        }
    }

    @Override
    public String getActionKey() {
        return "action.StudyLinkAction";
    }
}
