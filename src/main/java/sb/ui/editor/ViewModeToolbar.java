/*
 * Toolbar with three toggle buttons that choose whether the book, the study guide or both are
 * shown. A button click or a call to setViewMode stores the mode, selects exactly one matching
 * button, notifies listeners in the order they were registered, and then has the editor's state
 * manager reconfigure insert-idea. isBookShown and isSgShown are derived from the stored mode,
 * with Both counting as each.
 */
package sb.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import sb.ui.action.ViewModeListener;
import sb.widget.WidgetManager;

public class ViewModeToolbar
    extends JToolBar
{
    public enum ViewMode
    {
	    Book,
	    StudyGuide,
	    Both
    }

    protected JToggleButton btnBook = WidgetManager.getToolbarToggleButton("sb.ui.editor.tabpane.EditorTabPane.lblBookOE");
    protected JToggleButton btnSG = WidgetManager.getToolbarToggleButton("sb.ui.editor.tabpane.EditorTabPane.lblSGOE");
    protected JToggleButton btnBoth = WidgetManager.getToolbarToggleButton("sb.ui.editor.tabpane.EditorTabPane.lblBoth");
    protected Editor editor;
    /**
     * The constructor never calls select, so the buttons reflect this initial mode only after the
     * first setViewMode.
     */
    protected ViewMode viewMode = ViewMode.Book;
    /**
     * Duplicate registrations are prevented in addListener, so each listener is notified at most
     * once per change.
     */
    protected List<ViewModeListener> listeners = new LinkedList<>();

    public ViewModeToolbar(Editor editor)
    {
        this.editor = editor;
        btnBook.setFocusable(false);
        btnSG.setFocusable(false);
        btnBoth.setFocusable(false);

        ButtonsListener listener = new ButtonsListener();
	    btnBook.addActionListener(listener);
	    btnSG.addActionListener(listener);
	    btnBoth.addActionListener(listener);

	    // The left-to-right order is study guide, both, then book, with separators between them.
	    add(btnSG);
        add(new JToolBar.Separator());
        add(btnBoth);
	    add(new JToolBar.Separator());
        add(btnBook);
    }

    public ViewMode getViewMode()
    {
        return viewMode;
    }

    public void setViewMode(ViewMode mode)
    {
        // There is no check for an unchanged mode, so setting the current mode again still
        // notifies every listener.
        this.viewMode = mode;

        select(mode);
        fireEvent(mode);
        editor.getEditorStateManager().configureInsertIdea();
    }

    public void addListener(ViewModeListener listener)
    {
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }

    public void removeListener(ViewModeListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireEvent(ViewMode mode)
    {
        for (ViewModeListener listener : listeners) {
            listener.viewModeChanged(mode);
        }
    }

    private void select(ViewMode mode)
    {
	    btnSG.setSelected(mode == ViewMode.StudyGuide);
	    btnBoth.setSelected(mode == ViewMode.Both);
	    btnBook.setSelected(mode == ViewMode.Book);
    }

	public boolean isBookShown()
	{
		return viewMode == ViewMode.Book || viewMode == ViewMode.Both;
	}

	public boolean isSgShown()
	{
		return viewMode == ViewMode.StudyGuide || viewMode == ViewMode.Both;
	}

    private class ButtonsListener implements ActionListener
    {
	    public void actionPerformed(ActionEvent e)
	    {
		    // Any source other than the book or study-guide button selects Both.
		    if (e.getSource().equals(btnBook)) {
			    setViewMode(ViewMode.Book);
		    } else if (e.getSource().equals(btnSG)) {
			    setViewMode(ViewMode.StudyGuide);
		    } else {
			    setViewMode(ViewMode.Both);
		    }
	    }
    }
}
