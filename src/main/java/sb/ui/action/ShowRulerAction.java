/*
 * Shows or hides the rulers, the row and column headers of the table-top and study-guide scroll
 * panes, as set by a check box menu item. Showing moves the table-top scroll bars by 11 units and
 * sets each ruler's zoom from its surface; the menu item always ends with the final state.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JScrollPane;

import sb.ui.editor.Editor;
import sb.ui.editor.studyguide.StudyGuidePanel;

public class ShowRulerAction extends SBAction {

    private final Editor editor;

    public ShowRulerAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        // The event source must be a JCheckBoxMenuItem, or the cast fails.
        JCheckBoxMenuItem mit = (JCheckBoxMenuItem) e.getSource();
        showRulers(mit.isSelected());
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.View.Ruler";
    }

    public void showRulers(boolean showRulers) {
        // With no open book, showing is refused: the menu item is unticked and nothing else
        // changes; hiding still goes ahead.
        if (editor.getActiveBook() == null && showRulers) {
            editor.getEditorMenuBar().getRulerMenuItem().setSelected(false);
            return;
        }

        int vShift = 11;
        int hShift = vShift;

        JScrollPane tableTopSP = editor.getTableTopScrollPane();

        tableTopSP.getColumnHeader().setVisible(showRulers);
        tableTopSP.getRowHeader().setVisible(showRulers);

        if (showRulers) {
            // Negating makes value minus shift an addition: when showing, a scroll value of 100
            // becomes 111, and hiding later takes it back to 100.
            vShift = -vShift;
            hShift = -hShift;

            editor.getHorizontalRuler().setZoomFactor(editor.getSurfaceManager().getBookTableTopSurface().getZoomFactor());
            editor.getVerticalRuler().setZoomFactor(editor.getSurfaceManager().getBookTableTopSurface().getZoomFactor());

            // Study-guide rulers get a zoom only when the active book has a study guide, yet their
            // headers are toggled either way.
            if (editor.getActiveBook() != null && editor.getActiveBook().getStudyGuide() != null) {
                editor.getStudyGuidePanel().getHorizontalRuler().setZoomFactor(editor.getSurfaceManager().getStudyGuideSurface().getZoomFactor());
                editor.getStudyGuidePanel().getVerticalRuler().setZoomFactor(editor.getSurfaceManager().getStudyGuideSurface().getZoomFactor());
            }
        }

        int value = tableTopSP.getVerticalScrollBar().getValue() - vShift;

        // The scroll bar's range model clamps the value, so hiding at 0 stays at 0 rather than
        // going to -11.
        tableTopSP.getVerticalScrollBar().setValue(value);

        value = tableTopSP.getHorizontalScrollBar().getValue() - hShift;

        tableTopSP.getHorizontalScrollBar().setValue(value);

        StudyGuidePanel studyPane = editor.getStudyGuidePanel();

        studyPane.getStudyguideScrollPane().getColumnHeader().setVisible(showRulers);
        studyPane.getStudyguideScrollPane().getRowHeader().setVisible(showRulers);

        editor.getEditorMenuBar().getRulerMenuItem().setSelected(showRulers);
    }
}
