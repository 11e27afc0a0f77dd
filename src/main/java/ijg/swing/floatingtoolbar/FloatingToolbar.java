/*
 * A JToolBar that lays out its children with OrientableFlowLayout and, when its orientation
 * changes, swaps linked component pairs so each orientation shows its own member of a pair. The
 * constructor takes the layout JToolBar installed off the property-change listeners, then
 * registers the new layout and a SubstitutionsHandler as listeners. It starts locked.
 * addWithSubstitution links a pair through client properties. On each "orientation" event, the
 * handler reads those links to remove one member of a pair and add the other.
 * ToolbarContentMouseHandler and ToolbarTransferHandler read the locked flag to decide whether
 * drags and drops are allowed.
 */
package ijg.swing.floatingtoolbar;

import ijg.awt.OrientableFlowLayout;
import ijg.swing.borders.ToolbarBorder;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * Extension of JToolbar, that supports 'floating' in all directions
 * and container replacement at runtime
 */
public class FloatingToolbar extends JToolBar {

    /**
     * Client-property key set only on the horizontal member of a pair; its value is the component
     * to show when the toolbar is vertical.
     */
    public static final String VERTICAL_SUBSTITUTION = "VerticalSubstitution";
    /**
     * Client-property key set only on the vertical member of a pair; its value is the component to
     * show when the toolbar is horizontal.
     */
    public static final String HORIZONTAL_SUBSTITUTION = "HorizontalSubstitution";

    /**
     * When true, the toolbar cannot float and drag/drop rearranging is refused; the constructor
     * sets it to true.
     */
    protected boolean locked;

    public FloatingToolbar() {
        this(JToolBar.HORIZONTAL);
    }
    public FloatingToolbar(int orientation) {
        this(null, orientation);
    }

    public FloatingToolbar(String name) {
        this(name, JToolBar.HORIZONTAL);
    }
    
    public FloatingToolbar(String name, int orientation) {
        super(name, orientation);
        // JToolBar installs a layout that listens to property changes; it is removed from the
        // listeners so it stops reacting once it is no longer the layout.
        if ( getLayout() instanceof PropertyChangeListener ) { // if present default flow-layout
            removePropertyChangeListener((PropertyChangeListener) getLayout());
        }
        // replace with OrientableFlowLayout
        OrientableFlowLayout layout = new OrientableFlowLayout(orientation);
        setLayout(layout);
        addPropertyChangeListener(layout);
        addPropertyChangeListener(new SubstitutionsHandler());
        // Starting locked installs a ToolbarBorder and turns floating off.
        setLocked(true);
    }

    /**
     * Adds a component together with its replacement. The component is shown
     * while the toolbar is horizontal, the replacement while it is vertical.
     * @param comp Component to be added to toolbar
     * @param substitution to comp replacement Component
     * @return added Component reference
     */
    public Component addWithSubstitution(JComponent comp, JComponent substitution) {
        // Both members of the pair carry the same name.
        substitution.setName(comp.getName());
        // Each side stores only the opposite link, so the handler swaps comp out only when turning
        // vertical and substitution out only when turning horizontal.
        comp.putClientProperty(VERTICAL_SUBSTITUTION, substitution);
        substitution.putClientProperty(HORIZONTAL_SUBSTITUTION, comp);
        // Only one member of the pair is added, chosen by the current orientation; the other stays
        // without a parent until the orientation changes.
        if ( getOrientation() == JToolBar.HORIZONTAL ) {
            return super.add(comp);
        } else {
            return super.add(substitution);
        }
    }
    
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;

        Border border = getBorder();
        // An existing ToolbarBorder is updated in place; a null or any other border is replaced by
        // a new ToolbarBorder.
        if ( border == null || !(border instanceof ToolbarBorder)) {
            border = new ToolbarBorder();
        }
        ((ToolbarBorder)border).setLocked(locked);
        setBorder(border);
        // Floating is always the inverse of the lock, so a locked toolbar cannot be torn off.
        setFloatable(!locked);

        // The border's locked state may change its insets and look, so layout and painting are
        // refreshed.
        revalidate();
        repaint();
    }





    // implements the 'replacement components' feature: when components are
    // arranged vertically, a composite symbol replaces enclosed sub-components.
    /**
     * Dynamic change replacements logic
     */
    public static class SubstitutionsHandler implements PropertyChangeListener {
        /**
         * Rebuilds the children from a snapshot array, in their original order. Adding a component
         * that is already a child moves it to the end, so re-adding every child keeps the order
         * while linked members take the place of their partners. Example: [A, B linked to B', C]
         * turning vertical becomes [A, B', C].
         */
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if ( name.equals("orientation") ) {
                int o = ((Integer)evt.getNewValue()).intValue();
                JToolBar toolbar = (JToolBar) evt.getSource();
                Component[] comps = toolbar.getComponents();
                if ( o == JToolBar.VERTICAL ) {
                    for (int i = 0; i < comps.length; i++) {
                        // Assumes every child is a JComponent, because the links are stored as
                        // client properties.
                        JComponent component = (JComponent) comps[i];
                        JComponent substitution = (JComponent) component.getClientProperty(VERTICAL_SUBSTITUTION);
                        if ( substitution != null ) {
                            toolbar.remove(component);
                            component = substitution;
                        }
                        toolbar.add(component);
                    }
                } else {
                    for (int i = 0; i < comps.length; i++) {
                        JComponent component = (JComponent) comps[i];
                        JComponent substitution = (JComponent) component.getClientProperty(HORIZONTAL_SUBSTITUTION);
                        if ( substitution != null ) {
                            toolbar.remove(component);
                            component = substitution;
                        }
                        toolbar.add(component);
                    }
                }
                // Lays out the rebuilt children at once.
                toolbar.validate();
            }
        }
    }



}
