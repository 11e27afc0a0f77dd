/*
 * Draws one page of the booklet viewer, which sits on the west or east side of a spread or stands
 * alone, and adapts its painting, margins and dragging to that side. paintComponent shades the
 * edge toward the spine on pages that are not outside covers, and paint draws a red bleed frame on
 * top when bleed is shown. getMarginsRect turns the booklet's inch margins into a zoomed pixel
 * rectangle with bleed offsets. processMargins runs the reverse conversion after a margin drag and
 * writes the result back, using the content booklet for study guides. A 10-pixel strip at the
 * spine edge acts as the handle for dragging the book.
 */
package sb.ui.surface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.PageType;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.util.bundle.LocaleBundle;

public class BookletPageSurface extends EditorSurface
{
    //The surface will be placed as the east or west page in the booklet viewer
    public static final int PAGE_LOCATION_WEST = 0;
    public static final int PAGE_LOCATION_EAST = 1;
    public static final int PAGE_LOCATION_NONE = 2;
    
    /**
     * Holds one of the three PAGE_LOCATION constants. It decides which edge gets shading, which
     * margin lies on the left and which edge is the drag strip.
     */
    private int pageLocation;
    
    protected Font matterFont = new Font("SansSerif", Font.PLAIN, 18);
    protected String surfaceText;
    /**
     * The end colours of the spine shading gradient on west pages and on east pages.
     */
    private Color westLocationColor = new Color(171,169,165);
    private Color eastLocationColor = new Color(152,152,150);

    private int surfaceType;

    private TableTopSurface tableTopSurface;

    public BookletPageSurface(Editor editor, int location, TableTopSurface tabletop)
    {
        super(editor);
        this.tableTopSurface = tabletop;
        // Key strokes are set up only when there is an editor; the null layout means children are
        // placed by their own bounds.
        if (editor != null) initKeyStrokes();
        pageLocation = location;
        setLayout(null);
        initSurface();
    }

    private void initSurface()
    {
        // The surface type is fixed here and is the value getSurfaceType returns; the text is the
        // localized cover title.
        this.surfaceType = 2;
        this.surfaceText = LocaleBundle.loadText("sb.ui.surface.BookPageSurface.coverTitle");
    }

