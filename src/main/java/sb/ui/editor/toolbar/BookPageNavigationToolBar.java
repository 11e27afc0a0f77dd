/*
 * Adapts the generic page navigation toolbar to the book view. It supplies the book-page actions
 * from the editor's action manager, the tabletop zoom command, a page-number listener and the
 * active book's page count. These are overrides of the base class's protected hooks, so the base
 * class decides when each is read.
 */
package sb.ui.editor.toolbar;

import java.awt.event.MouseListener;

import javax.swing.Action;

import sb.ui.action.DisplayBookPageNumbersListener;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.ZoomCommand;

/**
 * Simple container for the book view's toolbar
 *
 */
public class BookPageNavigationToolBar extends PageNavigationToolBar {

    /**
     * Default constructor
     *
     * @param editor parent editor
     */
    public BookPageNavigationToolBar(Editor editor) {
        super(editor);
    }

    @Override
    protected MouseListener getPageNumberListener() {
        return new DisplayBookPageNumbersListener(editor, false);
    }

    @Override
    protected Action getFirstPageAction() {
        return editor.getActionManager().getFirstBookPage();
    }

    @Override
    protected Action getPrevPageAction() {
        return editor.getActionManager().getPrevBookPage();
    }

    @Override
    protected Action getNextPageAction() {
        return editor.getActionManager().getNextBookPage();
    }

    @Override
    protected Action getLastPageAction() {
        return editor.getActionManager().getLastBookPage();
    }

    @Override
    protected ZoomCommand getZoomCommand() {
        return editor.getTabletopZoomCommand();
    }

    @Override
    protected int getPageCount() {
        // The count is the size of the active book's page list, so an active book with content
        // must exist whenever this is called.
        return editor.getActiveBook().getContent().getPages().size();
    }

    /**
     * The book view is always treated as double-sided
     */
    @Override
    public boolean isDoubleSided() {
        // Returns true regardless of the book or its page count.
        return true;
    }

    /**
     * Updates the status of the navigation buttons
     *
     * @param index index of the page
     */
    @Override
    public void setButtonStatus(int index) {
        // The base class sets the button states first, so the entire-cover check below can
        // override them.
        super.setButtonStatus(index);
        // In entire-cover mode all four navigation buttons end up disabled, whatever the page
        // index.
        if (editor.isEntireCover()) {
            getPreviousButton().setEnabled(false);
            getFirstButton().setEnabled(false);
            getNextButton().setEnabled(false);
            getLastButton().setEnabled(false);
        }
    }

}
