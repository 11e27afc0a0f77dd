/*
 * Offers three zoom tools (zoom, zoom in and zoom out) in a popup under the toolbar button that
 * fires it. All three items share one ZoomListener. The listener tells the items apart by
 * comparing the event source with the item fields. It then sets the chosen tool on the action
 * manager, the toolbar and the editor, in that order.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.surface.SurfaceTool;
import sb.util.bundle.LocaleBundle;

/**
 * A ActionListener makes up hierarchy of action commands for zoom buttons in toolbars.
 */
public class ChangeZoomToolAction implements ActionListener {

    protected final Editor editor;
    protected final ThingyToolBar parentTb;
    protected final JPopupMenu popup = new JPopupMenu();
    ZoomListener zLst = new ZoomListener();
    JMenuItem miZoom = new JMenuItem(LocaleBundle.loadText("action.ChangeZoomToolAction.zoom"));
    JMenuItem miZoomIn = new JMenuItem(LocaleBundle.loadText("action.ChangeZoomToolAction.zoomIn"));
    JMenuItem miZoomOut = new JMenuItem(LocaleBundle.loadText("action.ChangeZoomToolAction.zoomOut"));

    public ChangeZoomToolAction(Editor editor, ThingyToolBar tb) {
        this.editor = editor;
        this.parentTb = tb;
        // initialize items to menu context

        miZoom.addActionListener(zLst);
        popup.add(miZoom);

        miZoomIn.addActionListener(zLst);
        popup.add(miZoomIn);

        miZoomOut.addActionListener(zLst);
        popup.add(miZoomOut);

    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() instanceof JComponent) {
            JComponent c = (JComponent) e.getSource();
            popup.show(c, 0, c.getY() + c.getHeight());
        }
    }

    protected class ZoomListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            // The editor's tool is cleared first, so an event from any other source leaves the
            // editor with no active tool.
            editor.setActiveTool(null);
            // Sources are matched by reference against the three item fields, which lets one
            // listener serve all three items.
            if (e.getSource() == miZoom) {
                editor.getActionManager().setActiveZoomTool(SurfaceTool.ZOOM);
                parentTb.setActiveTool(SurfaceTool.ZOOM);
                editor.setActiveTool(SurfaceTool.ZOOM);
            } else if (e.getSource() == miZoomIn) {
                editor.getActionManager().setActiveZoomTool(SurfaceTool.ZOOM_PLUS);
                parentTb.setActiveTool(SurfaceTool.ZOOM_PLUS);
                editor.setActiveTool(SurfaceTool.ZOOM_PLUS);
            } else if (e.getSource() == miZoomOut) {
                editor.getActionManager().setActiveZoomTool(SurfaceTool.ZOOM_MINUS);
                parentTb.setActiveTool(SurfaceTool.ZOOM_MINUS);
                editor.setActiveTool(SurfaceTool.ZOOM_MINUS);
            }
        }
    }
}
