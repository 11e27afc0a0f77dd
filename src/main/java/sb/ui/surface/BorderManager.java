/*
 * Draws the selection decorations around page items on a SwingSurface and hit-tests mouse points
 * against them. render walks the subclass's selected items and hands each to renderPageItem, which
 * picks handles, a dotted idea frame, or line end handles by item type, then adds protection,
 * repeat, link and study-link icons. Every geometry helper starts from getRectangle, which maps
 * model coordinates to pixels through the surface zoom and FontConverter.DPI, so the drawing and
 * the hit tests (getControlPoint, getScrollMark, getPointOwner, the is...Point checks) land on the
 * same squares as long as both use the same offsets. The icons are scaled once in the static
 * initializer and shared by all instances.
 */
package sb.ui.surface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import sb.biz.DrmManager;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.IdeaComponent;
import sb.model.GraphicsThingy;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.editor.EditorSurface;
import sb.ui.textbox.Textbox;
import sb.util.FontConverter;
import sb.util.bundle.LocaleBundle;

public abstract class BorderManager {
	/**
	 * Side length in pixels of a drawn handle square; hit tests for a PageItem use 10 instead, so
	 * the grab zone is larger than the drawn square.
	 */
	protected static final int borderThickness = 8;

	public static final Color BORDER_COLOR = Color.black;

	public static final Color BORDER_FILLER_COLOR = Color.white;

	public static final Color SCROLL_MARK_COLOR = new Color(233, 23, 26);

	protected static final ImageIcon REPEAT_ICON = LocaleBundle
			.loadImageIcon("icn.repeat");

	protected static final ImageIcon LINK_ICON = LocaleBundle
			.loadImageIcon("link16");
	public static final ImageIcon STUDY_LINK_ICON;

	public static final ImageIcon PROTECTION_ICON;

	public static final ImageIcon LOCKED_ICON;
	static final Paint blackdots;
	public static final Dimension STUDY_LINK_ICON_SIZE;

	private static final Dimension LINK_ICON_SIZE;

	static {

		ImageIcon img = LocaleBundle.loadImageIcon("StudyLink");
		int width = img.getIconWidth();
		int height = img.getIconHeight();

		// Scales the icon so its height becomes 8 pixels and keeps its aspect ratio, e.g. a 32x24
		// image gives ratio 1/3, so 8 high and round(10.67) = 11 wide.
		float ratio = 8 / (float) height;

		height = Math.round(height * ratio);
		width = Math.round(width * ratio);

		STUDY_LINK_ICON = new ImageIcon(img.getImage().getScaledInstance(width,
				height, Image.SCALE_SMOOTH));

		img = LocaleBundle.loadImageIcon("unlocked");
		width = img.getIconWidth();
		height = img.getIconHeight();

		// The same scaling with a 10-pixel target height, applied here and to the locked icon so
		// the two can swap in the same spot.
		ratio = 10 / (float) height;

		height = Math.round(height * ratio);
		width = Math.round(width * ratio);

		PROTECTION_ICON = new ImageIcon(img.getImage().getScaledInstance(width,
				height, Image.SCALE_SMOOTH));

		img = LocaleBundle.loadImageIcon("locked");
		width = img.getIconWidth();
		height = img.getIconHeight();

		ratio = 10 / (float) height;

		height = Math.round(height * ratio);
		width = Math.round(width * ratio);

		LOCKED_ICON = new ImageIcon(img.getImage().getScaledInstance(width,
				height, Image.SCALE_SMOOTH));

		// 2x2 white tile with one black pixel, used for the dotted idea border
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// Each of these three values is packed RGB white; the 0 below is black.
		bi.setRGB(0, 0, (255 << 16 | 255 << 8 | 255));
		bi.setRGB(1, 0, (255 << 16 | 255 << 8 | 255));
		bi.setRGB(0, 1, (255 << 16 | 255 << 8 | 255));
		bi.setRGB(1, 1, (0));

		blackdots = new TexturePaint(bi, new Rectangle(0, 0, 2, 2));
		// Cached so the study-link and link hit tests can build icon-sized rectangles without
		// querying the icons each time.
		STUDY_LINK_ICON_SIZE = new Dimension(STUDY_LINK_ICON.getIconWidth(),
				STUDY_LINK_ICON.getIconHeight());

		LINK_ICON_SIZE = new Dimension(LINK_ICON.getIconWidth(), LINK_ICON
				.getIconHeight());
	}

