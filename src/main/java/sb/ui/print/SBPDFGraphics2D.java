/*
 * Draws onto a PDF page by passing each Graphics2D call to one delegate graphics, which the page's
 * content byte creates. All drawing state (colour, font, clip, transform, hints) lives in that
 * delegate, and this class adds no state or logic of its own. The public constructor picks the
 * kind of delegate, and the private one wraps whatever create() returns, so copies are also of
 * this type. Callers draw through this object or its copies, and then call dispose() to finish the
 * page's drawing.
 */
package sb.ui.print;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;

/**
 * Graphics that draws onto a PDF page through iText's PdfGraphics2D (whose constructor iText
 * keeps to itself, so the page's content byte makes it and everything is handed on to it).
 * Made with the arguments of PdfGraphics2D: page size in points, the font mapper, whether text
 * is drawn as shapes, and whether pictures go in as JPEG of the given quality.
 */
public class SBPDFGraphics2D extends Graphics2D {

	/**
	 * The only field and the holder of all state, so each getter below returns what the last
	 * matching setter on this same object stored in it.
	 */
	private final Graphics2D pdf;

	/**
	 * Width and height are the page size in points; quality and the JPEG flag are handed on
	 * unchanged to whichever factory method runs.
	 */
	public SBPDFGraphics2D(PdfContentByte content, float width, float height, FontMapper fontMapper,
			boolean onlyShapes, boolean convertImagesToJPEG, float quality) {
		// When text is drawn as shapes, createGraphicsShapes is called and the font mapper goes
		// unused; otherwise createGraphics gets all the arguments except onlyShapes.
		this(onlyShapes ? content.createGraphicsShapes(width, height, convertImagesToJPEG, quality)
				: content.createGraphics(width, height, fontMapper, convertImagesToJPEG, quality));
	}

	/**
	 * Takes an already-made delegate, so create() can wrap a copy without going back to the
	 * content byte.
	 */
	private SBPDFGraphics2D(Graphics2D pdf) {
		this.pdf = pdf;
	}

	/**
	 * Copies draw on the same page.
	 */
	public Graphics create() { return new SBPDFGraphics2D((Graphics2D) pdf.create()); }

	/**
	 * Ends the drawing and writes it to the page.
	 */
	public void dispose() { pdf.dispose(); }

