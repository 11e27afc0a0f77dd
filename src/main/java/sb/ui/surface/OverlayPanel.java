package sb.ui.surface;

import java.awt.Container;
import java.awt.Cursor;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.event.MouseInputListener;

/**
 * Class <b>OverlayPanel</b> is a container for a Component (normally another
 * container) that supports displaying a glass panel over the Component. The
 * glass panel is not opaque and is hidden until enabled; mouse events on it
 * go to the listener set with {@link #setGlassPaneEventHandler}.
 */
public class OverlayPanel
extends JPanel {

    /**
     * The glass panel is added before the wrapped container. In OverlayLayout the component at
     * index 0 is painted last, so the glass panel sits on top.
     */
    private GlassPanel glassPanel;

    protected Container container;

    private MouseInputListener listener;

    /**
     * Creates a new <code>OverlayPanel</code> with the specified
     * <code>Container</code>.
     * @param container
     *                the <code>Container</code> to be wrapped by this
     *                <code>OverlayPanel</code>
     */
    public OverlayPanel(Container container){
        // A null container is rejected because setContainer would later call remove on it and the
        // overlay would have nothing to cover.
        if (container == null)
            throw new IllegalArgumentException("container cannot be null");
        this.container = container;
        // OverlayLayout gives both children the same area, so the glass panel covers the container
        // exactly.
        setLayout(new OverlayLayout(this));
        glassPanel = new GlassPanel();
        glassPanel.setOpaque(false);
        // The glass panel starts hidden, and while it is hidden mouse events reach the wrapped
        // container.
        glassPanel.setVisible(false);
        add(glassPanel);
        add(container);
    }

    public void setGlassPaneEnabled(boolean enabled){
        glassPanel.setVisible(enabled);
    }

    /**
     * Returns the Container that is wrapped by this OverlayPanel.
     * @return the <code>Container</code> wrapped by this
     *         <code>OverlayPanel</code>
     */
    public Container getContainer(){
        return this.container;
    }

    /**
     * Sets the component that is wrapped by this OverlayPanel.
     * @param container
     *                the <code>Container</code> to be wrapped by this
     *                <code>OverlayPanel</code>
     */
    public void setContainer(Container container){
        if (container == null)
            throw new IllegalArgumentException("container cannot be null");
        remove(this.container);
        this.container = container;
        // The new container is appended after the glass panel, so the glass panel stays at index 0
        // and remains on top.
        add(this.container);
    }

    /**
     * Returns the <code>MouseInputListener</code> used by the glassPanel
     * component for this <code>OverlayPanel</code>.
     * @return the <code>MouseInputListener</code> for this
     *         <code>OverlayPanel</code>
     */
    public MouseInputListener getGlassPaneEventHandler(){
        return this.listener;
    }

    /**
     * Sets the <code>MouseInputListener</code> for the glassPanel component
     * for this <code>OverlayPanel</code>.
     * @param newlistener
     *                the <code>MouseInputListener</code> used by the glass
     *                pane.
     */
    public void setGlassPaneEventHandler(MouseInputListener newlistener){
        // The old listener is removed from both the mouse and the motion lists before the new one
        // is added, so it is never registered twice. On the first call the old listener is null,
        // and AWT ignores a null listener.
        glassPanel.removeMouseListener(this.listener);
        glassPanel.removeMouseMotionListener(this.listener);
        glassPanel.addMouseListener(newlistener);
        glassPanel.addMouseMotionListener(newlistener);
        this.listener = newlistener;
    }

    /**
     * Set the cursor to use with this glass pane.
     * @param cursor
     *                the <code>Cursor.</code>
     */
    public void setGlassPaneCursor(Cursor cursor){
        glassPanel.setCursor(cursor);
    }

    /**
     * Gets the glass panel layered on top of the wrapped container.
     * @return the <code>JPanel</code> which is the glass panel used in this
     *         <code>OverlayPanel</code>
     */
    public JPanel getGlassPanel(){
        return this.glassPanel;
    }

    /**
     * The panel laid over the wrapped container.
     */
    public class GlassPanel
    extends JPanel {

        /**
         * Returns the Container that is wrapped by this OverlayPanel.
         * @return the <code>Container</code> wrapped by this
         *         <code>OverlayPanel</code>
         */
        public Container getContainer(){
            return container;
        }
    }
}
