package sb.editor.comp;

import java.awt.Graphics;
import java.awt.Insets;

import sb.editor.comp.border.StyledSelectBorder;
import sb.model.GraphicsThingy;
import sb.ui.editor.Editor;

/**
 * A rectangle: its line is the styled border, its inside is filled with the background colour.
 */
public class RectangleGraphicsBox extends GraphicsBox {

	public RectangleGraphicsBox(Editor editor, GraphicsThingy thingy) {
		super(editor, thingy);
		// Replaces the plain border set by GraphicsBox; here the styled border draws the line.
		setBorder(new StyledSelectBorder(this));
	}

	@Override
	protected void drawBordersAndFill(Graphics g) {
		if (getThingy().getBackgroundColor() == null) {
			return;
		}
		// Filled inside the insets so the fill does not cover the border's line.
		Insets in = getBorder().getBorderInsets(this);
		g.setColor(getThingy().getBackgroundColor());
		g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}
}
