package sb.ui.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.ImageBox;
import sb.editor.comp.ShapeRenderer;
import sb.model.ImageThingy;
import sb.model.LineStyle;
import sb.ui.Ruler;
import sb.ui.editor.Editor;

/**
 * One component printing all the pictures of a page: it covers the page, and each picture is
 * drawn at its own place and size with its line, so a page's images go to the printer as one.
 */
public class PrintableMultiImageBox extends AbstractPageItemComponent {

	private final List<ImageThingy> images;

	public PrintableMultiImageBox(Editor editor, List<ImageThingy> images) {
		// the first picture stands for the box on the surface (layer, page size)
		super(images.get(0));
		this.images = images;
		setOpaque(false);
	}

	@Override
	public int getX() {
		return pageToSurface(getHorizontalBleedShift());
	}

	@Override
	public int getY() {
		return pageToSurface(getVerticalBleedShift());
	}

	@Override
	public int getWidth() {
		return pageSizeToSurface(images.get(0).getPageWidth());
	}

	@Override
	public int getHeight() {
		return pageSizeToSurface(images.get(0).getPageHeight());
	}

	public LineStyle getLineStyle() {
		return null;
	}

	public void setLineStyle(LineStyle lineStyle) {
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		float zoom = getZoomFactor();
		for (ImageThingy image : images) {
			BufferedImage picture = ImageBox.getBackingImage(image);
			if (picture == null) {
				continue;
			}
			int x = Ruler.inchToPixel(image.getX() * zoom);
			int y = Ruler.inchToPixel(image.getY() * zoom);
			int w = Ruler.inchToPixel(image.getWidth() * zoom);
			int h = Ruler.inchToPixel(image.getHeight() * zoom);
			LineStyle style = image.getLineStyle();
			int margin = (style == null || style == LineStyle.NONE) ? 0 : Math.round(style.getSize() * zoom);
			g2.drawImage(picture, x + margin, y + margin, w - 2 * margin, h - 2 * margin, null);
			new ShapeRenderer(new Rectangle(x + margin, y + margin, w - 2 * margin, h - 2 * margin), g2)
					.draw(style, zoom, image.getForegroundColor(), false);
			picture.flush();
		}
	}
}