	/**
	 * Supplies page item components, zoom factor, margins and page number, and acts as the
	 * ImageObserver for every drawImage call.
	 */
	protected SwingSurface surface;

	protected Map<PageItem, Shape> curShapes = new HashMap<PageItem, Shape>();

	protected BorderManager(SwingSurface surface) {
		this.surface = surface;
	}

	/**
	 * Filter applied by render; items for which it returns false get no decorations.
	 */
	protected abstract boolean isRendered(PageItem pi);

	/**
	 * Drives render and the first, higher-priority pass of getPointOwner.
	 */
	protected abstract List<PageItem> getSelectedPageItems();

	/**
	 * Searched by getPointOwner only after no selected item matched.
	 */
	protected abstract List<PageItem> getPageItems();

	protected void render(Graphics g) {
		for (PageItem pi : getSelectedPageItems()) {

			if (isRendered(pi)) {
				renderPageItem(g, pi);
			}
		}
	}

	/**
	 * Protection icons go on first for every type and study-link icons last, so the type-specific
	 * branch draws in between; the colour set here is the one the branch starts with.
	 */
	protected void renderPageItem(Graphics g, PageItem pi) {

		Graphics2D g2d = (Graphics2D) g;

		Rectangle piRect = getRectangle(pi);

		g.setColor(BORDER_COLOR);

		renderProtectionIcons(g, pi, piRect);

		if (pi instanceof TextThingy) {

			renderTextThingy(g2d, (TextThingy) pi, piRect);

		} else if (pi instanceof Idea) {

			renderIdea(g2d, pi);

		} else if (pi instanceof GraphicsThingy
				&& ((GraphicsThingy) pi).getGraphicType() == 7) {
			renderLine(g2d, (GraphicsThingy) pi, piRect);
		} else {

			renderControlPoints(g2d, piRect, pi);

			renderRepeatIcons(g2d, pi, piRect);
		}
		renderStudyLinkIcons(g, pi);
	}

	/**
	 * For each handled line direction, fills two opposite handles white and then outlines them in
	 * black at the default thickness; any other direction draws nothing.
	 */
	protected void renderLine(Graphics2D g2d, GraphicsThingy th,
			Rectangle piRect) {

		switch (th.getLineDirection()) {
		case 0:

			g2d.setColor(BORDER_FILLER_COLOR);
			g2d.fill(getControlPoint(piRect, 7, 7));
			g2d.fill(getControlPoint(piRect, 3, 8));
			g2d.setColor(BORDER_COLOR);

			g2d.draw(getControlPoint(piRect, 7));
			g2d.draw(getControlPoint(piRect, 3));
			break;
		case 1:

			g2d.setColor(BORDER_FILLER_COLOR);
			g2d.fill(getControlPoint(piRect, 1, 7));
			g2d.fill(getControlPoint(piRect, 5, 8));
			g2d.setColor(BORDER_COLOR);

			g2d.draw(getControlPoint(piRect, 1));
			g2d.draw(getControlPoint(piRect, 5));
			break;
		case 2:

			g2d.setColor(BORDER_FILLER_COLOR);
			g2d.fill(getControlPoint(piRect, 2, 8));
			g2d.fill(getControlPoint(piRect, 6, 8));
			g2d.setColor(BORDER_COLOR);

			g2d.draw(getControlPoint(piRect, 2));
			g2d.draw(getControlPoint(piRect, 6));
			break;
		case 8:

			g2d.setColor(BORDER_FILLER_COLOR);
			g2d.fill(getControlPoint(piRect, 8, 8));
			g2d.fill(getControlPoint(piRect, 4, 8));
			g2d.setColor(BORDER_COLOR);

			g2d.draw(getControlPoint(piRect, 8));
			g2d.draw(getControlPoint(piRect, 4));
			break;
		default:
			break;
		}

	}

