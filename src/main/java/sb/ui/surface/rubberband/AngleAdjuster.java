package sb.ui.surface.rubberband;

import java.awt.Dimension;

/*
    This class has the following job: determine the angle
    between the origin and the adjust point of a move,
    and then adjust that angle to an absolute multiple of
    45 degrees; then return the displacement vector
    that would cause that angle to be so.
*/
public class AngleAdjuster {

    /**
     * A 45 degree step; getDirection snaps angles to multiples of this.
     */
    private static final double interval = Math.PI / 4.0;

    /* dim is the displacement vector beween the original point of
        the rubberband/resize operation and the second point.
        This method gets the 45 degree multiple angle, then
        returns a copy of dim with the angle-satisfying values
        (compared to the original dim values).
    */
    public static Dimension getAdjustedDimension(Dimension dim) {

        Dimension adj = new Dimension(dim);
        // Direction is taken from the raw dim; the switch below then zeroes one axis or sets both
        // to the shorter side.
        int dir = getDirection(dim);
        int width = Math.abs(dim.width);
        int height = Math.abs(dim.height);

        switch (dir) {
            case 1: // N
            case 5: // S
                adj.width = 0;
                break;
            case 2: // NE
                // Diagonals use the shorter leg so the snapped vector never reaches past the
                // cursor, e.g. (30, -10) becomes (10, -10).
                adj.width = Math.min(width, height);
                adj.height = -1 * Math.min(width, height);
                break;
            case 3: // E
            case 7: // W
                adj.height = 0;
                break;
            case 4: // SE
                adj.width = Math.min(width, height);
                adj.height = Math.min(width, height);
                break;
            case 6: // SW
                adj.width = -1 * Math.min(width, height);
                adj.height = Math.min(width, height);
                break;
            case 8: // NW
                adj.width = -1 * Math.min(width, height);
                adj.height = -1 * Math.min(width, height);
                break;
            // getDirection only returns 1 to 8, so this branch is never reached.
            default:
        }

        return adj;

    } // end method getAdjustedDimension

    /* get the direction the dim vector points: N/S/E/W/NE/SE/SW/NW
        (1 = N, 2 = NE, 3 = E, 4 = SE, 5 = S, 6 = SW, 7 = W, 8 = NW)
        based on the assumption that the origin is NW.
    */
    public static int getDirection(Dimension dim) {

        int width = Math.abs(dim.width);
        int height = Math.abs(dim.height);

        // Absolute values keep the angle in 0..90 degrees. A zero width divides to infinity,
        // giving atan of PI/2, so a purely vertical move still snaps to 90.
        double angle = (double)  Math.atan((double) height / width);
        // Rounds to the nearest 45 degree multiple, e.g. 30 degrees has error 30 and is rounded
        // down to 45 minus 45, giving 0.
        double error = angle % interval;
        if (error > (interval / 2.0)) {
            angle = angle + (interval - error);
        } else {
            angle = angle - error;
        }
        int iangle = (int) Math.toDegrees(angle);
        // 0 and 90 both mean a straight move; which axis wins is decided by the larger magnitude.
        if (iangle % 90 == 0) {
            // A tie, including a zero vector, falls to the vertical branch, and a zero height
            // there counts as north.
            if (width > height) {
                if (dim.width > 0) {
                    return 3;
                } else {
                    return 7;
                }
            } else {
                if (dim.height > 0) {
                    return 5;
                } else {
                    return 1;
                }
            }
        } else {
            if (dim.height > 0) {
                if (dim.width > 0) {
                    return 4;
                } else {
                    return 6;
                }
            } else {
                if (dim.width > 0) {
                    return 2;
                } else {
                    return 8;
                }
            }
        }

    } // end method getDirection


} // end class AngleAdjuster
