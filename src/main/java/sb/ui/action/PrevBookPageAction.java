/*
 * Turns the editor back by one pair of booklet pages when a book is open and the entire cover is
 * not being shown.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;

public class PrevBookPageAction extends SBAction {
    protected Editor editor;

    public PrevBookPageAction(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null && !editor.isEntireCover()) {
            // The target is the west page index minus two: west index 4 turns to 2. West index 0
            // or 1 gives a negative target, so the west page is cleared before the turn.
            int previousindex = editor.getContentState().getWestPageIndex() - 2;
            if (previousindex < 0)
                editor.getContentState().setWestPage(null);
            editor.getPagesHandler().turn(previousindex, BookletPageSurface.class);
        }
    }

    @Override
    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.PreviousPage";
    }

    @Override
    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.previous";
    }
}
