package sb.widget;

import java.awt.geom.Line2D;

/**
 * Line shape of a line object. Directions as GraphicsThingy stores them: 0 horizontal,
 * 1 vertical, 2 from top-right to bottom-left, 8 from top-left to bottom-right.
 */
public class SLine2D extends Line2D.Float {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	public static final int RISING = 2;
	public static final int FALLING = 8;

	public static int detectDirection(Line2D line) {
		double dx = line.getX2() - line.getX1();
		double dy = line.getY2() - line.getY1();
		// Tested before dx, so a zero-length line counts as horizontal.
		if (dy == 0) {
			return HORIZONTAL;
		}
		if (dx == 0) {
			return VERTICAL;
		}
		// Screen y grows downward, so dx and dy of the same sign run from top-left to
		// bottom-right.
		return dx * dy > 0 ? FALLING : RISING;
	}
}