    /**
     * {@inheritDoc}
     */
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        float zoom = (float) getZoomFactor();
        // The shading strip is 5 pixels wide at zoom 1 and scales with zoom, for example 10 pixels
        // at zoom 2.
        float shadingwidth = 5.0f;
        shadingwidth *= zoom;
        // For page edges
        Graphics2D g2d = (Graphics2D) g;
        Rectangle bounds = getBounds();
        boolean paintMiddleFlag = false;
        // Only pages that exist and are not outside covers get shading, and a page at
        // PAGE_LOCATION_NONE gets none.
        if(getPage() != null && !getPage().getPageType().isOutsideCover()) paintMiddleFlag = true;
        if(paintMiddleFlag)
        {
            if(pageLocation== PAGE_LOCATION_WEST)
            {
                Paint paint = g2d.getPaint();
                // West pages face the spine with their right edge, so the gradient runs from white
                // at the left of the strip to the west colour at the right edge.
                g2d.setPaint(new GradientPaint(bounds.width - shadingwidth, 0.0f, Color.white, bounds.width, 0.0f, westLocationColor));
                g2d.fillRect(Math.round(bounds.width - shadingwidth), 0, Math.round(shadingwidth), bounds.height);
                g2d.setPaint(paint);
            }
            else if(pageLocation==PAGE_LOCATION_EAST)
            {
                Paint paint = g2d.getPaint();
                // East pages face the spine with their left edge, so the gradient is mirrored: the
                // east colour at x 0 fades to white at the strip width.
                g2d.setPaint(new GradientPaint(0.0f, 0.0f, eastLocationColor, shadingwidth, 0.0f, Color.white));
                g2d.fillRect(0, 0, Math.round(shadingwidth), bounds.height);
                g2d.setPaint(paint);
            }
        }
    }

    //The bleed outline is drawn over the painted surface
    public void paint(Graphics g)
    {
        // An ArrayIndexOutOfBoundsException thrown by the normal painting is caught, so painting
        // goes on to the bleed frame.
        try {
            super.paint(g);
        }catch (ArrayIndexOutOfBoundsException e){
            // ignored
        }
        
        if(isShowBleed() && getPage() != null)
        {
            paintBleed(g);
        }

    }

    public void paintBleed(Graphics g)
    {
        // shift is a quarter inch in pixels at the current zoom. The frame is inset by shift at
        // the top and bottom, and by shift on one side only.
        int shift = Ruler.inchToPixel((float) (0.25*getZoomFactor()));
        int horizontalShift = getBleedShift(shift);
        g.setColor(Color.red);
        // Example with a width of 400 and a shift of 18: an even page draws from x 17 with width
        // 382, reaching x 399; an odd page draws from x 0, leaving the rightmost 18 pixels outside
        // the frame.
        g.drawRect(horizontalShift, shift, getWidth()-shift, getHeight()-2*shift);
    }

    private int getBleedShift(int shift)
    {
        // Page-number parity picks the side of the inset, and cover types override it: an even
        // inside back cover counts as odd, while back covers and front inside covers count as
        // even. Entire-cover mode then flips the result.
        boolean isEven = getPage().getPageNumber() % 2 == 0;
        PageType pt = getPage().getPageType();
        if(isEven && pt.isBack() && pt.isInsideCover()) isEven = false;
        else if((pt.isBack() && pt.isCover()) || (pt.isInsideCover() && pt.isFront())) isEven = true;
        if(editor.isEntireCover()) isEven = !isEven;
        // The even case gives shift - 1; every other case gives 0.
        int horizontalShift = isEven ? shift - 1 : 0;
        return horizontalShift;
    }


    public int getPageLocation()
    {
        return pageLocation;
    }

    public void setPageLocation(int location)
    {
        pageLocation = location;
    }

    protected void setInsertPageCursor(JComponent c)
    {
        // Page insertion is offered on content, appendix, glossary and inside back cover pages,
        // and every other page type gets the invalid cursor. mouseOnMovePoint records which case
        // applied.
        if (getPage().getPageType().equals(PageType.CONTENT_PAGE)
                || getPage().getPageType().equals(PageType.APPENDIX)
                || getPage().getPageType().equals(PageType.GLOSSARY)
                || getPage().getPageType().equals(PageType.INSIDE_BACK_COVER)) {
            c.setCursor(SurfaceCursor.INSERT_PAGE_CURSOR);
            mouseOnMovePoint = true;
        }
        else
        {
            SurfaceCursor.setInvalidCursor(c);
            mouseOnMovePoint = false;
        }
    }

    public int getSurfaceType()
    {
        return this.surfaceType;
    }

    public String getId()
    {
        return "BookPage";
    }

    public TableTopSurface getTableTopSurface()
    {
        return tableTopSurface;
    }

    /**
     * {@inheritDoc}
     */
    public boolean toolPermitted()
    {
        // On any cover page the insert-page and insert-idea tools are refused, even when the
        // superclass allows them.
        return super.toolPermitted() &&
                !(getPage().getPageType().isCover() &&
                (getActiveTool().equals(SurfaceTool.INSERT_PAGE ) ||
                getActiveTool().equals(SurfaceTool.INSERT_IDEA)));
    }

    public Rectangle getMarginsRect()
    {
        // Stays null when there is no page, and callers receive that null.
        Rectangle bounds = null;
        if (getPage() != null)
        {
            Booklet booklet = getPage().getBooklet();
            // margins of a study guide are taken from the book content
            if (booklet.isStudyGuide()) booklet = booklet.getSelnoVik().getContent();

            // Both offsets are 0 when bleed is hidden, so the rectangle then holds only the
            // margins.
            int shift = isShowBleed() ? Ruler.inchToPixel((float) (0.25*getZoomFactor())) : 0;
            int bleedShift = isShowBleed() ? getBleedShift(shift) : 0;

            float zoom = (float) getZoomFactor();
            int outside = Ruler.inchToPixel(booklet.getOutsideMargin() * zoom);
            int inside = Ruler.inchToPixel(booklet.getInsideMargin() * zoom);
            int top = Ruler.inchToPixel(booklet.getTopMargin() * zoom);
            int bottom = Ruler.inchToPixel(booklet.getBottomMargin() * zoom);
            // Example at zoom 1 with bleed hidden, width 400, inside margin 36 px and outside
            // margin 54 px: w is 310, an east page starts at x 36 and a west page at x 54.
            int w = getWidth() - inside - outside - shift;
            int h = getHeight() - top - bottom - 2*shift;
            bounds = new Rectangle(inside, top, w, h);
            // East pages have the inside margin on the left and west pages the outside margin. A
            // PAGE_LOCATION_NONE page keeps the inside margin on the left with no vertical bleed
            // offset.
            if(pageLocation == PAGE_LOCATION_EAST)
            {
                bounds = new Rectangle(inside, top + shift, w, h);
            }
            else if(pageLocation == PAGE_LOCATION_WEST)
            {
                bounds = new Rectangle(outside + bleedShift, top + shift, w, h);
            }
        }
        return bounds;
    }

    public void processMargins(Point currentPoint, Point originalPoint, int marginControlPoint)
    {
        Rectangle mRect = getMarginsRect();
        // mRect stays as the original, and newRect is the copy that is resized by the drag delta
        // for the grabbed control point.
        Rectangle newRect = new Rectangle(mRect);

        int w = currentPoint.x - originalPoint.x;
        int h = currentPoint.y - originalPoint.y;
        RubberBandManager.BANDER.resize(0, new Dimension(w, h), newRect, mRect, marginControlPoint);

        // Remove the bleed offsets that getMarginsRect added to the rectangle.
        int shift = isShowBleed() ? Ruler.inchToPixel((float) (0.25*getZoomFactor())) : 0;
        int xShift = (isShowBleed() && pageLocation == PAGE_LOCATION_WEST) ? getBleedShift(shift) : 0;
        // These offsets mirror getMarginsRect: the horizontal bleed offset was added only on west
        // pages, and the vertical one on every page except PAGE_LOCATION_NONE.
        int yShift = pageLocation == PAGE_LOCATION_NONE ? 0 : shift;

        // Each margin is converted from pixels to inches and divided by zoom. Example at zoom 1
        // with bleed hidden: a height of 600 and a new rectangle at y 50 with height 500 give top
        // and bottom margins of 50 pixels each, converted to inches.
        float topMargin = (float)(Ruler.pixelToInch(newRect.y - yShift) / getZoomFactor());
        float bottomMargin = (float)(Ruler.pixelToInch(this.getHeight() - newRect.y - newRect.height - (2*shift - yShift)) / getZoomFactor());
        float leftMargin = (float)(Ruler.pixelToInch(newRect.x - xShift) / getZoomFactor());
        float rightMargin = (float)(Ruler.pixelToInch(this.getWidth() - newRect.x - newRect.width - shift + xShift) / getZoomFactor());

        Booklet booklet = getPage().getBooklet();

        if (booklet.isStudyGuide() && booklet.getSelnoVik() != null)
            booklet = booklet.getSelnoVik().getContent();

        // Common margins are switched off before the four separate margins are written.
        booklet.setEnableCommonMargin(false);

        booklet.setTopMargin(topMargin);
        booklet.setBottomMargin(bottomMargin);
        
        // Left and right map back to inside and outside in the same way getMarginsRect placed
        // them: east pages have the inside margin on the left, and all other pages have it on the
        // right.
        if(pageLocation == PAGE_LOCATION_EAST)
        {
        	booklet.setInsideMargin(leftMargin);
            booklet.setOutsideMargin(rightMargin);
        }
        else
        {
        	booklet.setInsideMargin(rightMargin);
            booklet.setOutsideMargin(leftMargin);
        }

        //reset idea work area and bounds when modified margins
        updateIdeaSizes();
        
        // Full-screen mode has its own window, which is repainted instead of the editor.
        if (editor.isFullScreen()) editor.getFullScreenWindow().repaint();
        else editor.repaint();
    }

    protected void updateIdeaSizes()
    {
        // The list is copied into an array before the loop.
        PageItemComponent[] all =
                getPageItemComponents().toArray(new PageItemComponent[getPageItemComponents().size()]);
        for (PageItemComponent anAll : all)
        {
            if (anAll instanceof IdeaComponent)
            {
            	JComponent idea = (JComponent)anAll;
            	// Each idea is given its current bounds again; nothing moves, but setBounds runs
            	// again after the margins change.
            	idea.setBounds(new Rectangle(idea.getX(), idea.getY(), idea.getWidth(), idea.getHeight()));
            }
        }
    }

    public boolean isBookDragArea(Component source, Point p)
    {
        // The point must lie on this surface itself and strictly between its top and bottom.
        if (source == this && p.y > 0 && p.y < source.getHeight())
        {
            // Full-screen mode has its own pair of page surfaces, so the identity checks use the
            // matching pair from the surface manager.
            if (editor.isFullScreen())
            {
                if (editor.getSurfaceManager().getEastBookPageSurfaceFS() == (BookletPageSurface) source) //East page
                {
                    // On the east page the strip covers x 0 to 9 at the left edge, which faces the
                    // spine.
                    if (p.x < 10)
                        return true;
                }
                if (editor.getSurfaceManager().getWestBookPageSurfaceFS() == (BookletPageSurface) source) //West page
                {
                    // On the west page the strip covers the last pixels before the right edge, for
                    // example x 391 to 399 on a page 400 pixels wide.
                    if (p.x > this.getWidth() - 10)
                        return true;
                }
            }
            else
            {
                if (editor.getSurfaceManager().getEastBookPageSurface() == (BookletPageSurface) source) //East page
                {
                    if (p.x < 10)
                        return true;
                }
                if (editor.getSurfaceManager().getWestBookPageSurface() == (BookletPageSurface) source) //West page
                {
                    if (p.x > this.getWidth() - 10)
                        return true;
                }
            }
        }

        // Points outside these strips are left to the superclass.
        return super.isBookDragArea(source, p);
    }

    protected void mouseMovedSurface(JComponent comp, Point p)
    {
        super.mouseMovedSurface(comp, p);
        // This is set after the superclass has chosen its cursor, so the move cursor wins inside
        // the drag strip.
        if(isBookDragArea(comp, p)) SurfaceCursor.setMoveCursor(this);
    }
}
