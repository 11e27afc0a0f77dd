package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.DrawingToolBar;
import sb.ui.surface.SurfaceTool;

/**
 * The base class for all graphic insertion actions. Defines the default behaviour of the actions related to 
 * graphics insertion (selecting the tools). 
 * Also, contains methods for getting the connected tool button and default surface tool.
 * 
 * 
 */
public abstract  class InsertGraphicAction extends SBAction {

    protected final Editor editor;

    /**
     * Constructor with main initialization parameters.
     *
     * @param editor given editor interface 
     */        
    protected InsertGraphicAction(Editor editor) {
        this.editor = editor;
    }

    /**
     * Obtains the toolbar button corresponding to the current action. 
     *
     * @return the toolbar button
     */    
    public abstract JToggleButton getButton();

    /**
     * Gets the surface tool corresponding to the action. 
     *
     * @return the surface tool. 
     */    
    public abstract SurfaceTool getTool();

    /**
     *
     * Method which reacts to the graphic insertion action.
     * 
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {

        // Clicking the button that is already selected turns its tool off. Otherwise both toolbars
        // are reset first, so only one tool stays selected at a time.
        DrawingToolBar toolBar = editor.getDrawingToolBar();
            
        if (toolBar.getSelectedButton() != null && toolBar.getSelectedButton().equals(getButton())) {
            getButton().setSelected(false);            
            toolBar.setSelectedButton(null);
            editor.getSurfaceManager().setActiveTool(null);
        } else {
            editor.getThingyToolBar().reset();
            toolBar.reset();
            
            getButton().setSelected(true);
            toolBar.setSelectedButton(getButton());
            editor.getSurfaceManager().setActiveTool(getTool());
        }

    }

}