	/**
	 * Handles are hidden while the text pane has focus; the scroll mark appears only when the
	 * textbox overflows. Repeat and link icons are drawn even when the surface has no component
	 * for the item.
	 */
	protected void renderTextThingy(Graphics2D g2d, TextThingy th,
			Rectangle piRect) {
		Textbox tb = (Textbox) surface.getPageItemComponent(th);
		if (tb != null) {
			if (!tb.getTextPane().hasFocus()) {
				Rectangle r;
				r = new Rectangle(piRect);

				renderControlPoints(g2d, r, th);
			}

			if (tb.isOverflow()) {
				showScrollMark((PageItem) th, g2d, piRect);
			}
		}
		renderRepeatIcons(g2d, th, piRect);

		if (th.getLinkParent() != null || th.getLinkChild() != null)
			renderLinkIcons(g2d, th, piRect);
	}

	/**
	 * Paints a 4-pixel band inside each edge of the component bounds with the dotted texture, so
	 * only one pixel in four of the band turns black.
	 */
	protected void renderIdea(Graphics2D g2d, PageItem pageItem) {
		IdeaComponent ic = (IdeaComponent) surface.getPageItemComponent(pageItem);
		if (ic != null) {
			Rectangle bounds = ic.getBounds();

			int scaledthickness = (int) (4);
			g2d.setPaint(blackdots);
			g2d.fillRect(bounds.x, bounds.y, bounds.width, scaledthickness);
			g2d.fillRect(bounds.x + bounds.width - scaledthickness, bounds.y,
					scaledthickness, bounds.height);
			g2d.fillRect(bounds.x, bounds.y + bounds.height - scaledthickness,
					bounds.width, scaledthickness);
			g2d.fillRect(bounds.x, bounds.y, scaledthickness, bounds.height);

		}

	}
	/**
	 * All eight handles are filled white first and outlined black afterwards, so no fill covers an
	 * outline already drawn.
	 */
	protected void renderControlPoints(Graphics2D g2d, Rectangle piRect, PageItem pi) {

		g2d.setColor(BORDER_FILLER_COLOR);
		g2d.fill(getControlPoint(piRect, 1, 7));
		g2d.fill(getControlPoint(piRect, 8, 7));
		g2d.fill(getControlPoint(piRect, 2, 8));
		g2d.fill(getControlPoint(piRect, 5, 8));
		g2d.fill(getControlPoint(piRect, 4, 8));
		g2d.fill(getControlPoint(piRect, 6, 8));
		g2d.fill(getControlPoint(piRect, 7, 7));
		g2d.fill(getControlPoint(piRect, 3, 8));

		g2d.setColor(BORDER_COLOR);
		g2d.draw(getControlPoint(piRect, 1));
		g2d.draw(getControlPoint(piRect, 8));
		g2d.draw(getControlPoint(piRect, 2));
		g2d.draw(getControlPoint(piRect, 5));
		g2d.draw(getControlPoint(piRect, 4));
		g2d.draw(getControlPoint(piRect, 6));
		g2d.draw(getControlPoint(piRect, 7));
		g2d.draw(getControlPoint(piRect, 3));
	}

	/**
	 * Each value is model units times zoom times FontConverter.DPI, rounded. Ideas take x and
	 * width from the surface margins, so they always span the text area. A size that rounds to 0
	 * becomes 1 so the handles and hit boxes still have extent.
	 */
	protected Rectangle getRectangle(PageItem pi) {
		Rectangle res = new Rectangle();
		if (pi instanceof Idea) {
			Rectangle marginsRect = surface.getMarginsRect();
			res.x = marginsRect.x;
		} else {
			res.x = Math.round(pi.getX() * getZoom() * FontConverter.DPI);
		}
		res.y = Math.round(pi.getY() * getZoom() * FontConverter.DPI);
		res.width = Math.round(pi.getWidth() * getZoom() * FontConverter.DPI);
		if (pi instanceof Idea) {
			Rectangle marginsRect = surface.getMarginsRect();
			res.width = marginsRect.width;
		} else if (res.width == 0) {

			res.width = 1;
		}
		res.height = Math.round(pi.getHeight() * getZoom() * FontConverter.DPI);
		if (res.height == 0) {

			res.height = 1;
		}
		return res;
	}