	/**
	 * Each drawImage overload passes its arguments in the same order as the Graphics method it
	 * overrides and returns the delegate's result unchanged.
	 */
	public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g, int h, int i, Color j, ImageObserver k) { return pdf.drawImage(a, b, c, d, e, f, g, h, i, j, k); }
	public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g, int h, int i, ImageObserver j) { return pdf.drawImage(a, b, c, d, e, f, g, h, i, j); }
	public boolean drawImage(Image a, int b, int c, int d, int e, Color f, ImageObserver g) { return pdf.drawImage(a, b, c, d, e, f, g); }
	public boolean drawImage(Image a, int b, int c, int d, int e, ImageObserver f) { return pdf.drawImage(a, b, c, d, e, f); }
	public boolean drawImage(Image a, int b, int c, Color d, ImageObserver e) { return pdf.drawImage(a, b, c, d, e); }
	public boolean drawImage(Image a, int b, int c, ImageObserver d) { return pdf.drawImage(a, b, c, d); }
	public boolean drawImage(Image a, AffineTransform b, ImageObserver c) { return pdf.drawImage(a, b, c); }
	/**
	 * Hit testing is left entirely to the delegate, with its current transform and clip.
	 */
	public boolean hit(Rectangle a, Shape b, boolean c) { return pdf.hit(a, b, c); }
	/**
	 * The getters from here down read the delegate's current state; nothing is cached, so a change
	 * made directly on the delegate shows up at once.
	 */
	public Color getBackground() { return pdf.getBackground(); }
	public Color getColor() { return pdf.getColor(); }
	public Composite getComposite() { return pdf.getComposite(); }
	public Font getFont() { return pdf.getFont(); }
	public FontMetrics getFontMetrics(Font a) { return pdf.getFontMetrics(a); }
	public GraphicsConfiguration getDeviceConfiguration() { return pdf.getDeviceConfiguration(); }
	public Paint getPaint() { return pdf.getPaint(); }
	public Rectangle getClipBounds() { return pdf.getClipBounds(); }
	public RenderingHints getRenderingHints() { return pdf.getRenderingHints(); }
	public Shape getClip() { return pdf.getClip(); }
	public Stroke getStroke() { return pdf.getStroke(); }
	public FontRenderContext getFontRenderContext() { return pdf.getFontRenderContext(); }
	public AffineTransform getTransform() { return pdf.getTransform(); }
	public Object getRenderingHint(RenderingHints.Key a) { return pdf.getRenderingHint(a); }
	/**
	 * Hints are merged into the delegate's hints rather than replacing them; setRenderingHints
	 * below replaces them.
	 */
	public void addRenderingHints(Map<?, ?> a) { pdf.addRenderingHints(a); }
	/**
	 * Fills with the delegate's background colour, the one set through setBackground.
	 */
	public void clearRect(int a, int b, int c, int d) { pdf.clearRect(a, b, c, d); }
	public void clip(Shape a) { pdf.clip(a); }
	/**
	 * Narrows the delegate's current clip to its intersection with this rectangle, whereas setClip
	 * replaces the clip outright.
	 */
	public void clipRect(int a, int b, int c, int d) { pdf.clipRect(a, b, c, d); }
	public void copyArea(int a, int b, int c, int d, int e, int f) { pdf.copyArea(a, b, c, d, e, f); }
	public void draw(Shape a) { pdf.draw(a); }
	public void drawArc(int a, int b, int c, int d, int e, int f) { pdf.drawArc(a, b, c, d, e, f); }
	/**
	 * Glyphs and strings go to the delegate's text drawing, which follows the shapes-or-fonts
	 * choice the constructor made.
	 */
	public void drawGlyphVector(GlyphVector a, float b, float c) { pdf.drawGlyphVector(a, b, c); }
	public void drawImage(BufferedImage a, BufferedImageOp b, int c, int d) { pdf.drawImage(a, b, c, d); }
	public void drawLine(int a, int b, int c, int d) { pdf.drawLine(a, b, c, d); }
	public void drawOval(int a, int b, int c, int d) { pdf.drawOval(a, b, c, d); }
	public void drawPolygon(int[] a, int[] b, int c) { pdf.drawPolygon(a, b, c); }
	public void drawPolyline(int[] a, int[] b, int c) { pdf.drawPolyline(a, b, c); }
	public void drawRenderableImage(RenderableImage a, AffineTransform b) { pdf.drawRenderableImage(a, b); }
	public void drawRenderedImage(RenderedImage a, AffineTransform b) { pdf.drawRenderedImage(a, b); }
	public void drawRoundRect(int a, int b, int c, int d, int e, int f) { pdf.drawRoundRect(a, b, c, d, e, f); }
	public void drawString(String a, float b, float c) { pdf.drawString(a, b, c); }
	public void drawString(String a, int b, int c) { pdf.drawString(a, b, c); }
	public void drawString(AttributedCharacterIterator a, float b, float c) { pdf.drawString(a, b, c); }
	public void drawString(AttributedCharacterIterator a, int b, int c) { pdf.drawString(a, b, c); }
	public void fill(Shape a) { pdf.fill(a); }
	public void fillArc(int a, int b, int c, int d, int e, int f) { pdf.fillArc(a, b, c, d, e, f); }
	public void fillOval(int a, int b, int c, int d) { pdf.fillOval(a, b, c, d); }
	public void fillPolygon(int[] a, int[] b, int c) { pdf.fillPolygon(a, b, c); }
	public void fillRect(int a, int b, int c, int d) { pdf.fillRect(a, b, c, d); }
	public void fillRoundRect(int a, int b, int c, int d, int e, int f) { pdf.fillRoundRect(a, b, c, d, e, f); }
	/**
	 * Rotate, scale, shear, translate and transform each combine with the delegate's current
	 * transform, so their order of calls matters.
	 */
	public void rotate(double a) { pdf.rotate(a); }
	public void rotate(double a, double b, double c) { pdf.rotate(a, b, c); }
	public void scale(double a, double b) { pdf.scale(a, b); }
	public void setBackground(Color a) { pdf.setBackground(a); }
	public void setClip(int a, int b, int c, int d) { pdf.setClip(a, b, c, d); }
	public void setClip(Shape a) { pdf.setClip(a); }
	public void setColor(Color a) { pdf.setColor(a); }
	public void setComposite(Composite a) { pdf.setComposite(a); }
	public void setFont(Font a) { pdf.setFont(a); }
	public void setPaint(Paint a) { pdf.setPaint(a); }
	public void setPaintMode() { pdf.setPaintMode(); }
	public void setRenderingHint(RenderingHints.Key a, Object b) { pdf.setRenderingHint(a, b); }
	public void setRenderingHints(Map<?, ?> a) { pdf.setRenderingHints(a); }
	public void setStroke(Stroke a) { pdf.setStroke(a); }
	/**
	 * Replaces the whole transform, dropping any earlier translate or scale calls.
	 */
	public void setTransform(AffineTransform a) { pdf.setTransform(a); }
	public void setXORMode(Color a) { pdf.setXORMode(a); }
	public void shear(double a, double b) { pdf.shear(a, b); }
	public void transform(AffineTransform a) { pdf.transform(a); }
	public void translate(double a, double b) { pdf.translate(a, b); }
	public void translate(int a, int b) { pdf.translate(a, b); }
}
