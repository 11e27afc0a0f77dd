/*
 * Wraps an optional image icon and paints it with a band of a changeable colour across its bottom
 * four pixels. The size comes from the wrapped icon, or is 16 by 16 when there is none, so the
 * stripe always has a width to fill.
 */
package sb.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;

/**
 * A tool icon with a stripe of the current colour along its bottom; no stripe while the colour
 * is null.
 */
public class ColorStripeIcon extends ImageIcon {

	private static final int STRIPE_HEIGHT = 4;

	private Color color;
	private final ImageIcon image;

	public ColorStripeIcon(Color color, ImageIcon image) {
		this.color = color;
		this.image = image;
		// Copying the image and description into this ImageIcon lets code that reads them through
		// ImageIcon see the wrapped icon's values. Without an image they stay unset.
		if (image != null && image.getImage() != null) {
			setImage(image.getImage());
			setDescription(image.getDescription());
		}
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getIconWidth() {
		return image == null ? 16 : image.getIconWidth();
	}

	public int getIconHeight() {
		return image == null ? 16 : image.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (image != null) {
			image.paintIcon(c, g, x, y);
		}
		if (color != null) {
			g.setColor(color);
			// For a 16-pixel-high icon the stripe covers rows y+12 to y+15, painted over the
			// image.
			g.fillRect(x, y + getIconHeight() - STRIPE_HEIGHT, getIconWidth(), STRIPE_HEIGHT);
		}
	}
}
