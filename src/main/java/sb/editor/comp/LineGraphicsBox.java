package sb.editor.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

import sb.model.GraphicsThingy;
import sb.model.LineStyle;
import sb.widget.SLine2D;
import sb.ui.editor.Editor;

/**
 * A straight line across the component; the thingy's line direction says which corners or
 * edge midpoints it joins.
 */
public class LineGraphicsBox extends GraphicsBox {

	/** Pixels either side of the line that still count as on it. */
	private static final int TOLERANCE = 4;

	public LineGraphicsBox(Editor editor, GraphicsThingy thingy) {
		super(editor, thingy);
		// One outline object is reused; getOutline rewrites its end points on every call.
		outline = new SLine2D();
	}

	/**
	 * The line itself in surface coordinates, so rubber banding moves and sizes it as a line.
	 */
	@Override
	public Shape getOutline() {
		// Uses getX and getY, because the outline is in surface coordinates, unlike getShape.
		updateLine((Line2D) outline, getGraphicsThingy().getLineDirection(), getX(), getY(), getWidth(), getHeight());
		return outline;
	}

	public GraphicsThingy getGraphicsThingy() {
		return (GraphicsThingy) getThingy();
	}

	/**
	 * Sets the line's end points in the rectangle x, y, w, h: direction 0 is horizontal through
	 * the middle, 1 vertical through the middle, 2 from the top right to the bottom left corner
	 * and 8 (any other) from the top left to the bottom right corner.
	 */
	public static void updateLine(Line2D line, int direction, float x, float y, float w, float h) {
		// For example w = 100, h = 40 at 0, 0 with direction 0 gives the line from (0, 20) to
		// (100, 20).
		switch (direction) {
		case 0:
			line.setLine(x, y + h / 2, x + w, y + h / 2);
			break;
		case 1:
			line.setLine(x + w / 2, y, x + w / 2, y + h);
			break;
		case 2:
			line.setLine(x + w, y, x, y + h);
			break;
		default:
			line.setLine(x, y, x + w, y + h);
		}
	}

	@Override
	protected Shape getShape() {
		Line2D line = new Line2D.Float();
		// kept one pixel inside so the stroke is not cut at the component's edge
		updateLine(line, getGraphicsThingy().getLineDirection(), 1, 1,
				Math.max(0, getWidth() - 2), Math.max(0, getHeight() - 2));
		return line;
	}

	/**
	 * A line is only its stroke, so with the style NONE it is drawn one point wide too.
	 */
	private LineStyle getDrawnStyle() {
		LineStyle style = getLineStyle();
		return style == LineStyle.NONE ? LineStyle.ONE_POINT : style;
	}

	@Override
	protected void drawBordersAndFill(Graphics g) {
		// No fill, unlike GraphicsBox: a line has no inside.
		new ShapeRenderer(getShape(), (Graphics2D) g).draw(getDrawnStyle(), getZoomFactor(), getForeground(), true);
	}

	/**
	 * Whether the point, in component coordinates, lies on the drawn line.
	 */
	public boolean isOnLine(Point p) {
		// Half the drawn stroke width plus TOLERANCE: a style of size 2 at zoom 1.5 is 3 pixels
		// wide, so points up to 1.5 + 4 = 5.5 pixels from the line count.
		float half = getDrawnStyle().getSize() * getZoomFactor() / 2;
		return ((Line2D) getShape()).ptSegDist(p) <= half + TOLERANCE;
	}

	@Override
	public boolean isMovePoint(Point point) {
		// Only points near the line move it, not the rest of its bounding box.
		return isOnLine(point);
	}

	@Override
	public float getMinWidth() {
		// Zero minimums let a horizontal or vertical line be 0 pixels high or wide.
		return 0;
	}

	@Override
	public float getMinHeight() {
		return 0;
	}
}
