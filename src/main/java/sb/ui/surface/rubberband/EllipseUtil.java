/*
 * Overrides create so this ShapeUtil produces a new, empty Ellipse2D.Float.
 */
package sb.ui.surface.rubberband;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class EllipseUtil extends ShapeUtil {

    @Override
    public Shape create() {
        return new Ellipse2D.Float();
    }
} // end EllipseUtil
