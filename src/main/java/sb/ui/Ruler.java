/*
 * Draws a ruler strip along the top or left side of a canvas, labeled in inches or centimeters and
 * scaled by the zoom factor. Subdivision marks are computed once in drawTicks as sorted offsets
 * within one unit, and paintRuler repeats them after every labeled unit. Labels run from start or,
 * outward in both directions, from a positive midpoint. A grey band shows the selection rectangle
 * kept in shadow, which setEventPoint resizes from drag movements. A thin bar shows the mouse
 * position that calculateRulerPoint converts into TableTopSurface coordinates. Static helpers
 * convert between pixels and inches with or without zoom.
 */
package sb.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import sb.editor.comp.PageItemComponent;
import sb.ui.editor.Editor;
import sb.ui.surface.TableTopSurface;
import sb.util.FloatDimension;

public class Ruler extends JComponent {

	/**
	 * Thickness of the ruler in pixels. Tick heights are measured inward from this edge.
	 */
	public static final int SIZE = 22;
	/**
	 * Pixels per centimeter, rounded to a whole pixel. With a hypothetical 72 pixels per inch it
	 * would be round(28.35) = 28.
	 */
	public static final int CMS = Math.round(Editor.PIXELS_PER_INCH / 2.54f);
	public static final double ptDouble = Editor.PIXELS_PER_INCH / 72.0;

	private boolean vertical, metric;
	private double zoomFactor = 1.0d;

	/**
	 * The starting point of the ruler
	 */
	private int start, end, midpoint;

	/**
	 * Pixel coordinate that interpretPoint reads as 0: midpoint when positive, otherwise start. It
	 * is set in setEnds and again on every paint.
	 */
	private float zeroMark;

	/**
	 * Selects which edge or corner of the shadow setEventPoint moves; -1 and 0 move the whole box.
	 */
	private int controlPoint = -1;
	private Point pressedPoint = new Point(0, 0);
	private Point eventPoint = new Point(0, 0);
	/**
	 * Pixels per labeled unit at zoom 1: CMS when metric, PIXELS_PER_INCH otherwise.
	 */
	private int units;
	/**
	 * Offsets in zoomed pixels from a labeled mark, with the heights of the subdivision marks.
	 * drawTicks keeps them sorted ascending.
	 */
	private List<TickMark> ticks = new LinkedList<TickMark>();

	private int bigFontSize = 12;
	private int normalFontSize = 9;

	private int fontsize = normalFontSize;
	private Font bigFont = new Font("SansSerif", Font.PLAIN, bigFontSize);
	private Font normalFont = new Font("SansSerif", Font.PLAIN, normalFontSize);
	private Font _font = normalFont;

	private Point mousepoint;

	private Rectangle shadow = new Rectangle();
	private final PointerListener pointerListener = new PointerListener();

	/**
	 * @param t the type of ruler, false for horizontal, true vertical
	 */
	public Ruler(boolean t, boolean isMetric) {
		super();
		vertical = t;
		setMetric(isMetric);
		// Gives a SIZE by SIZE preferred size until setPreferredWidth or setPreferredHeight
		// changes the long side.
		setPreferredHeight(SIZE);
	}

