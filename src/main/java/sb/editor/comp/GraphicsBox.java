package sb.editor.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

import sb.editor.comp.border.SBBorder;
import sb.model.LineStyle;
import sb.model.Thingy;
import sb.ui.editor.Editor;

/**
 * Component of a drawn shape (and base of the group box): the shape is filled with the thingy's
 * background colour and stroked in its line style and foreground colour.
 */
public class GraphicsBox extends ThingyComponentImpl {

	public GraphicsBox(Editor editor, Thingy thingy) {
		super(editor, thingy);
		// the shape draws its own line, so the border only marks the grab area
		setBorder(new SBBorder(this) {
		});
		// Not opaque, so what lies outside the shape shows through.
		setOpaque(false);
	}

	/**
	 * A shape without a line style of its own (a new one) is drawn one point wide; a style the
	 * user set, NONE included, stays.
	 */
	@Override
	public LineStyle getLineStyle() {
		LineStyle style = super.getLineStyle();
		return style == null ? LineStyle.ONE_POINT : style;
	}

	/**
	 * The shape in component coordinates, or null for a box that draws none (a group).
	 */
	protected Shape getShape() {
		return null;
	}

	@Override
	protected void drawBordersAndFill(Graphics g) {
		Shape shape = getShape();
		if (shape == null) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		// Without a background colour the shape stays unfilled and only its line is drawn.
		if (getThingy().getBackgroundColor() != null) {
			g2d.setColor(getThingy().getBackgroundColor());
			g2d.fill(shape);
		}
		// Drawn after the fill, so the line lies on top of it.
		new ShapeRenderer(shape, g2d).draw(getLineStyle(), getZoomFactor(), getForeground(), true);
	}

}
