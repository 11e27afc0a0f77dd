/*
 * Shows a page item on an editing surface as a Swing component whose position and size are kept in
 * the PageItem model in inches and converted to pixels on demand. Conversions go through Ruler,
 * scaled by the zoom factor of the nearest ancestor Surface. Position getters add the bleed shifts
 * and setPosition subtracts them, so the model keeps the unshifted location. When the item has a
 * study link and is not selected, painting adds an icon, usually just below the item.
 */
package sb.editor.comp;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import sb.editor.comp.border.SBBorder;
import sb.editor.comp.border.StyledSelectBorder;
import sb.model.GraphicsThingy;
import sb.model.PageItem;
import sb.ui.Ruler;
import sb.ui.surface.BorderManager;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.util.FloatDimension;

/**
 *
 * All dimensions and locations of the page item are kept in inches
 * on the page and converted to pixels on the surface.
 *
 */
public abstract class AbstractPageItemComponent extends AbstractSurfaceComponent
        implements PageItemComponent {


    private PageItem pageItem;
    /**
     * The default size starts at the minimum width and height reported by getMinWidth and
     * getMinHeight.
     */
    protected FloatDimension defaultSize = new FloatDimension(getMinWidth(),
            getMinHeight());

    /**
     * Used when bleed is showing and the page item should be shifted.
     */
    private float verticalBleedShift;
    /**
     * Both shifts are in inches and default to 0; they are added in getX and getY.
     */
    private float horizontalBleedShift;


    protected AbstractPageItemComponent(PageItem pageItem) {
        // The border keeps a reference to this component; isMovePoint relies on it.
        this.border = new StyledSelectBorder(this);
        this.pageItem = pageItem;

    }

    public boolean isEditState() {
        return false;
    }

    public void setEditState(boolean editState) {
    }

    /**
     * The model is updated before super.setSize, so getWidth and getHeight, which read the model,
     * already agree with the new size.
     */
    public void setSize(int w, int h) {
        pageItem.setWidth(surfaceSizeToPage(w));
        pageItem.setHeight(surfaceSizeToPage(h));
        super.setSize(w, h);
    }

    public float getMinWidth() {
        return MIN_SIZE;
    }

    public float getMinHeight() {
        return MIN_SIZE;
    }

    /**
     * Move this page item component to a place on the surface.
     */
    public void setPosition(int x, int y) {
        // Bleed shift is subtracted here, so the page item keeps the unshifted page location.
        pageItem.setX(surfaceToPage(x) - this.horizontalBleedShift);
        pageItem.setY(surfaceToPage(y) - this.verticalBleedShift);
        setLocation(x, y);
    }

    /**
     * This is the height of the component as placed on a Surface
     */
    public int getHeight() {
        // Read from the model rather than from stored Swing bounds, so a zoom change alters the
        // reported height without a resize.
        return pageSizeToSurface(pageItem.getHeight());
    }

    public int getWidth() {
        return pageSizeToSurface(pageItem.getWidth());
    }

    /**
     * converts page size (relative to inches) to surface size (relative to
     * pixels)
     */
    protected int pageSizeToSurface(float size) {
        return inchToPixel(size);
    }

    /**
     * converts surface size (relative to pixels) to page size (relative to
     * inches)
     */
    protected float surfaceSizeToPage(int size) {
        return pixelToInch(size);
    }

    public int getY() {
        return pageToSurface(pageItem.getY() + this.verticalBleedShift);
    }

    public int getX() {
        return pageToSurface(pageItem.getX() + this.horizontalBleedShift);
    }

    /**
     * Converts inches to surface pixels at the current zoom factor.
     */
    public int inchToPixel(float inch) {
        // Zoom is applied before the Ruler conversion, so at zoom 2 one inch is converted as if it
        // were two inches.
        return Ruler.inchToPixel(inch * getZoomFactor());
    }

    public float pixelToInch(int pixel) {
        // The inverse of inchToPixel: the Ruler result is divided by the zoom, so at zoom 2 a
        // pixel count yields half as many inches.
        return Ruler.pixelToInch(pixel) / getZoomFactor();
    }

    protected int pageToSurface(float xy) {
        return inchToPixel(xy);
    }

    protected float surfaceToPage(int xy) {
        return pixelToInch(xy);
    }

    public PageItem getPageItem() {
        return pageItem;
    }

    public void setPageItem(PageItem pageItem) {
        this.pageItem = pageItem;
    }

    public void setWidth(int w) {
        pageItem.setWidth(surfaceToPage(w));
        // super.getHeight() is the stored Swing height, not the model-derived value this class
        // returns.
        super.setSize(w, super.getHeight());
    }

    public void setHeight(int h) {
        pageItem.setHeight(surfaceToPage(h));
        super.setSize(super.getWidth(), h);
    }

    public FloatDimension getDefaultSize() {
        return defaultSize;
    }

    public SBBorder getSBBorder() {
        return getBorder();
    }

    /**
     * True for points in the border's inner rectangle or on the border itself; always false when
     * there is no border.
     */
    public boolean isMovePoint(Point point) {
        return (getSBBorder() != null && (getSBBorder().getInnerRectangle().contains(point) || getSBBorder().isBorderPoint(point)));
    }

    /**
     * Moves p in place from component coordinates to surface coordinates, and further into the
     * coordinates of the surface's parent unless the surface is a TableTopSurface; a null p, or no
     * ancestor Surface, leaves it unchanged.
     */
    public void translateICPoint(Point p) {
        if (p == null) {
            return;
        }
        Surface icParentSurface = getSurface();
        if (icParentSurface != null) {
            Rectangle r = getOutline().getBounds();
            p.translate(r.x, r.y);

            if (!(icParentSurface instanceof TableTopSurface)) {
                // The surface is cast to Component here, so a non-TableTopSurface surface must be
                // a Component.
                Component surfaceholder = ((Component) icParentSurface).getParent();
                p.translate(surfaceholder.getX(), surfaceholder.getY());
            }
        }
    }

    public void setEditable(boolean editable) {
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintStudyLink(g);
    }

    protected void paintStudyLink(Graphics g) {

        if (getPageItem().getStudyLink() != null && !isSelected()) {
            Shape orig = g.getClip();
            // keep the painted study link from being clipped
            Rectangle newClip = new Rectangle(orig.getBounds());
            newClip.height += BorderManager.STUDY_LINK_ICON.getIconHeight();
            g.setClip(newClip);

            if (this.pageItem instanceof GraphicsThingy) {
                // For this graphic type the icon is centred inside the item on both axes.
                if (((GraphicsThingy) this.pageItem).getGraphicType() == 7) {
                    g.drawImage(BorderManager.STUDY_LINK_ICON.getImage(), Math.round((this.getWidth() - BorderManager.STUDY_LINK_ICON.getIconWidth()) / 2.0F), Math.round((this.getHeight() - BorderManager.STUDY_LINK_ICON.getIconHeight()) / 2.0F), null);
                } else if (((GraphicsThingy) this.pageItem).getGraphicType() == 9) {
                    // Here x is one third of the horizontal slack, and the icon sits below the
                    // item.
                    g.drawImage(BorderManager.STUDY_LINK_ICON.getImage(), Math.round((this.getWidth() - BorderManager.STUDY_LINK_ICON.getIconWidth()) / 3.0F), this.getHeight(), null);
                } else {
                    g.drawImage(BorderManager.STUDY_LINK_ICON.getImage(), 10, this.getHeight(), null);
                }
            } else {
                g.drawImage(BorderManager.STUDY_LINK_ICON.getImage(), 10, this.getHeight(), null);
            }
            // The original clip is restored so later painting is not affected by the extension.
            g.setClip(orig);

        }
    }

    public float getVerticalBleedShift() {
        return verticalBleedShift;
    }

    /**
     * Setting a shift neither moves nor repaints the component; it only changes later results of
     * getX, getY and setPosition.
     */
    public void setVerticalBleedShift(float verticalBleedShift) {
        this.verticalBleedShift = verticalBleedShift;
    }

    public float getHorizontalBleedShift() {
        return horizontalBleedShift;
    }

    public void setHorizontalBleedShift(float horizontalBleedShift) {
        this.horizontalBleedShift = horizontalBleedShift;
    }
  
}
