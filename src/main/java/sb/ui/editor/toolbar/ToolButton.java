/*
 * Toggle button for one insert tool. It carries its SurfaceTool, takes its behaviour and icon from
 * an InsertThingyAction, shows no text and listens to itself for drag gestures through the given
 * listener.
 */
package sb.ui.editor.toolbar;

import java.awt.Insets;

import javax.swing.JToggleButton;
import javax.swing.event.MouseInputListener;

import sb.ui.action.InsertThingyAction;
import sb.ui.surface.SurfaceTool;
import sb.util.Platform;
import sb.widget.WidgetManager;

/**
 * Buttons for different types of items that can be inserted on the
 * editor work panel.
 * 
 */
public class ToolButton extends JToggleButton {
    /**
     * No margin on Unix and 10 pixels on every side elsewhere. ThingyToolBar reuses it for its
     * keyword and web-link toggles.
     */
    public static final Insets BTN_INSETS = Platform.isUnix()
        ? new Insets(0, 0, 0, 0) // no margin on Unix
                : new Insets(10, 10, 10, 10);
    
    private final SurfaceTool tool;
    
    
    public ToolButton(SurfaceTool tool, InsertThingyAction action, MouseInputListener dragListener) {
        this.tool = tool;
        
        WidgetManager.localize(this);
        setAction(action);
        // The action's "id" value must be a String or null, otherwise this cast fails.
        setName((String)action.getValue("id"));
        // setAction copies the action's name as button text, so the text is cleared afterwards to
        // leave an icon-only button.
        setText("");
        setMargin(BTN_INSETS);
        
        setDragListener(dragListener);
    }
    
    /**
     * Registers the listener for both motion and button events; each call adds it again.
     */
    public void setDragListener(MouseInputListener dragListener) {
        addMouseMotionListener(dragListener);
        addMouseListener(dragListener);
    }
    
    public SurfaceTool getTool() {
        return tool;
    }
}
