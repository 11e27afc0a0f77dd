package sb.ui.editor.patternview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import sb.editor.comp.AbstractSurfaceComponent;
import sb.ui.surface.Surface;
import sb.widget.SLine2D;

/**
 * The Class PatternViewDividerLine.
 *
 */
public class PatternViewDividerLine extends AbstractSurfaceComponent {

	/**
	 * Instantiates a new pattern view divider line.
	 */
	public PatternViewDividerLine() {
		super();
		setOpaque(true);
		// The outline has to be a Line2D, because getOutline casts it to one.
		outline = new SLine2D();
	}

	/**
	 * См. {@link JComponent#paintComponent(Graphics)}.
	 * 
	 * @param g
	 *            the g
	 */
	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		render(g);
	}

	/**
	 * Render.
	 * 
	 * @param g
	 *            the graphics object
	 */
	public void render(final Graphics g) {
		// get applicable dimensions
		setBounds(getX(), getY(), getWidth(), getHeight());

		// update the outline
		setOutline(getOutline());
		final Rectangle r = getBounds();

		final Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.LIGHT_GRAY);
		// Draws a horizontal line across the middle of the bounds, in component-local coordinates.
		g2.drawLine(0, r.height / 2, r.width, r.height / 2);
		// Disposes the Graphics passed in by paintComponent.
		g2.dispose();
	}

	/**
	 * Gets the x position of item.
	 * 
	 * @return the x
	 */
	@Override
	public int getX() {
		return 0;
	}

	/**
	 * Gets the height of this object independent of the configurable height of
	 * the component.
	 * 
	 * @return the height of this, measured normally and independent of
	 *         component
	 */
	@Override
	public int getHeight() {
		// A fixed 10 units scaled by zoom, so at zoom 1.5 the height is 15 pixels.
		return Math.round(10 * getZoomFactor());
	}

	/**
	 * Gets the width of this object independent of the configurable width of
	 * the component.
	 * 
	 * @return the width of this, measured normally and independent of
	 *         component
	 */
	@Override
	public int getWidth() {
		final Surface surface = getSurface();
		// Spans the full surface width. With no surface it falls back to the same 10-unit size as
		// the height.
		return surface != null ? surface.getWidth() : Math.round(10 * getZoomFactor());
	}

	/**
	 * See {@link Component#setSize(int, int)}.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	@Override
	public void setSize(final int width, final int height) {
		// The requested height is ignored, so the line keeps its zoom-scaled height.
		super.setSize(width, Math.round(10 * getZoomFactor()));
	}

	/**
	 * Sets the position; the line always starts at x = 0.
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public void setPosition(final int x, final int y) {
		// The x argument is ignored; the line always stays at the left edge.
		super.setLocation(0, y);
	}

	/**
	 * Gets the outline of this line.
	 * 
	 * @return Shape to conflict when dropping or moving additional components
	 */
	@Override
	public Shape getOutline() {
		((Line2D) outline).setLine(new Point(getX(), getY() + 1), new Point(getX() + getWidth(), getY() + 1));
		return outline;
	}
}
