/*
 * Lets the user drag an insert tool from the toolbar onto the work surface. During a left-button
 * drag it activates the source button's tool on the SurfaceManager and relays each drag event to
 * it. On left release it finds the OverlayPanel under the cursor inside surfaceContainer. It then
 * replays the release to that panel's glass-pane handler as a press followed by a release, so
 * dropping acts like clicking there. Other mouse buttons and plain moves are ignored.
 */
package sb.ui.editor.toolbar;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import sb.ui.surface.OverlayPanel;
import sb.ui.surface.SurfaceManager;

/**
 * Handles drag n drop of items in the toolbar.
 * 
 */
public class ToolButtonDndListener extends MouseInputAdapter {
    private final Component surfaceContainer;
    private final SurfaceManager manager;
    
    
    public ToolButtonDndListener(Component surfaceContainer, SurfaceManager manager) {
        this.surfaceContainer = surfaceContainer;
        this.manager = manager;
    }
    
    
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        
        // The source must be a ToolButton; attaching this listener to any other component would
        // fail here on drag.
        ToolButton button = (ToolButton) e.getSource();
        // Set on every drag event, so the tool matches the button being dragged.
        manager.setActiveTool(button.getTool());
        manager.relayMouseDraggedEvent(e);
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
        // do nothing
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        
        Component comp = (Component) e.getSource();
        OverlayPanel panel = getOverlayPanel(e);
        // A drop outside any overlay panel does nothing.
        if (null == panel) { return; }
        // replay the release as a click on the overlay panel under the cursor
        MouseEvent event = SwingUtilities.convertMouseEvent(comp, e, panel);
        MouseInputListener handler = panel.getGlassPaneEventHandler();
        // Press must come before release so the handler sees a complete click at the drop point.
        handler.mousePressed(event);
        handler.mouseReleased(event);
    }
    
    /**
     * Converts the event point into surfaceContainer's coordinates and takes the deepest component
     * there. It returns that component, or its nearest OverlayPanel ancestor; a point with no
     * component, such as one outside the container, gives null.
     */
    private OverlayPanel getOverlayPanel(MouseEvent e) {
        Point point = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(),
                surfaceContainer);
        Component comp = SwingUtilities.getDeepestComponentAt(surfaceContainer, point.x, point.y);
        if (comp instanceof OverlayPanel) {
            return (OverlayPanel) comp;
        } else {
            if (null != comp) {
                Component parent = comp.getParent();
                while (null != parent) {
                    if (parent instanceof OverlayPanel) {
                        return (OverlayPanel) parent;
                    }
                    parent = parent.getParent();
                }
            }
        }
        return null;
    }
}
