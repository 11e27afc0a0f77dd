package sb.ui.action;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;

/**
 * Defines the line insertion action for the components placed at the surface
 * or draft area.
 * 
 */
public class InsertLineAction extends InsertGraphicAction {

    /**
     * Constructor with main initialization parameters.
     *
     * @param editor given editor interface reference
     */        
    public InsertLineAction(Editor editor) {
        // Sets up the line tool action for the given editor.
        super(editor);
    }

    /**
     * Obtains the graphic drawing line button from the graphic toolbar. 
     *
     * @return the graphic drawing line button from the graphic toolbar.
     */    
    @Override
    public JToggleButton getButton() {
        // Used by the base action to tell whether this tool is already selected.
        return editor.getDrawingToolBar().getLineButton();
    }

    /**
     * Gets the surface tool corresponding to default line insertion tool.
     *
     * @return the {@link sb.ui.surface.SurfaceTool} instance.
     */    
    @Override
    public SurfaceTool getTool() {
        // Becomes the active surface tool when the line button is selected.
        return SurfaceTool.INSERT_LINE;
    }

    /**
     * Defines the locale bundle key of the action.
     *
     * @return the locale bundle key of the action
     */
    @Override
    public String getActionKey() {
        return "tbr.btn.Line";
    }

    /**
     * Defines the locale bundle key of the tooltip description.
     *
     * @return the locale bundle key of the short description
     */
    @Override
    public String getShortDescriptionKey() {
        return "tooltip.Line";
    }
}
