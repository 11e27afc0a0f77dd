/*
 * Paints a solid rectangle of one fixed colour and size, with a gray one-pixel frame over its
 * outer edge. The colour stays readable through getColor.
 */
package sb.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A framed square of one colour, for the colour buttons of the colour dialog.
 */
public class ColorButtonIcon implements Icon {

	private final int width;
	private final int height;
	private final Color color;

	public ColorButtonIcon(int width, int height, Color color) {
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setColor(Color.gray);
		// drawRect covers one pixel more than its width and height, so for a 16 by 16 icon
		// drawRect(x, y, 15, 15) ends on the last filled column and row.
		g.drawRect(x, y, width - 1, height - 1);
	}
}
