package sb.editor.comp.border;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import sb.editor.comp.ImageBox;
import sb.model.LineStyle;

/**
 * Border of an image box; an empty box has no line, since its placeholder fills it.
 */
public class ImageBorder extends StyledSelectBorder {

	public ImageBorder(ImageBox box) {
		super(box);
	}

	@Override
	protected void render(Graphics2D g2d, Rectangle bounds) {
		ImageBox box = (ImageBox) getPageItemComponent();
		LineStyle style = getLineStyle();
		// A missing item, an empty box or no line style draws nothing, and the placeholder shows
		// instead.
		if (box.getPageItem() == null || box.isEmpty() || style == null || style == LineStyle.NONE) {
			return;
		}
		super.render(g2d, bounds);
	}
}