	public void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
		// Above 2.4 the 12-point font is used. Tick offsets scale with zoom, so they are rebuilt.
		if (zoomFactor > 2.4) {
			setFont(bigFont);
			setFontsize(bigFontSize);
		}
		else {
			setFont(normalFont);
			setFontsize(normalFontSize);
		}
		drawTicks();
	}

	public void mouseMoved(MouseEvent mme) {
		pointerListener.mouseMoved(mme);
	}

	public void mouseDragged(MouseEvent me) {
		pointerListener.mouseDragged(me);
	}

	public void setMetric(boolean isMetric) {
		this.metric = isMetric;
		units = isMetric ? CMS : Editor.PIXELS_PER_INCH;
		drawTicks();
	}

    /** Getter for property metric.
	 * @return Value of property metric.
	 */
	public boolean isMetric() {
		return metric;
	}

	public void setPreferredHeight(int ph) {
		setPreferredSize(new Dimension(SIZE, ph));
	}

	public void setPreferredWidth(int pw) {
		setPreferredSize(new Dimension(pw, SIZE));
	}

	public int getStart() {
		return start;
	}

	public void setEnds(int s, int e, int midPoint) {
		start = s;
		end = e;
		midpoint = midPoint;

		zeroMark = midpoint > 0 ? midpoint : start;

	}

	public int getEnd() {
		return end;
	}

	public float getUnits() {
		return units;
	}

	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(final boolean t) {
		vertical = t;
	}

	private void paintShadow(final Graphics g) {
		//paint the selection box, in grey...
		if (shadow != null) {
			g.setColor(getBackground().darker());
			if (isVertical()) {
				g.fillRect(0, shadow.y, 100, shadow.height);
			}
			else {
				g.fillRect(shadow.x, 0, shadow.width, 100);
			}
		}
	}

	private void paintRuler(Graphics g) {

		paintShadow(g);

		g.setFont(_font);
		g.setColor(Color.black);

		// With a positive midpoint the ruler is drawn outward from it both ways, so labels count
		// up from 0 on each side of the midpoint.
		if (midpoint > 0) {

			paintRuler(g, midpoint, end);
			paintRuler(g, midpoint, start);
			zeroMark = midpoint;

		}
		else {
			paintRuler(g, start, end);
			zeroMark = start;
		}
	}

	private double getZoomedUnit() {
		return (units * zoomFactor);
	}

	private int getPosition(int from, int i, boolean rev) {
		// Example: 72 units at zoom 1.5 gives 108 pixels per unit, so label 2 sits at from + 216,
		// or from - 216 when drawing backwards.
		int delta = Math.round((float) i * (float) getZoomedUnit());
		return rev ? from - delta : from + delta;
	}

	private void paintRuler(Graphics g, int from, int to) {
		final boolean rev = from > to;
		// Counts the labeled units that start before the far end. Going from 0 to 200 at 72 pixels
		// per unit gives ceil(2.78) = 3 labels: 0, 1 and 2.
		final int maxTick = (int) Math.ceil(Math.abs(to - from) / getZoomedUnit());
		for (int i = 0; i < maxTick; i++) {
			drawTickLabel(g, getPosition(from, i, rev), i);
			drawTickMark(g, from, SIZE - 2);

			// drawTicks leaves the list empty while the ruler or its parent is hidden, so it is
			// rebuilt here once painting starts.
			if (ticks.size() == 0) drawTicks();

			List<TickMark> ticksCopy = new ArrayList<TickMark>(ticks); //TODO may want to do copy in drawTicks
			for (TickMark tickMark : ticksCopy) {
				int delta;
				if (rev) delta = (int) Math.round(0 - tickMark.getUnit());
				else delta = (int) Math.round(tickMark.getUnit());
				final int tickPosition = getPosition(from, i, rev) + delta;
				// Because the list is sorted ascending, the first mark past the far end ends the
				// run for this unit.
				if (beyondEnd(to, rev, tickPosition)) break;
				drawTickMark(g, tickPosition, tickMark.getSize());
			}

		}
	}

	private static boolean beyondEnd(final int to, final boolean rev, final int tickPosition) {
		// Forward runs stop once a position passes to, and backward runs once it falls below to.
		return rev ? to - tickPosition > 0 : to - tickPosition < 0;
	}

	private void drawTickLabel(Graphics g, int position, int i) {
		// Vertical labels sit 3 pixels above their mark at x 2. Horizontal labels sit 3 pixels
		// right of it, with the baseline at fontsize + 2.
		if (vertical) g.drawString(Integer.toString(i), 2, Math.abs(position) - 3);
		else g.drawString(Integer.toString(i), Math.abs(position) + 3, fontsize + 2);
	}

	private void drawTickMark(Graphics g, int position, int size) {
		// Marks rise size pixels from the inner edge at SIZE: the bottom for a horizontal ruler,
		// the right side for a vertical one.
		if (vertical) g.drawLine(SIZE - size, position, SIZE, position);
		else g.drawLine(position, SIZE - size, position, SIZE);
	}

    /**
	 * Paints the ruler
	 */
	@Override
    public void paintComponent(Graphics g) {

		super.paintComponent(g);

		Rectangle r = getBounds();
		g.setColor(getBackground());
		g.fillRect(r.x, r.y, r.width, r.height);

		paintRuler(g);

		paintMousepoint(g);

		//now fill the box at the tip of the vertical ruler with the background color
		if (isVertical()) {
			// Fills a square as wide as the ruler, ending at the top of the current clip, with the
			// background. The previous clip is restored afterwards.
			Shape oldClip = g.getClip();
			Rectangle oldClipBounds = oldClip.getBounds();
			Rectangle newClip = new Rectangle(r.x, oldClipBounds.y - r.width, r.width, r.width);
			g.setClip(newClip);

			g.setColor(getBackground());
			g.fillRect(r.x, oldClipBounds.y - r.width, r.width, r.width);

			g.setClip(oldClip);
		}
	}

	/**
	 * Draws the mouse-pointer in form of an filled rect inside the ruler.  Only drawn if the mouse over the ruler/canvas
	 */
	private void paintMousepoint(Graphics g) {
		// The position is in TableTopSurface coordinates and is compared with start and end
		// directly. A nonpositive coordinate hides the bar.
		if (mousepoint == null || mousepoint.x <= 0 || mousepoint.y <= 0) {
			return;
		}

		if (vertical) {
			if (mousepoint.y >= start && mousepoint.y <= end) {
				g.fillRect(0, mousepoint.y - 1, SIZE, 2);
			}
		}
		else {
			if (mousepoint.x >= start && mousepoint.x <= end) {
				g.fillRect(mousepoint.x - 1, 0, 2, SIZE);
			}
		}
	}

	private static int getTickHeight(double increment) {
		final int range = SIZE - 4;
		// range is 18, so an increment of 1 gives 20 pixels, 0.5 gives 11, 0.25 gives round(6.5) =
		// 7 and 0.125 gives 4.
		return (int) Math.round((range * increment) + 2);
	}

	private void addTicks(double increment) {
		// halve the increment while the ticks stay more than 10 pixels apart
		double interval = increment * 2;
		// Each level adds only the odd multiples of its increment, which earlier levels lack: 1
		// adds 1, 0.5 adds 0.5, and 0.25 adds 0.25 and 0.75. At 72 pixels per unit and zoom 1 the
		// spacings are 72, 36, 18 and 9, so the 0.125 level is still added before recursion stops.
		for (double i = increment; i <= 1; i += interval) {
			ticks.add(new TickMark(units * i * zoomFactor, getTickHeight(increment)));
		}

		int pixelsBetweenTicks = (int) Math.round(increment * zoomFactor * units);
		if (pixelsBetweenTicks > 10) {
			addTicks(increment / 2);
		}
	}

	private void addMetricTicks() {
		// Each centimeter gets a 20-pixel mark at 0 and an 11-pixel half mark at 5 unless zoom is
		// 0.25 or less. The 7-pixel millimeter marks appear only when zoom exceeds 0.7.
		for (int i = 0; i < 10; ++i) {
			final double tickHeight;
			if (i == 0)              tickHeight = 1;    // biggest one
			else if (i == 5) {
				if (zoomFactor <= 0.25) continue;
				tickHeight = 0.5;
			}
			else if (zoomFactor > 0.7)  tickHeight = 0.25;
			else                           continue;
			ticks.add(new TickMark(units * i * 0.1 * zoomFactor, getTickHeight(tickHeight)));
		}
	}

	private void drawTicks() {
		ticks.clear();

		// An early return leaves the list empty, which paintRuler detects and rebuilds.
		if (!isVisible()) return;

		if (getParent() == null || !getParent().isVisible()) return;

		if (isMetric()) addMetricTicks();
		else addTicks(1);

		// The early break in paintRuler needs ascending order, and the inch levels are added out
		// of order: 1, 0.5, 0.25, 0.75 and so on.
		Collections.sort(ticks);
	}

	/**
	 * Interprets the point x or y depending on the type of the Ruler as a float based on the units
	 */
	public float interpretPoint(int point) {
		// Divides by units without zoom. With 72 units, zeroMark 10 and point 154 the result is
		// 2.0, and points on either side of zero give positive values.
		return Math.abs((point - zeroMark) / units);
	}

	private static int raiseToZero(int num) {
		return num < 0 ? 0 : num;
	}

	public void setShadow(final Rectangle r) {
		// Copies the rectangle and clamps negative coordinates and sizes to 0; null gives an empty
		// box.
		shadow = (r == null) ? new Rectangle() : new Rectangle(r);
		shadow.x = raiseToZero(shadow.x);
		shadow.y = raiseToZero(shadow.y);
		shadow.width = raiseToZero(shadow.width);
		shadow.height = raiseToZero(shadow.height);
	}

	public boolean hasShadow() {
		return (shadow != null);
	}

	public static float pixelToInch(int pixel) {
		return (float) pixel / Editor.PIXELS_PER_INCH;
	}

	public static int inchToPixel(float inch) {
		return Math.round(inch * Editor.PIXELS_PER_INCH);
	}

	public static Point inchToPixel(Point2D.Float f, float zoomFactor) {
		// Zoom is applied to the inch values before rounding to whole pixels.
		return new Point(inchToPixel(f.x * zoomFactor), inchToPixel(f.y * zoomFactor));
	}

    public static Point2D.Float pixToInches(Point pixels, float zoomFactor) {
		// Divides out the zoom, turning on-screen pixels into unzoomed inches.
		return new Point2D.Float(pixelToInch(pixels.x) / zoomFactor, pixelToInch(pixels.y) / zoomFactor);
	}

    public static Point2D.Float pixToInches(Point pixels, PageItemComponent component) {
		return pixToInches(pixels, component.getZoomFactor());
	}

	public static FloatDimension pixToInches(int width, int height, float zoomFactor) {
		return new FloatDimension(pixelToInch(width) / zoomFactor, pixelToInch(height) / zoomFactor);
	}

	public Point getPressedPoint() {
		return pressedPoint;
	}

	public void setPressedPoint(Point p) {
		pressedPoint = new Point(p);
	}

	public void setEventPoint(Point p) {
		// pressedPoint is replaced at the end, so each call applies only the movement since the
		// previous event.
		final int xDiff = p.x - pressedPoint.x;
		final int yDiff = p.y - pressedPoint.y;

		// modify the selection box by a factor of the controlpoint.
		switch (controlPoint) {
		// -2 grows the box from the bottom-right, as 4 does.
		case -2:
			shadow.width += xDiff;
			shadow.height += yDiff;
			break;
		case -1:
			shadow.x += xDiff;
			shadow.y += yDiff;
			break;
		case 0:
			shadow.x += xDiff;
			shadow.y += yDiff;
			break;
		// Cases 1 to 8 go clockwise from the top edge. A top or left edge moves the origin and
		// shrinks the size by the same delta, keeping the opposite edge fixed. For example, case 8
		// with a move of (5, 2) adds 5 and 2 to x and y and takes them from width and height.
		case 1:
			shadow.y += yDiff;
			shadow.height -= yDiff;
			break;
		case 2:
			shadow.y += yDiff;
			shadow.width += xDiff;
			shadow.height -= yDiff;
			break;
		case 3:
			shadow.width += xDiff;
			break;
		case 4:
			shadow.width += xDiff;
			shadow.height += yDiff;
			break;
		case 5:
			shadow.height += yDiff;
			break;
		case 6:
			shadow.x += xDiff;
			shadow.width -= xDiff;
			shadow.height += yDiff;
			break;
		case 7:
			shadow.x += xDiff;
			shadow.width -= xDiff;
			break;
		case 8:
			shadow.x += xDiff;
			shadow.y += yDiff;
			shadow.width -= xDiff;
			shadow.height -= yDiff;
			break;
		// Any other control point leaves the box unchanged, but pressedPoint still advances.
		default:
			break;
		}
		pressedPoint = new Point(p);
	}

	public int getControlPoint() {
		return controlPoint;
	}

	public void setControlPoint(int controlPoint) {
		this.controlPoint = controlPoint;
	}

	/**
	 * Stored only in _font, which getFont returns and paintRuler draws with.
	 */
	public void setFont(Font font) {
		this._font = font;
	}

    @Override
	public Font getFont() {
		return _font;
	}

	public void setFontsize(int fontsize) {
		this.fontsize = fontsize;
	}

	public int getFontsize() {
		return fontsize;
	}

	/**
	 * @param e - the event for the mouse pointer
	 */
	public void calculateRulerPoint(MouseEvent e) {
		calculateRulerPoint(e.getComponent(), e.getPoint());
	}

	public void calculateRulerPoint(Component c, Point p) {
		Component comp;
		// Walks up the parent chain to the first TableTopSurface. If there is none, the mouse
		// position and display stay unchanged.
		for (comp = c; comp != null && !(comp instanceof TableTopSurface); comp = comp.getParent()) {
			;
		}
		if (comp != null) {
			TableTopSurface ts = (TableTopSurface) comp;
			mousepoint = SwingUtilities.convertPoint(c, p, ts);
			repaint();
		}
	}

	private class PointerListener extends MouseMotionAdapter {
		@Override
		public void mouseDragged(MouseEvent e) {
			calculateRulerPoint(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			calculateRulerPoint(e);
		}
	}

	/**
	 * Ordered by offset only, so two marks at the same offset compare equal whatever their
	 * heights.
	 */
	private class TickMark implements Comparable {
		private double unit;
		private int size;

		private TickMark(double unit, int size) {
			this.unit = unit;
			this.size = size;
		}

		private double getUnit() {
			return unit;
		}

		private int getSize() {
			return size;
		}

		public int compareTo(Object o) {
			TickMark cmpTickMark = (TickMark) o;
			if (Double.compare(this.unit, cmpTickMark.unit) == 0) return 0;
			else
				return unit < cmpTickMark.unit ? -1 : 1;
		}
	}
}
