/*
 * Paints a selection border around a page-item component using that component's own line style,
 * foreground color and zoom factor, and reports insets wide enough to hold the stroke. paintBorder
 * passes the graphics to render, and render calls drawBorder, which outlines the inner rectangle
 * through ShapeRenderer. Both insets methods scale the line style size by zoom and round up.
 */
package sb.editor.comp.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ShapeRenderer;
import sb.model.LineStyle;
import sb.ui.textbox.TextboxScrollPane;

public class StyledSelectBorder extends SBBorder {
	protected static final LineStyle RESTRICT_STYLE = LineStyle.THREE_POINT;

	public StyledSelectBorder(PageItemComponent pic) {
		super(pic);
	}

	public PageItemComponent getPageItemComponent() {
		return (PageItemComponent) borderComponent;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		render((Graphics2D) g, new Rectangle(x, y, w, h));
	}

	/**
	 * Subclasses may override render; this version ignores bounds and takes the outline from
	 * getInnerRectangle inside drawBorder.
	 */
	protected void render(Graphics2D g2d, Rectangle bounds) {
		PageItemComponent pic = getPageItemComponent();
		drawBorder(g2d, pic.getLineStyle(), pic.getForeground());
	}

	public LineStyle getLineStyle() {
		return getPageItemComponent().getLineStyle();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Zoom stays 1 for any other component; e.g. size 1.5 at zoom 2 gives ceil(3.0) = 3 pixels
		// per side, and a null line style gives 0.
		double zoom = 1;
		if (c instanceof PageItemComponent) {
			zoom = ((PageItemComponent) c).getZoomFactor();
		} else if (c instanceof TextboxScrollPane) {
			zoom = ((TextboxScrollPane) c).getTextbox().getZoomFactor();
		}

		int borderInset = getLineStyle() == null ? 0 : (int) Math.ceil(getLineStyle().getSize()
				* zoom);

		return new Insets(borderInset, borderInset, borderInset, borderInset);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		double zoom = ((PageItemComponent) c).getZoomFactor();
		// Unlike the one-argument form, zoom below 1 is raised to 1 here, so at zoom 0.5 a size 3
		// line reserves 3 pixels rather than ceil(1.5) = 2.
		if (zoom < 1) {
			zoom = 1;
		}
		int lineSize = getLineStyle() == null ? 0 : (int) Math.ceil(getLineStyle().getSize()
				* zoom);

		// The caller's Insets object is filled and returned instead of allocating a new one.
		insets.bottom = lineSize;
		insets.left = lineSize;
		insets.top = lineSize;
		insets.right = lineSize;

		return insets;
	}

	protected void drawBorder(Graphics2D g2d, LineStyle style, Color lineColor) {
		// setRect copies the coordinates into a new float rectangle, so the shape handed to
		// ShapeRenderer is its own object.
		Rectangle2D shape = new Rectangle2D.Float();
		shape.setRect(getInnerRectangle());
		new ShapeRenderer(shape, g2d).draw(style, getPageItemComponent().getZoomFactor(),
				lineColor, false);
	}
}
