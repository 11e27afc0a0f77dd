/*
 * Overrides create so this ShapeUtil produces a new, empty Rectangle2D.Float; everything else is
 * inherited.
 */
package sb.ui.surface.rubberband;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class Rectangle2DUtil extends ShapeUtil {

    @Override
    public Shape create() {
        return new Rectangle2D.Float();
    }
} // end Rectangle2DUtil
