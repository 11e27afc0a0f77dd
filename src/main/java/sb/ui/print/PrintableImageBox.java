/*
 * Paints an image box for printing with quality rendering hints. It draws the stored image inset
 * by the border width or, when there is no image, centred and corner placeholder icons. createIcon
 * decodes the stored image data and scales it to the box size in pixels.
 */
package sb.ui.print;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import sb.Selnovik;
import sb.editor.comp.ImageBox;
import sb.editor.comp.border.StyledSelectBorder;
import sb.model.ImageThingy;
import sb.model.LineStyle;
import sb.ui.UIException;
import sb.ui.editor.Editor;

public class PrintableImageBox extends ImageBox {
	public PrintableImageBox(Editor editor, ImageThingy contentObj) {
		super(editor, contentObj);
	}
	
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
       // SetRendering Hints
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		
		render(g2);
	}
	
	/**
	 * Draws the backing image, or the empty placeholder icons when there is none.
	 */
	protected void render(Graphics2D g) {
		BufferedImage icon = getBackingImage(getImageThingy());
		int width = getWidth();
		int height = getHeight();
		
		int margin = 0;
		
		// The border must be a StyledSelectBorder or this cast fails. A line of size 3 gives a
		// margin of 2 pixels on each side.
		LineStyle lineStyle = ((StyledSelectBorder) getBorder()).getLineStyle();
		
		if (lineStyle != null && !lineStyle.equals(LineStyle.NONE)) {
			margin += Math.round(lineStyle.getSize() - 1.0f);
		}
		
		// if no icon, draw four restricted corner data icons
		if (icon == null) {
			// The empty case replaces the border margin with the restricted border's size. Corner
			// icons are drawn only when the empty icon fits inside the margins with room to spare.
			margin = Math.round(noDerivativeRestrictedBorderStyle.getSize());
			if (emptyIconWid < (width-margin*2) && emptyIconHt < (height-margin*2)) {
				// draw restriction icon(s)
				Point[] p = getEmptyIconPoints(margin);
				for (int ii=0;ii<4;ii++){
					g.drawImage(
							emptyImageboxCorners.getImage(),
						p[ii].x, p[ii].y, this
						);						
				}
			}
			// The centre icon is clamped to the space inside the margins and made square: in a 100
			// x 60 box with margin 5 and a 64 x 64 icon, it becomes 50 x 50 at (25, 5).
			int wd = emptyIconWid > (width-margin*2)?width-margin*2:emptyIconWid;
			int ht = emptyIconHt > (height-margin*2)?height-margin*2:emptyIconHt;
			wd = Math.min(wd, ht);
			ht = Math.min(wd, ht);
			
			// center the empty icon
			int x = Math.round((width - wd) / 2.0f);
			int y = Math.round((height - ht) / 2.0f);
			g.drawImage(emptyIcon.getImage(), x, y, wd, ht, this);

		} else { // draw the content icon
			g.drawImage(icon, margin, margin, (width-margin*2), (height-margin*2), this);
			//capture garbage
			icon.flush();
			icon = null;
		}		
	}
	
	protected BufferedImage createIcon(Graphics2D g) {
		// Null is returned for an empty box or when reading the stored data throws a
		// NullPointerException, and read errors become a UIException.
		if (isEmpty()) return null;
		try {
			int hPixels = getHeight();
			int wPixels = getWidth();
			BufferedImage src;
			try {
				src = ImageIO.read(getThingy().getThingyData().getDataAsStream());
			} catch (NullPointerException e) {
				return null;
			}

			BufferedImage dst = new BufferedImage(wPixels, hPixels, BufferedImage.TYPE_INT_ARGB);		
			Graphics2D g2d = (Graphics2D) dst.getGraphics();
			
			// Src copies the source pixels, alpha included, instead of blending them over the new
			// transparent image.
			g2d.setComposite(AlphaComposite.Src);
			// Fast mode draws the source scaled directly; otherwise a smoothly scaled copy is made
			// first.
			if (Selnovik.isImageRenderFast()) {
				g2d.drawImage(src, 0, 0, wPixels, hPixels, this);
			} else {
				Image scaledImg = src.getScaledInstance(wPixels, hPixels, Image.SCALE_SMOOTH);
				g2d.drawImage(scaledImg, 0, 0, this);
			}
			g2d.dispose();
			// make sure that the images are cleared up...
			src.flush();
			src = null;
			return dst;
		} catch (IOException e) {
			throw new UIException(e);
		}		
	}
	
	/**
	 * Each corner point sits margin pixels in from its edges, with the right and bottom points
	 * pulled in 8 more. The margin grows by one and is multiplied by the zoom factor, so margin 2
	 * at zoom 1 in a box 100 wide gives x values 3 and 89.
	 */
	private Point[] getEmptyIconPoints(int margin) {
		int addedInset = margin;
		margin = Math.round((1.0f + addedInset) * getZoomFactor());
		
		Point[] points = new Point[4];
		int width = getWidth() - margin;
		int height = getHeight() - margin;
		points[0] = new Point(margin, margin);
		points[1] = new Point(width - 8, margin);
		points[2] = new Point(margin, height - 8);
		points[3] = new Point(width - 8, height - 8);
		return points;
	}
}
