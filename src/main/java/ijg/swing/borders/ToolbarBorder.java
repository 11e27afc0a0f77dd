/*
 * Gives a component a one-pixel margin on every side and, while unlocked, an extra 8-pixel strip
 * holding a grip of short shadow-coloured lines. The strip sits at the top of a vertical toolbar
 * and at the left of anything else. setLocked only stores the flag, so the new insets and painting
 * show at the next layout and repaint.
 */
package ijg.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Toolbar border; while unlocked it shows a grip at the toolbar's leading edge.
 */
public class ToolbarBorder extends AbstractBorder {
    protected static final int GRIP = 8;

    protected boolean locked;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        // All four sides are reset first, so values already in the passed Insets are overwritten,
        // never added to.
        insets.top = insets.left = insets.bottom = insets.right = 1;
        if (!locked) {
            if (isVertical(c)) {
                insets.top += GRIP;
            } else {
                insets.left += GRIP;
            }
        }
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color shadow = UIManager.getColor("controlShadow");
        g.setColor(shadow == null ? Color.GRAY : shadow);
        if (!locked) {
            boolean vertical = isVertical(c);
            int length = vertical ? width : height;
            // For example, a horizontal toolbar 30 high gets eight lines at i = 3, 6, ..., 24 (the
            // loop stops below 27), each running from x+3 to x+6 inside the grip strip.
            for (int i = 3; i < length - 3; i += 3) {
                if (vertical) {
                    g.drawLine(x + i, y + 3, x + i, y + GRIP - 2);
                } else {
                    g.drawLine(x + 3, y + i, x + GRIP - 2, y + i);
                }
            }
        }
    }

    protected boolean isVertical(Component c) {
        // Components that are not toolbars count as horizontal, so their grip is drawn at the
        // left.
        return c instanceof JToolBar && ((JToolBar) c).getOrientation() == JToolBar.VERTICAL;
    }
}
