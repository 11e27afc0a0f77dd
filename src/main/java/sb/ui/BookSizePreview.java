/*
 * A panel that draws a sample sheet image with the book's page width above it and the page height
 * beside it. The layout's inch values are converted to centimetres for metric layouts and kept in
 * inches otherwise. setBookLayout must run before the first paint, since painting reads the layout
 * and recomputes both labels each time.
 */
package sb.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import sb.model.Layout;
import sb.model.Units;
import sb.util.bundle.LocaleBundle;

/**
 * Book size preview panel.
 */
public class BookSizePreview extends JPanel {
	protected Units	units	= Units.INCH;
	protected int	paperWidth;
	protected int	paperHeight;
	protected String	textPaperWidth	= "";
	protected String	textPaperHeight	= "";
	protected Layout	layout;
	protected ImageIcon	sheetPreviewImg	= LocaleBundle.loadImageIcon("dlg.BookSetup.SheetPreview");
	protected ImageIcon	imgTall	= LocaleBundle.loadImageIcon("dlg.NewBookPreview");
	protected ImageIcon	imgWide	= LocaleBundle.loadImageIcon("dlg.NewBookPreviewL");
	protected boolean isPortrait = true;

	public void setBookLayout(Layout layout) {
		this.layout = layout;
		// Units follow the layout: a metric layout picks CM, any other picks INCH.
		this.units = layout.isMetric() ? Units.CM : Units.INCH;
		checkPaperSize();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintPreview(g);
	}

	private void paintPreview(Graphics g) {
		checkPaperSize();
		int sw = g.getFontMetrics().stringWidth(textPaperWidth);
		int sh = g.getFontMetrics().getHeight();
		// Centres the width label: a 200-pixel-wide panel with a 40-pixel string gives x = 80.
		int x = (getWidth() - sw) / 2;
		int y = (getHeight() - sh) / 2;
		g.drawString(textPaperWidth, x, sheetPreviewImg.getIconHeight() + 7);

		// Layouts taller than they are wide use the tall image; square or wider layouts use the
		// wide one.
		ImageIcon image = layout.getHeight() > layout.getWidth() ? imgTall : imgWide;
		// The height label sits 3 pixels to the right of the centred image, level with the image's
		// middle.
		g.drawString(textPaperHeight, (getWidth() - image.getIconWidth()) / 2 + image.getIconWidth() + 3, image.getIconHeight() / 2 + sheetPreviewImg.getIconHeight() + 10);
		if (image.getImage() != null) {
			g.drawImage(image.getImage(), (getWidth() - image.getIconWidth()) / 2, sheetPreviewImg.getIconHeight() + 10, null);
		}
	}

	protected void checkPaperSize() {
		// Layout sizes are taken as inches, converted to the display unit, then formatted with
		// that unit's pattern.
		float w = (float)Units.INCH.to(units, layout.getWidth());
		float h = (float)Units.INCH.to(units, layout.getHeight());
		NumberFormat format = new DecimalFormat(units.getFormatPattern());
		textPaperWidth = format.format(w);
		textPaperHeight = format.format(h);
	}

	protected void resetPaperSize() {
		paperWidth = 0;
		paperHeight = 0;
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(200, 200);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// Falls back to the 200 by 200 minimum if the superclass gives no size.
		return dim == null ? getMinimumSize() : dim;
	}
}
