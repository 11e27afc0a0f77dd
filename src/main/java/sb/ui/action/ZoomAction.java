/*
 * Switches the zoom tool on or off from any button bound to this action and keeps the zoom buttons
 * of the book and study-guide navigation toolbars in the same selected state. Turning zoom on
 * resets the drawing toolbar and makes the tool active on both the thingy toolbar and the editor.
 * Turning it off clears the editor's active tool.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.BookNavigationToolBar;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.surface.SurfaceTool;

public class ZoomAction extends SBAction {

    protected final Editor editor;
    private SurfaceTool tool;

    /** Creates an instance of an action that starts and stops 
     * the zooming tool.
     *
     * @param editor
     * @param tool
     */
    public ZoomAction(Editor editor, SurfaceTool tool) {
        super(true, false);
        this.editor = editor;
        setTool(tool);
        setProperties();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThingyToolBar toolBar = editor.getThingyToolBar();
        BookNavigationToolBar bookToolBar = editor.getBookNavigationToolBar();
        PageNavigationToolBar sgToolBar = editor.getStudyGuidePanel().getNavigationToolBar();
        AbstractButton button = (AbstractButton) e.getSource();

        // Only a deselected toggle button turns zoom off; a plain button or a selected toggle
        // always turns it on. The event source must be an AbstractButton, since it is cast without
        // a check.
        if (button instanceof JToggleButton && !button.isSelected()) {
            editor.setActiveTool(null);
            bookToolBar.getZoomButton().setSelected( false );
            sgToolBar.getZoomButton().setSelected( false );
        } else {
            editor.getDrawingToolBar().reset();
            toolBar.setActiveTool(getTool());
            bookToolBar.getZoomButton().setSelected( true );
            sgToolBar.getZoomButton().setSelected( true );
            editor.setActiveTool(getTool());
        }
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Zoom";
    }

    @Override
    public String getIconKey() {
        return "btn.Zoom";
    }

    @Override
    public String getShortDescriptionKey() {
        return "tooltip.Zoom";
    }

    public SurfaceTool getTool() {
        return tool;
    }

    /**
     * Replacing the tool affects only the next activation; a tool already active in the editor
     * stays there.
     */
    public void setTool(SurfaceTool tool) {
        this.tool = tool;
    }
}
