package sb.editor.comp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RectangularShape;

import sb.model.LineStyle;

/**
 * Strokes a shape in a page item's line style: its width scaled by zoom, dashed styles dashed and
 * multi styles as two parallel lines (the thick one outside for "UP", inside for "DOWN").
 */
public class ShapeRenderer {

	private final Shape shape;

	private final Graphics2D g2d;

	public ShapeRenderer(Shape shape, Graphics2D g2d) {
		this.shape = shape;
		this.g2d = g2d;
	}

	/**
	 * @param inside true draws the line inside the shape's frame, false outside of it; lines
	 *            are always stroked on their centre
	 */
	public void draw(LineStyle style, float zoom, Color color, boolean inside) {
		// Nothing is drawn for no style, NONE or a zero size.
		if (style == null || style == LineStyle.NONE || style.getSize() <= 0) {
			return;
		}
		float width = style.getSize() * zoom;
		String name = style.name();
		// The caller's stroke, colour and antialiasing are put back at the end.
		Stroke oldStroke = g2d.getStroke();
		Color oldColor = g2d.getColor();
		Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(color == null ? Color.BLACK : color);

		// Multi styles need a frame to inset, so on other shapes they are drawn as one solid
		// stroke.
		if (name.contains("MULTI") && shape instanceof RectangularShape) {
			// The thick line takes half the width and the thin one a third: width 6 with UP gives
			// outer 3 and inner 2, leaving a 1 pixel gap.
			float outer = name.endsWith("UP") ? width / 2 : width / 3;
			float inner = name.endsWith("DOWN") ? width / 2 : width / 3;
			stroke(outer / 2, outer, width, inside, false);
			stroke(width - inner / 2, inner, width, inside, false);
		} else {
			stroke(width / 2, width, width, inside, name.contains("DASH"));
		}

		g2d.setStroke(oldStroke);
		g2d.setColor(oldColor);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
	}

	/**
	 * @param centre distance of the stroke's centre from the band's outer edge
	 */
	private void stroke(float centre, float lineWidth, float bandWidth, boolean inside, boolean dashed) {
		// Dashes three line widths long with gaps of two, so the pattern scales with zoom.
		g2d.setStroke(dashed
				? new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
						new float[] { 3 * lineWidth, 2 * lineWidth }, 0f)
				: new BasicStroke(lineWidth));
		if (!(shape instanceof RectangularShape)) {
			g2d.draw(shape);
			return;
		}
		// Cloned so the caller's shape is left unchanged.
		RectangularShape r = (RectangularShape) ((RectangularShape) shape).clone();
		// Inside moves the frame in by centre; outside moves it out by bandWidth - centre. For
		// width 4 and centre 2 that is an inset of 2 or -2.
		double inset = inside ? centre : centre - bandWidth;
		r.setFrame(r.getX() + inset, r.getY() + inset, r.getWidth() - 2 * inset, r.getHeight() - 2 * inset);
		g2d.draw(r);
	}
}
