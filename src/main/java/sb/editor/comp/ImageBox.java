/*
 * Draws an image page item by decoding the ImageThingy's stored bytes, scaling them to the
 * component size minus a border margin, and caching the scaled result as a soft reference held on
 * the thingy. paintComponent clears that cache when it is forced, when the dirty flag has been set
 * by a size or line-style change, or when the thingy reports it needs re-rendering at the current
 * zoom and render-speed setting, and it rebuilds the cache in the same paint. An empty thingy gets
 * a placeholder instead: a transparent image with four small icons near the corners and a centred
 * icon. handleRepetition pushes the size and a forced repaint to the matching box on the opposing
 * booklet surface, and imageToBytes encodes an image back to PNG bytes.
 */
package sb.editor.comp;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.editor.comp.border.ImageBorder;
import sb.editor.comp.border.StyledSelectBorder;
import sb.model.ImageThingy;
import sb.model.LineStyle;
import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.ui.editor.patternview.PatternViewSurface;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.TableTopSurface;
import sb.util.FloatDimension;
import sb.util.GraphicsUtilities;
import sb.util.ImageUtils;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class ImageBox extends ThingyComponentImpl {
    /**
     * Placeholder icon drawn centred in an empty box; its size caps the placeholder's size.
     */
    protected static final ImageIcon emptyIcon = LocaleBundle.loadImageIcon("tbr.btn.PictureBox");

    /**
     * Icon drawn four times near the corners of an empty box, and only when the placeholder icon
     * fits inside the box.
     */
    protected static final ImageIcon emptyImageboxCorners = LocaleBundle.loadImageIcon("error8");

    /**
     * Cached icon sizes, read when fitting and centring the placeholder.
     */
    protected static final int emptyIconHt = emptyIcon.getIconHeight();

    protected static final int emptyIconWid = emptyIcon.getIconWidth();

    protected static LineStyle noDerivativeRestrictedBorderStyle = LineStyle.THREE_POINT;

    /**
     * Set by dirty() after a size or line-style change and cleared once paintComponent has rebuilt
     * the cache, so each change costs only one re-render.
     */
    protected boolean dirty;

    /**
     * Created for each non-grouped image box from that box's own editor.
     */
    private ImageBoxMouseListener listener;

    public ImageBox(Editor editor) {
        this(editor, null);
    }

    public ImageBox(Editor editor, ImageThingy imageThingy) {
        super(editor, imageThingy);
        setBorder(new ImageBorder(this));
        setDoubleBuffered(false);
        WidgetManager.localize(this);
        // Without a thingy the constructor stops here, so no click listener is attached and
        // opacity keeps its default.
        if (imageThingy == null) return;
        if (listener == null) listener = new ImageBoxMouseListener(editor);
        // Only boxes outside a group get the double-click listener.
        if (imageThingy.getGroupThingy() == null) addMouseListener(listener);
        setOpaque(false);
    }

    public boolean isEmpty() {
        return getThingy().isEmpty();
    }

    /**
     * Returns null for an empty thingy, which getScaledImage turns into the placeholder. The
     * static ImageUtils.ignoreInvalidImages flag is switched on only around the load, and the
     * finally block turns it off again even when the load throws.
     */
    public static BufferedImage getBackingImage(ImageThingy thingy) {
        if(thingy.isEmpty()) {
            return null;
        }
        try {
            ImageUtils.ignoreInvalidImages = true;
            return ImageUtils.load(thingy.getData());
        } finally {
            ImageUtils.ignoreInvalidImages = false;
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        paintComponent(g, false);
    }

    @Override
    protected void drawBordersAndFill(Graphics g) {
    }

    public void paintComponent(Graphics g, boolean forceRerender) {
        if (g == null) return;
        // cacheImage(null) stores a reference to nothing, so getCachedImage returns null and the
        // rebuild below runs in this same paint.
        if (forceRerender || dirty || getImageThingy().needsRerender(getZoomFactor(), Selnovik.isImageRenderFast()))
            cacheImage(null);
        int margin = getMargin();
        if (getCachedImage() == null) {
            // The image fills the area inside the margin; a 100 by 80 box with a margin of 3 gets
            // a 94 by 74 image.
            final int scaledImageWidth = getWidth() - margin * 2;
            final int scaledImageHeight = getHeight() - margin * 2;
            if ((scaledImageWidth > 0) && (scaledImageHeight > 0)) {
                BufferedImage backingImage = getBackingImage(getImageThingy());
                BufferedImage scaledImage = getScaledImage(backingImage, scaledImageWidth, scaledImageHeight);
                cacheImage(scaledImage);
            }
            // The flag is cleared even when the area is too small to render; the cache then stays
            // null, so the next paint tries again anyway.
            dirty = false;
        }
        // The superclass paints first, so the image is drawn on top, offset by the margin to sit
        // inside the border.
        super.paintComponent(g);
        g.drawImage(getCachedImage(), margin, margin, null);
        paintStudyLink(g);
    }

    /**
     * Returns null when no reference is stored, when it was stored empty, or when the garbage
     * collector has reclaimed the image; each case makes the next paint rebuild it.
     */
    public BufferedImage getCachedImage() {
        SoftReference<BufferedImage> scaledImageRef = getImageThingy().getScaledImageRef();
        if (scaledImageRef != null && scaledImageRef.get() != null) {
            return scaledImageRef.get();
        } else {
            return null;
        }
    }

    public void dirty() {
        dirty = true;
    }

    public ImageThingy getImageThingy() {
        return (ImageThingy) getThingy();
    }

    private BufferedImage getScaledImage(BufferedImage backingImage, int scaledImageWidth, int scaledImageHeight) {
        BufferedImage scaledImage;
        if (backingImage == null) {
            scaledImage = emptyImage(scaledImageWidth, scaledImageHeight);
        } else {
            scaledImage = scaleImage(backingImage, scaledImageWidth, scaledImageHeight);
        }
        return scaledImage;
    }

    /**
     * Builds a transparent ARGB image of the given size. For an empty thingy getMargin is 0, so
     * this image matches the component size, which is why component coordinates from getWidth and
     * getHeight can be used inside it.
     */
    private BufferedImage emptyImage(int scaledImageWidth, int scaledImageHeight) {
        BufferedImage scaledImage = new BufferedImage(scaledImageWidth, scaledImageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics g = scaledImage.getGraphics();
        if (emptyIconWid < scaledImageWidth && emptyIconHt < scaledImageHeight) {
            int size = 0;
            // The border must be a StyledSelectBorder; any other border makes this cast throw
            // ClassCastException.
            StyledSelectBorder selectBorder = (StyledSelectBorder) getBorder();
            if (selectBorder.getLineStyle() != null) {
                // The inset is the rounded line size minus one, so a 3-point line moves the corner
                // icons 2 units inward before getEmptyIconPoints scales this by zoom.
                size += (Math.round(selectBorder.getLineStyle().getSize()) - 1);
            }
            Point[] p = getEmptyIconPoints(size);
            for (int ii = 0; ii < 4; ii++) {
                g.drawImage(emptyImageboxCorners.getImage(), p[ii].x, p[ii].y, this);
            }
        }
        Rectangle emptyBounds = getEmptyImageBounds(scaledImageWidth, scaledImageHeight);
        g.drawImage(emptyIcon.getImage(), emptyBounds.x, emptyBounds.y, emptyBounds.width, emptyBounds.height, this);
        g.dispose();
        return scaledImage;
    }

    /**
     * High-quality scaling is requested only when fast rendering is off, and the time taken in
     * milliseconds is logged at debug level.
     */
    private static BufferedImage scaleImage(BufferedImage backingImage, int scaledImageWidth, int scaledImageHeight) {
        long time = System.currentTimeMillis();
        BufferedImage scaledImage = GraphicsUtilities.getScaledInstance(backingImage, scaledImageWidth, scaledImageHeight, !Selnovik.isImageRenderFast());
        Logger.getLogger(ImageBox.class).debug("Render Scaled Image Time (Fast=" + Selnovik.isImageRenderFast() + "): " + (System.currentTimeMillis() - time));
        return scaledImage;
    }

    /**
     * Clamps the icon to the image size, then makes it square using the smaller side and centres
     * it in the component. With a 32 by 32 icon and a 20 by 50 box, the size becomes 20 by 32,
     * then 20 by 20, placed at x 0 and y 15.
     */
    private Rectangle getEmptyImageBounds(int scaledImageWidth, int scaledImageHeight) {
        int emptyImageWidth = (emptyIconWid > scaledImageWidth) ? scaledImageWidth : emptyIconWid;
        int emptyImageHeight = (emptyIconHt > scaledImageHeight) ? scaledImageHeight : emptyIconHt;
        emptyImageWidth = Math.min(emptyImageWidth, emptyImageHeight);
        emptyImageHeight = Math.min(emptyImageWidth, emptyImageHeight);
        int x = (getWidth() - emptyImageWidth) / 2;
        int y = (getHeight() - emptyImageHeight) / 2;
        return new Rectangle(x, y, emptyImageWidth, emptyImageHeight);
    }

    /**
     * Stores the reference on the thingy together with the current zoom factor, so the cache
     * belongs to the model rather than to this component.
     */
    private void cacheImage(BufferedImage scaledImage) {
        getImageThingy().setScaledImageRef(new SoftReference<BufferedImage>(scaledImage), getZoomFactor());
    }

    /**
     * The margin is 0 for an empty thingy or for a missing or NONE line style; otherwise it is the
     * line size times zoom, rounded, so a 3-point line at zoom 1.5 gives 4.5, which rounds to 5.
     */
    private int getMargin() {
        if (isEmpty()) return 0;
        StyledSelectBorder selectBorder = (StyledSelectBorder) getBorder();
        int margin = 0;
        if (selectBorder.getLineStyle() != null
                && !selectBorder.getLineStyle().equals(LineStyle.NONE)) {
            margin += Math.round(selectBorder.getLineStyle().getSize()
                    * getZoomFactor());
        }
        return margin;
    }

    /**
     * Line style changes the margin and so the image size, hence the dirty mark.
     */
    @Override
    public void setLineStyle(LineStyle lineStyle) {
        super.setLineStyle(lineStyle);
        dirty();
    }

    /**
     * Any resize needs a re-render at the new dimensions, so the cache is marked dirty.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        dirty();
    }

    /**
     * Places icons 4 pixels inside the inset at the top and left, and 12 pixels inside the inset
     * edge at the right and bottom. With width 100 and an inset of 2 the x positions are 6 and 86.
     */
    private Point[] getEmptyIconPoints(int inset) {
        inset = Math.round(inset * getZoomFactor());
        Point[] points = new Point[4];
        int width = getWidth() - inset;
        int height = getHeight() - inset;
        points[0] = new Point(inset + 4, inset + 4);
        points[1] = new Point(width - 12, inset + 4);
        points[2] = new Point(inset + 4, height - 12);
        points[3] = new Point(width - 12, height - 12);
        return points;
    }

    /**
     * Only repeating thingies are mirrored, and never on a pattern view surface. On a booklet page
     * surface the opposing surface comes from its table-top surface, and the box there showing the
     * same thingy is resized to match and repainted with forced re-rendering. If that box has no
     * graphics yet, getGraphics returns null and paintComponent returns without drawing.
     */
    public void handleRepetition() {
        if (getThingy() != null) {
            if (getThingy().isRepeating()) {
                if (getSurface() instanceof PatternViewSurface) {
                    return;
                }
                BookletPageSurface surfaceToRender = null;
                if (getSurface() instanceof BookletPageSurface) {
                    BookletPageSurface bookSurface = (BookletPageSurface) getSurface();
                    TableTopSurface tableTopSurface = bookSurface.getTableTopSurface();
                    surfaceToRender = tableTopSurface.getOpposingSurface(bookSurface);
                }
                if (surfaceToRender != null) {
                    PageItemComponent component = surfaceToRender.getPageItemComponent(getThingy());
                    if (component != null) {
                        // The component found for an image thingy is cast to ImageBox; any other
                        // type would throw here.
                        ImageBox imagebox = (ImageBox) component;
                        imagebox.setSize(getWidth(), getHeight());
                        imagebox.paintComponent(imagebox.getGraphics(), true);
                    }
                }
            }
        }
    }

    @Override
    public FloatDimension getDefaultSize() {
        return new FloatDimension(0.7f, 0.7f);
    }

    @Override
    public boolean isMovePoint(Point point) {
        return contains(point);
    }

    /**
     * Null in gives null out. Otherwise the image is written as PNG into memory, and an
     * IOException from ImageIO is rethrown unchecked.
     */
    public static byte[] imageToBytes(RenderedImage bufImage) {
        if (bufImage == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(bufImage, MimeType.PNG.getPrimaryExtension(), bos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return bos.toByteArray();

    }
}
