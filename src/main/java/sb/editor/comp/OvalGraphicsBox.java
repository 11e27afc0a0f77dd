/*
 * Oval shape box: the base fills and strokes the ellipse spanning the bounds, and only points
 * inside the ellipse count as move points.
 */
package sb.editor.comp;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import sb.model.GraphicsThingy;
import sb.ui.editor.Editor;

/**
 * An oval filling the component's bounds.
 */
public class OvalGraphicsBox extends GraphicsBox {

	public OvalGraphicsBox(Editor editor, GraphicsThingy thingy) {
		super(editor, thingy);
	}

	@Override
	protected Shape getShape() {
		return new Ellipse2D.Float(0, 0, getWidth(), getHeight());
	}

	@Override
	public boolean isMovePoint(java.awt.Point point) {
		return getShape().contains(point);
	}
}