	protected float getZoom() {
		return (float) surface.getZoomFactor();
	}

	/**
	 * Uses borderThickness, so these handles match the squares render draws.
	 */
	protected static Rectangle getControlPoint(Rectangle baseRect,
			int orientation) {
		return getControlPoint(baseRect, orientation, borderThickness);
	}

	// orientation 1..8 runs clockwise, starting at the top centre
	protected static Rectangle getControlPoint(Rectangle baseRect,
			int orientation, int baseThickness) {
		// The square is baseThickness - 1 wide and starts one pixel inside the rectangle's edge.
		// E.g. base (100,50,40,20), orientation 2, thickness 8 gives x = 139, y = 43, size 7x7, so
		// it overlaps the top-right corner pixel. Any orientation outside 1..8 yields an empty
		// square at 0,0.
		Rectangle res = new Rectangle();

		res.width = baseThickness - 1;
		res.height = baseThickness - 1;

		int midX = baseRect.x + (baseRect.width / 2);
		int midY = baseRect.y + (baseRect.height / 2);

		switch (orientation) {
		case 1:
			res.x = midX - baseThickness / 2;
			res.y = baseRect.y - baseThickness + 1;
			break;
		case 2:
			res.x = baseRect.x + baseRect.width - 1;
			res.y = baseRect.y - baseThickness + 1;
			break;
		case 3:
			res.x = baseRect.x + baseRect.width - 1;
			res.y = midY - baseThickness / 2;
			break;
		case 4:
			res.x = baseRect.x + baseRect.width - 1;
			res.y = baseRect.y + baseRect.height - 1;
			break;
		case 5:
			res.x = midX - baseThickness / 2;
			res.y = baseRect.y + baseRect.height - 1;
			break;
		case 6:
			res.x = baseRect.x - baseThickness + 1;
			res.y = baseRect.y + baseRect.height - 1;
			break;
		case 7:
			res.x = baseRect.x - baseThickness + 1;
			res.y = midY - baseThickness / 2;
			break;
		case 8:
			res.x = baseRect.x - baseThickness + 1;
			res.y = baseRect.y - baseThickness + 1;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * A pattern starting before the current page adds an icon at the top-left; one ending after it
	 * adds an icon at the bottom-right. Non-Thingy items and items without a pattern get nothing.
	 */
	protected void renderRepeatIcons(Graphics g, PageItem pi, Rectangle baseRect) {

		if (!(pi instanceof Thingy)) {
			return;
		}

		Thingy thingy = (Thingy) pi;

		ThingyRepeatPattern pattern = thingy.getThingyRepeatPattern();

		if (pattern == null)
			return;

		int pageNumber = surface.getPage().getPageNumber();

		if (pattern.getRepeatStart() < pageNumber)
			drawImage(g, getPreRepeatPoint(baseRect));

		if (pattern.getRepeatEnd() > pageNumber)
			drawImage(g, getNextRepeatPoint(baseRect));

	}

	protected void renderLinkIcons(Graphics g, TextThingy thingy,
			Rectangle baseRect) {

		if (thingy.getLinkParent() != null) {
			Point p = getPreLinkPoint(baseRect);
			g.drawImage(LINK_ICON.getImage(), p.x, p.y, surface);
		}

		if (thingy.getLinkChild() != null) {
			Point p = getNextLinkPoint(baseRect);
			g.drawImage(LINK_ICON.getImage(), p.x, p.y, surface);
		}
	}

	/**
	 * The cast to EditorSurface is reached only for Idea items, and only there does the
	 * ideas-shown flag matter; other items need just a component on the surface.
	 */
	protected void renderStudyLinkIcons(Graphics g, PageItem pi) {

		if (pi.getStudyLink() != null) {
			if (!(pi instanceof Idea) || ((EditorSurface) surface).getEditor().isIdeasShown()) {
				AbstractPageItemComponent ic = (AbstractPageItemComponent) surface.getPageItemComponent(pi);
				if (ic != null) {
					Rectangle bounds = ic.getBounds();
					Point p = getStudyLinkPoint(bounds, pi);
					g.drawImage(STUDY_LINK_ICON.getImage(), p.x, p.y, surface);
				}
			}
		}

	}

	/**
	 * Public items get no icon. Otherwise an icon sits above the rectangle, 2 pixels in from its
	 * right edge; it shows the locked image when DrmManager reports no ownership of the item, and
	 * the unlocked image otherwise.
	 */
	protected void renderProtectionIcons(Graphics g, PageItem pi,
			Rectangle baseRect) {

		if (!(pi instanceof Thingy)) {
			return;
		}

		Thingy thingy = (Thingy) pi;

		if (thingy.getUsagePermission().isPublic()) {
			return;
		}

		AbstractPageItemComponent ic = (AbstractPageItemComponent) surface.getPageItemComponent(pi);
		if (ic != null) {
			Point p = new Point(((int) (baseRect.x
					+ baseRect.width
					- PROTECTION_ICON.getIconWidth() - 2)), (int) (baseRect.y - PROTECTION_ICON
					.getIconHeight()));
			if (isLocked(pi)) {
				g.drawImage(LOCKED_ICON.getImage(), p.x, p.y, surface);
			} else {
				g.drawImage(PROTECTION_ICON.getImage(), p.x, p.y, surface);
			}
		}
	}

	protected static boolean isLocked(Object value) {
		return value instanceof PageItem
				&& !DrmManager.hasOwnership((PageItem) value);
	}

	private void drawImage(Graphics g, Point p) {
		g.drawImage(REPEAT_ICON.getImage(), p.x, p.y, surface);
	}

	/**
	 * Shares the point used by getPreRepeatPoint: x + 8, y - 7.
	 */
	protected static Point getPreLinkPoint(Rectangle baseRect) {
		return new Point(baseRect.x + BorderManager.borderThickness,
				baseRect.y - BorderManager.borderThickness + 1);
	}

	/**
	 * Works out to x + width - 24 and one pixel below the rectangle, e.g. base (100,50,40,20)
	 * gives (116,71).
	 */
	protected static Point getNextLinkPoint(Rectangle baseRect) {
		return new Point(baseRect.x + baseRect.width + 2
				* BorderManager.borderThickness * -1 - 8, baseRect.y
				+ baseRect.height + 1);
	}

	/**
	 * Graphic type 7 centres the icon on the bounds, e.g. width 100 and icon width 11 give x +
	 * round(44.5) = x + 45. Type 9 places it a third of the spare width across, just below the
	 * bounds; any other item sits 10 pixels in, below the bounds.
	 */
	protected static Point getStudyLinkPoint(Rectangle baseRect, PageItem pi) {
		if (pi instanceof GraphicsThingy) {
			if (((GraphicsThingy) pi).getGraphicType() == 7) {
				return new Point(baseRect.x
						+ Math.round((baseRect.width - STUDY_LINK_ICON
								.getIconWidth()) / 2.0f), baseRect.y
						+ Math.round((baseRect.height - STUDY_LINK_ICON
								.getIconHeight()) / 2.0f));
			} else if (((GraphicsThingy) pi).getGraphicType() == 9) {
				return new Point(baseRect.x
						+ Math.round((baseRect.width - STUDY_LINK_ICON
								.getIconWidth()) / 3.0f), baseRect.y
						+ baseRect.height);
			} else {
				return new Point(baseRect.x + 10, baseRect.y + baseRect.height);
			}
		} else {
			return new Point(baseRect.x + 10, baseRect.y + baseRect.height);
		}
	}

	protected static Point getPreRepeatPoint(Rectangle baseRect) {
		return new Point(baseRect.x + BorderManager.borderThickness,
				baseRect.y - BorderManager.borderThickness + 1);
	}

	/**
	 * x + width - 16 and one pixel below the rectangle, so it sits 8 pixels left of where the
	 * next-link icon's x would be plus 8.
	 */
	protected static Point getNextRepeatPoint(Rectangle baseRect) {
		return new Point(baseRect.x + baseRect.width + -2
				* BorderManager.borderThickness, baseRect.y
				+ baseRect.height + 1);
	}

	/**
	 * Draws two red triangles just right of the rectangle, one pointing up near the top and one
	 * pointing down near the bottom; getScrollMark tests the same bands.
	 */
	protected void showScrollMark(PageItem pi, Graphics2D g2d, Rectangle r) {
		g2d.setColor(SCROLL_MARK_COLOR);

		final int margin = 8;

		Polygon p = new Polygon();
		p.addPoint(r.x + r.width + 1, r.y
				+ margin + 2);
		p.addPoint(r.x + r.width + margin + 1,
				r.y + margin + 2);
		p.addPoint(r.x + r.width + margin / 2 + 1, r.y + 2);

		g2d.fill(p);

		p = new Polygon();
		p.addPoint(r.x + r.width + 1, r.y
				+ r.height - margin - 2);
		p.addPoint(r.x + r.width + margin + 1, r.y
				+ r.height - margin - 2);
		p.addPoint(r.x + r.width + margin / 2 + 1, r.y + r.height
				- 2);

		g2d.fill(p);

	}

	/**
	 * Returns 1 for the upper band, 2 for the lower band, and 0 elsewhere. Bounds are strict, so
	 * points on the rectangle's right edge or exactly 8 pixels past it miss. E.g. rect
	 * (100,50,40,60): point (145,55) gives 1, (145,105) gives 2.
	 */
	public int getScrollMark(PageItem pi, Point p) {

		Rectangle piRect = getRectangle(pi);

		if (p.x > piRect.x + piRect.width
				&& p.x < piRect.x + piRect.width + borderThickness) {

			if (p.y > piRect.y && p.y < piRect.y + borderThickness + 2) {
				return 1;
			} else if (p.y > piRect.y + piRect.height - borderThickness - 2
					&& p.y < piRect.y + piRect.height) {
				return 2;
			}
		}

		return 0;
	}

	public int getControlPoint(PageItem pi, Point p) {

		Rectangle piRect = getRectangle(pi);
		// Thickness 10 gives a larger grab zone than the 8-pixel squares drawn.
		int cp = getControlPoint(piRect, p, 10);

		// For a text item, a point inside its rectangle and off every handle returns -1 rather
		// than 0.
		if (cp == 0 && piRect.contains(p)) {
			if (pi instanceof TextThingy)
				return -1;
		}

		if (pi instanceof GraphicsThingy) {
			if (((GraphicsThingy) pi).getGraphicType() == 7
					&& ((GraphicsThingy) pi).getLineDirection() == 1) {

				// For graphic type 7 with line direction 1, hits on handles 1 or 2 report 8, and
				// hits on 5 or 6 report 4.
				if (cp == 1 || cp == 2) {
					cp = 8;
				} else if (cp == 5 || cp == 6) {
					cp = 4;
				}
			}
		}

		return cp;
	}

	public static int getControlPoint(Rectangle piRect, Point p) {
		return getControlPoint(piRect, p, borderThickness);
	}

	/**
	 * Corners are tried before edge centres, so where squares overlap on a small rectangle the
	 * corner wins. A point within thickness of the rectangle, including its interior, returns 0;
	 * anything farther returns -1.
	 */
	public static int getControlPoint(Rectangle piRect, Point p,
			int thickness) {

		if (getControlPoint(piRect, 8, thickness).contains(p)) {
			return 8;
		} else if (getControlPoint(piRect, 2, thickness).contains(p)) {
			return 2;
		} else if (getControlPoint(piRect, 1, thickness).contains(p)) {
			return 1;
		} else if (getControlPoint(piRect, 5, thickness).contains(p)) {
			return 5;
		} else if (getControlPoint(piRect, 4, thickness).contains(p)) {
			return 4;
		} else if (getControlPoint(piRect, 6, thickness).contains(p)) {
			return 6;
		} else if (getControlPoint(piRect, 7, thickness).contains(p)) {
			return 7;
		} else if (getControlPoint(piRect, 3, thickness).contains(p)) {
			return 3;
		}

		Rectangle borderRect = new Rectangle(piRect);
		borderRect.x -= thickness;
		borderRect.y -= thickness;
		borderRect.width += 2 * thickness;
		borderRect.height += 2 * thickness;
		if (borderRect.contains(p)) {
			return 0;
		}

		return -1;
	}

	/**
	 * Selected items win over unselected ones underneath them. Both passes accept points up to 8
	 * pixels outside the rectangle, but an unselected item of graphic type 7 also needs the point
	 * within 20 pixels of the widened rectangle's top-left to bottom-right diagonal. Returns null
	 * when nothing matches.
	 */
	public PageItem getPointOwner(Point p) {
		for (PageItem pi : getSelectedPageItems()) {
			Rectangle r = getRectangle(pi);
			r.x -= 8;
			r.y -= 8;
			r.width += 16;
			r.height += 16;
			if (r.contains(p)) {
				return pi;
			}
		}
		for (PageItem pi : getPageItems()) {
			Rectangle r = getRectangle(pi);
			r.x -= 8;
			r.y -= 8;
			r.width += 16;
			r.height += 16;
			if (r.contains(p)) {
				if (pi instanceof GraphicsThingy
						&& ((GraphicsThingy) pi).getGraphicType() == 7) {
					Shape outline = new Line2D.Float(r.x, r.y, r.x + r.width,
							r.y + r.height);
					if (isOnLine(p, outline)) {
						return pi;
					}
				} else {
					return pi;
				}
			}
		}

		return null;
	}

	/**
	 * The outline must be a Line2D or the cast throws; the test is distance to the segment, not
	 * the infinite line.
	 */
	public static boolean isOnLine(Point point, Shape outline) {
		Point adjPoint = new Point(point.x - 0,
				point.y - 0);
		return ((Line2D) outline).ptSegDist(adjPoint.x, adjPoint.y) < 20;
	}

	/**
	 * The hit box is the study-link icon grown by 2 pixels on each side, placed from getRectangle
	 * rather than component bounds.
	 */
	public boolean isStudyLinkPoint(Point p, PageItem pi) {
		if (pi == null || (pi.getStudyLink() == null))
			return false;

		Rectangle piRect = getRectangle(pi);
		Point pLink = getStudyLinkPoint(piRect, pi);
		Rectangle linkRect = new Rectangle(pLink, STUDY_LINK_ICON_SIZE);
		linkRect.x -= 2;
		linkRect.y -= 2;
		linkRect.width += 4;
		linkRect.height += 4;

		return linkRect.contains(p);
	}

	/**
	 * A hit needs a link parent and a point inside an icon-sized box at the pre-link point.
	 */
	public boolean isPreLinkPoint(Point p, TextThingy pi) {
		if (pi.getLinkParent() == null)
			return false;

		Rectangle piRect = getRectangle(pi);
		Point pLink = getPreLinkPoint(piRect);
		Rectangle linkRect = new Rectangle(pLink, LINK_ICON_SIZE);

		return linkRect.contains(p);
	}

	public boolean isNextLinkPoint(Point p, TextThingy pi) {

		if (pi.getLinkChild() == null)
			return false;

		Rectangle piRect = getRectangle(pi);
		Point pLink = getNextLinkPoint(piRect);
		Rectangle linkRect = new Rectangle(pLink, LINK_ICON_SIZE);

		return linkRect.contains(p);
	}

	/**
	 * Component bounds replace the model rectangle when a component exists; the box starts 8
	 * pixels above the next-link point and is the link icon grown 2 pixels in height.
	 */
	public boolean isIdeaLinkPoint(Point p, PageItem pi) {

		Rectangle piRect = getRectangle(pi);
		IdeaComponent ic = (IdeaComponent) surface.getPageItemComponent((pi));
		if (ic != null) {
			piRect = ic.getBounds();
		}
		Point pLink = getNextLinkPoint(piRect);
		pLink.y -= 8;

		Rectangle linkRect = new Rectangle(pLink, new Dimension(LINK_ICON
				.getIconWidth(), LINK_ICON.getIconHeight() + 2));

		return linkRect.contains(p);
	}
}
