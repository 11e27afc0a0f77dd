package sb.ui.action;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;

/**
 * Defines the oval insertion action for the components placed at the surface
 * or draft area.
 * 
 */
public class InsertOvalAction extends InsertGraphicAction {

    /**
     * Constructor with main initialization parameters.
     *
     * @param editor given editor interface reference
     */        
    public InsertOvalAction(Editor editor) {
        // Sets up the oval tool action for the given editor.
        super(editor);
    }

    /**
     * Obtains the graphic drawing oval button. 
     *
     * @return the graphic drawing oval button, located at the toolbar
     */
    @Override
    public JToggleButton getButton() {
        // Used by the base action to tell whether this tool is already selected.
        return editor.getDrawingToolBar().getOvalButton();
    }

    /**
     * Gets the surface tool corresponding to default oval insertion tool.
     *
     * @return the {@link sb.ui.surface.SurfaceTool} instance.
     */    
    @Override
    public SurfaceTool getTool() {
        // Becomes the active surface tool when the oval button is selected.
        return SurfaceTool.INSERT_OVAL;
    }

    /**
     * Defines the locale bundle key of the action.
     *
     * @return the locale bundle key of the action
     */
    @Override
    public String getActionKey() {
        return "tbr.btn.Oval";
    }

    /**
     * Defines the locale bundle key of the tooltip description.
     *
     * @return the locale bundle key of the short description
     */
    @Override
    public String getShortDescriptionKey() {
        return "tooltip.Oval";
    }
}
