package sb.editor.comp;

import java.awt.Graphics2D;
import java.awt.Shape;

public class ShapeRenderer {
	public ShapeRenderer(Shape shape, Graphics2D g2d) {
	}
}
