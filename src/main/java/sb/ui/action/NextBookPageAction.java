package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;

/**
 * Moves to the next pages in the Selnovik.
 */
public class NextBookPageAction extends SBAction {

    protected Editor editor;

    /**
     * Constructor.
     *
     * @param editor the Editor.
     */
    public NextBookPageAction(Editor editor) {
        this.editor = editor;
    }

    /**
     * Turns to the next pair of pages, stopping at the last page.
     */
    public void actionPerformed(ActionEvent e) {
        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            // In entire cover mode there are no page pairs to turn, so nothing happens.
            if (!editor.isEntireCover()) {
                // Pages are shown in pairs, so the next west page is two further on; for example
                // west page 4 of 6 pages gives 6, which is capped to 5.
                int nextindex = editor.getContentState().getWestPageIndex() + 2;
                if (nextindex > selnovik.getContent().getPages().size() - 1)
                    nextindex = selnovik.getContent().getPages().size() - 1;
                editor.getPagesHandler().turn(nextindex, BookletPageSurface.class);
            }
        }
    }

    @Override
    public String getIconKey() {
        return "sb.ui.PageNavigationToolBar.NextPage";
    }

    @Override
    public String getShortDescriptionKey() {
        return "tooltip.navigationToolbar.next";
    }

}
