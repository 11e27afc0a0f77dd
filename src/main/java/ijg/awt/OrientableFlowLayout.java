/*
 * Lays out each visible child of a container one after another from the inset corner, each at its
 * preferred length along the axis and all at the same breadth across it: the largest preferred
 * breadth among them. The axis is read again on every size query and layout, so a change of
 * orientation shows the next time the container asks for either. Children are read from the
 * container each time and nothing is cached, so the two register methods have nothing to do.
 */
package ijg.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;

/**
 * Lays the visible components out in one row (horizontal) or one column (vertical), each at its
 * preferred size, stretched across the other axis to the largest one. Registered as a property
 * listener on a toolbar, it follows the toolbar's "orientation" changes.
 */
public class OrientableFlowLayout implements LayoutManager, PropertyChangeListener {
    protected int orientation;

    public OrientableFlowLayout(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("orientation".equals(evt.getPropertyName())) {
            // JToolBar fires "orientation" with an Integer holding its HORIZONTAL or VERTICAL
            // constant, which is unboxed and stored; other property names are ignored.
            setOrientation(((Integer) evt.getNewValue()).intValue());
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        int along = 0;
        int across = 0;
        for (Component comp : parent.getComponents()) {
            if (!comp.isVisible()) continue;
            Dimension d = comp.getPreferredSize();
            // For example, three horizontal buttons of 20x16, 30x16 and 24x20 give along 74 and
            // across 20, so with one-pixel insets the preferred size is 76x22.
            along += horizontal() ? d.width : d.height;
            across = Math.max(across, horizontal() ? d.height : d.width);
        }
        Insets in = parent.getInsets();
        return horizontal()
            ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
            : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        // Minimum equals preferred, so this layout never asks for less room than all children at
        // full size.
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        // Breadth comes from the preferred size, not the container's real size, so a toolbar
        // stretched wider still gives its children only the largest child's breadth.
        Dimension pref = preferredLayoutSize(parent);
        int x = in.left;
        int y = in.top;
        for (Component comp : parent.getComponents()) {
            if (!comp.isVisible()) continue;
            Dimension d = comp.getPreferredSize();
            if (horizontal()) {
                comp.setBounds(x, y, d.width, pref.height - in.top - in.bottom);
                x += d.width;
            } else {
                comp.setBounds(x, y, pref.width - in.left - in.right, d.height);
                y += d.height;
            }
        }
    }

    protected boolean horizontal() {
        // Any value other than JToolBar.HORIZONTAL, including VERTICAL, counts as vertical.
        return orientation == JToolBar.HORIZONTAL;
    }
}
