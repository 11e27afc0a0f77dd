/*
 * Lays out an open booklet on a grey table top. Two BookletPageSurface faces, each inside a holder
 * panel with no layout manager, sit on either side of a center point, framed by 52 MotifDecoration
 * pieces in five sets: the two-page spread, front cover, back cover, inside front cover and inside
 * back cover. setBooklet drives the layout: it picks each face's page, sizes the faces with
 * getPageDimensions (zoom and bleed included), places the holders, then places every motif set
 * relative to the holder bounds that the page start and end getters read back. The show methods
 * then choose which holders and which motif set are visible, while clicks, hovers and the Home,
 * Page Up, Page Down and End keys turn pages or set arrow and move cursors. Zoom and bleed changes
 * reach the faces at once but reach the layout only when setBooklet runs again.
 */
package sb.ui.surface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import sb.biz.Permissions;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Layout;
import sb.model.Page;
import sb.model.PageType;
import sb.ui.EditorStatusBar;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorInteractionListener;
import sb.ui.editor.EditorSurface;

public class TableTopSurface extends EditorSurface {

    /**
     * Surface width and height recorded by the last setBooklet call that had a non-null booklet; a
     * later call with a null booklet reuses them as the holder sizes. Both stay 0 until such a
     * call has happened.
     */
    int lastWidth;
    int lastHeight;
    /**
     * Largest table top in inches, converted to pixels for the default preferred size before any
     * zoom is applied.
     */
    public static final float MAX_TABLE_TOP_WIDTH = 36;
    public static final float MAX_TABLE_TOP_HEIGHT = 36;
    /**
     * Base preferred size in pixels at zoom 1; resize multiplies it by the zoom factor and
     * fitBookSize replaces it with a book's size.
     */
    private int prefWidth = Ruler.inchToPixel(MAX_TABLE_TOP_WIDTH);
    private int prefHeight = Ruler.inchToPixel(MAX_TABLE_TOP_HEIGHT);
    /**
     * Last flag applied by setDecoration, which skips all work when asked for the same value; it
     * starts false, so a first setDecoration(false) does nothing.
     */
    private boolean decorated;
    /**
     * Restriction local to this surface, combined with the inherited one in isRestricted; it
     * decides whether page item components added here are editable.
     */
    boolean restricted;
    /**
     * Booklet last passed to setBooklet, or null; isSG, mouseMove and isBookDragArea read it to
     * tell study guides and books apart.
     */
    Booklet booklet;

    /**
     * Result of the last hover test: mouseMove clears it on every move and sets it when the
     * pointer is over the front cover's west strip or the back cover's east strip of a booklet
     * that is a book. isBookDragArea falls back to it when its own tests miss.
     */
    protected boolean isBookDragArea = false;
    /**
     * The two page faces of the spread; getOpposingSurface maps each to the other, and zoom, bleed
     * and status listeners are passed on to both.
     */
    private final BookletPageSurface bookWestFace;
    private final BookletPageSurface bookEastFace;
    /**
     * Holders have no layout manager, so each face keeps the bounds setBooklet gives it; the
     * holders' own bounds on the table top are what getPageStartX, getPageStartY, getPageEndX and
     * getPageEndY report.
     */
    private JPanel pnlWestPageHolder = new JPanel();
    private JPanel pnlEastPageHolder = new JPanel();
    /**
     * Twelve pieces framing the open two-page spread: four corners, east and west strips, and
     * north and south bands each split into west, center and east parts. Their east and west
     * strips are the page-turn hit areas.
     */
    private MotifDecoration motNorthEastCorner = new MotifDecoration(0, 0);
    private MotifDecoration motEast = new MotifDecoration(0, 1);
    private MotifDecoration motSouthEastCorner = new MotifDecoration(0, 2);
    private MotifDecoration motSouthEast = new MotifDecoration(0, 3);
    private MotifDecoration motSouthCenter = new MotifDecoration(0, 4);
    private MotifDecoration motSouthWest = new MotifDecoration(0, 5);
    private MotifDecoration motSouthWestCorner = new MotifDecoration(0, 6);
    private MotifDecoration motWest = new MotifDecoration(0, 7);
    private MotifDecoration motNorthWestCorner = new MotifDecoration(0, 8);
    private MotifDecoration motNorthWest = new MotifDecoration(0, 9);
    private MotifDecoration motNorthCenter = new MotifDecoration(0, 10);
    private MotifDecoration motNorthEast = new MotifDecoration(0, 11);
    /**
     * Eight pieces framing the front cover on the east page, placed by initFrontCoverMotifs at the
     * corners and sides using each piece's own size.
     */
    private MotifDecoration motNorthCenterFrontCover = new MotifDecoration(2, 95);
    private MotifDecoration motNorthEastFrontCover = new MotifDecoration(2, 9);
    private MotifDecoration motEastFrontCover = new MotifDecoration(2, 1);
    private MotifDecoration motSouthEastFrontCover = new MotifDecoration(2, 3);
    private MotifDecoration motNorthWestFrontCover = new MotifDecoration(2, 11);
    private MotifDecoration motWestFrontCover = new MotifDecoration(2, 7);
    private MotifDecoration motSouthCenterFrontCover = new MotifDecoration(2, 96);
    private MotifDecoration motSouthWestFrontCover = new MotifDecoration(2, 5);
    /**
     * Eight pieces framing the back cover on the west page, placed by initBackCoverMotifs.
     */
    private MotifDecoration motNorthEastBackCover = new MotifDecoration(3, 9);
    private MotifDecoration motNorthCenterBackCover = new MotifDecoration(3, 95);
    private MotifDecoration motNorthWestBackCover = new MotifDecoration(3, 11);
    private MotifDecoration motWestBackCover = new MotifDecoration(3, 7);
    private MotifDecoration motSouthEastBackCover = new MotifDecoration(3, 3);
    private MotifDecoration motSouthCenterBackCover = new MotifDecoration(3, 96);
    private MotifDecoration motSouthWestBackCover = new MotifDecoration(3, 5);
    private MotifDecoration motEastBackCover = new MotifDecoration(3, 1);
    
    /**
     * Inside front cover set, twelve pieces in the same shape as the spread set and laid out with
     * the same bounds.
     */
    private MotifDecoration motNorthEastCornerIfc = new MotifDecoration(4, 0);
    private MotifDecoration motEastIfc = new MotifDecoration(4, 1);
    private MotifDecoration motSouthEastCornerIfc = new MotifDecoration(4, 2);
    private MotifDecoration motSouthEastIfc = new MotifDecoration(4, 3);
    private MotifDecoration motSouthCenterIfc = new MotifDecoration(4, 4);
    private MotifDecoration motSouthWestIfc = new MotifDecoration(4, 5);
    private MotifDecoration motSouthWestCornerIfc = new MotifDecoration(4, 6);
    private MotifDecoration motWestIfc = new MotifDecoration(4, 7);
    private MotifDecoration motNorthWestCornerIfc = new MotifDecoration(4, 8);
    private MotifDecoration motNorthWestIfc = new MotifDecoration(4, 9);
    private MotifDecoration motNorthCenterIfc = new MotifDecoration(4, 10);
    private MotifDecoration motNorthEastIfc = new MotifDecoration(4, 11);
    
    /**
     * Inside back cover set, twelve pieces in the same shape as the spread set and laid out with
     * the same bounds.
     */
    private MotifDecoration motNorthEastCornerIbc = new MotifDecoration(5, 0);
    private MotifDecoration motEastIbc = new MotifDecoration(5, 1);
    private MotifDecoration motSouthEastCornerIbc = new MotifDecoration(5, 2);
    private MotifDecoration motSouthEastIbc = new MotifDecoration(5, 3);
    private MotifDecoration motSouthCenterIbc = new MotifDecoration(5, 4);
    private MotifDecoration motSouthWestIbc = new MotifDecoration(5, 5);
    private MotifDecoration motSouthWestCornerIbc = new MotifDecoration(5, 6);
    private MotifDecoration motWestIbc = new MotifDecoration(5, 7);
    private MotifDecoration motNorthWestCornerIbc = new MotifDecoration(5, 8);
    private MotifDecoration motNorthWestIbc = new MotifDecoration(5, 9);
    private MotifDecoration motNorthCenterIbc = new MotifDecoration(5, 10);
    private MotifDecoration motNorthEastIbc = new MotifDecoration(5, 11);

    /**
     * Builds the faces before initSurface so that their holders can be added to the surface. Mouse
     * handlers go on the faces only when an editor exists; with a null editor the surface only
     * renders, and setBooklet then shows fixed pages instead of the editor's state.
     */
    public TableTopSurface(Editor editor, Page page) {
        super(editor);
        setPage(page);

        // Starts at the full table size at zoom 1; resize and fitBookSize change it later.
        setPreferredSize(new Dimension(prefWidth, prefHeight));

        // West face is created with 0 and east face with 1 as second argument, each with this
        // table top as its owner.
        bookWestFace = new BookletPageSurface(editor, 0, this);
        if (editor != null) {
            bookWestFace.addMouseHandler(new EditorInteractionListener(bookWestFace, editor));
        }
        pnlWestPageHolder.add(bookWestFace);
        bookEastFace = new BookletPageSurface(editor, 1, this);
        if (editor != null) {
            bookEastFace.addMouseHandler(new EditorInteractionListener(bookEastFace, editor));
        }

        pnlEastPageHolder.add(bookEastFace);
        // Interaction needs both an editor and book-editing permission.
        interactionEnabled = editor != null && Permissions.isBookEditingAllowed();
        initSurface();
    }

    /**
     * Must run after the faces are inside their holders, since it adds the holders to the surface.
     * Every motif piece and both holders go into MODAL_LAYER; none is positioned here, so
     * setBooklet has to run before anything shows in place.
     */
    public void initSurface() {
        pnlWestPageHolder.setLayout(null);
        pnlEastPageHolder.setLayout(null);
        // Grey table colour shown around the pages and motifs.
        setBackground(new Color(168, 168, 168));

        add(this.motSouthCenter, MODAL_LAYER);
        add(this.motSouthEastCorner, MODAL_LAYER);
        add(this.motSouthWest, MODAL_LAYER);
        add(this.motSouthEast, MODAL_LAYER);
        add(this.motWest, MODAL_LAYER);
        add(this.motEast, MODAL_LAYER);
        add(this.motNorthCenter, MODAL_LAYER);
        add(this.motNorthEastCorner, MODAL_LAYER);
        add(this.motNorthWest, MODAL_LAYER);
        add(this.motNorthWestCorner, MODAL_LAYER);
        add(this.motNorthEast, MODAL_LAYER);
        add(this.motSouthWestCorner, MODAL_LAYER);
        
        add(this.motNorthEastFrontCover, MODAL_LAYER);
        add(this.motNorthCenterFrontCover, MODAL_LAYER);
        add(this.motNorthWestFrontCover, MODAL_LAYER);
        add(this.motWestFrontCover, MODAL_LAYER);
        add(this.motSouthWestFrontCover, MODAL_LAYER);
        add(this.motSouthCenterFrontCover, MODAL_LAYER);
        add(this.motSouthEastFrontCover, MODAL_LAYER);
        add(this.motEastFrontCover, MODAL_LAYER);

        add(this.motNorthEastBackCover, MODAL_LAYER);
        add(this.motNorthCenterBackCover, MODAL_LAYER);
        add(this.motNorthWestBackCover, MODAL_LAYER);
        add(this.motWestBackCover, MODAL_LAYER);
        add(this.motSouthWestBackCover, MODAL_LAYER);
        add(this.motSouthCenterBackCover, MODAL_LAYER);
        add(this.motSouthEastBackCover, MODAL_LAYER);
        add(this.motEastBackCover, MODAL_LAYER);
        
        add(this.motSouthCenterIfc, MODAL_LAYER);
        add(this.motSouthEastCornerIfc, MODAL_LAYER);
        add(this.motSouthWestIfc, MODAL_LAYER);
        add(this.motSouthEastIfc, MODAL_LAYER);
        add(this.motWestIfc, MODAL_LAYER);
        add(this.motEastIfc, MODAL_LAYER);
        add(this.motNorthCenterIfc, MODAL_LAYER);
        add(this.motNorthEastCornerIfc, MODAL_LAYER);
        add(this.motNorthWestIfc, MODAL_LAYER);
        add(this.motNorthWestCornerIfc, MODAL_LAYER);
        add(this.motNorthEastIfc, MODAL_LAYER);
        add(this.motSouthWestCornerIfc, MODAL_LAYER);
        
        add(this.motSouthCenterIbc, MODAL_LAYER);
        add(this.motSouthEastCornerIbc, MODAL_LAYER);
        add(this.motSouthWestIbc, MODAL_LAYER);
        add(this.motSouthEastIbc, MODAL_LAYER);
        add(this.motWestIbc, MODAL_LAYER);
        add(this.motEastIbc, MODAL_LAYER);
        add(this.motNorthCenterIbc, MODAL_LAYER);
        add(this.motNorthEastCornerIbc, MODAL_LAYER);
        add(this.motNorthWestIbc, MODAL_LAYER);
        add(this.motNorthWestCornerIbc, MODAL_LAYER);
        add(this.motNorthEastIbc, MODAL_LAYER);
        add(this.motSouthWestCornerIbc, MODAL_LAYER);
        add(pnlWestPageHolder, MODAL_LAYER);
        add(pnlEastPageHolder, MODAL_LAYER);
    }

    /**
     * Return the center of the booklet (will be the spine point for an open
     * book).
     *
     * @return the center point.
     */
    public Point getCenterPoint() {
        // Study guides with an editor and a measurable page get a center point that places the
        // spread near the top-left corner: x is one page width plus a quarter inch at the current
        // zoom, y is half a page height plus the same shift, so the west holder starts a quarter
        // inch from the left and from the top. Example: pages 500 by 700 px and an 18 px shift
        // give (518, 368). A null editor, a book, or faces with no page yet fall back to the
        // middle of the surface's current size.
        if (editor != null) {
            if (isSG()) {
                Dimension d = getPageDimensions();
                if (d != null) {
                    int shift = Ruler.inchToPixel(.25f * (float) zoomFactor);
                    return new Point((int) d.getWidth() + shift, (int) d.getHeight() / 2 + shift);
                }
            }
        }
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Status bar tracks pointer motion over the two faces, not over the table around them; add and
     * remove must be paired with the same listener.
     */
    public void removeStatusMouseMotionListener(EditorStatusBar listener) {
        bookEastFace.removeMouseMotionListener(listener);
        bookWestFace.removeMouseMotionListener(listener);
    }

    public void addStatusMouseMotionListener(EditorStatusBar listener) {
        bookEastFace.addMouseMotionListener(listener);
        bookWestFace.addMouseMotionListener(listener);
    }

    /**
     * Set the zoom factor for the book surfaces.
     *
     * @param zoomFactor
     */
    public void setZoomFactor(double zoomFactor) {
        // Passes the zoom to both faces. Holder and motif bounds are not recomputed here; they
        // follow the new zoom only when setBooklet runs again, and the table size only when resize
        // runs.
        super.setZoomFactor(zoomFactor);
        bookWestFace.setZoomFactor(zoomFactor);
        bookEastFace.setZoomFactor(zoomFactor);
    }

    /**
     * Stores the booklet, picks each face's page, sizes both faces, places the holders either side
     * of the center point, then lays out the motif sets. The center point is taken before the
     * faces receive their new pages, so for a study guide it is computed from the previous pages'
     * layout, or from the surface center if no face had a page yet.
     */
    public void setBooklet(Booklet booklet) {
        this.booklet = booklet;

        Point centerPoint = getCenterPoint();
        int midX = (int) centerPoint.getX();
        int midY = (int) centerPoint.getY();

        // With no booklet only the holders move: the west holder is centered vertically on the
        // center point and the east holder takes the west holder's new y, read back through
        // getPageStartY, so both line up. Their size is the surface size recorded by the last
        // non-null call.
        if (booklet == null) {
            pnlWestPageHolder.setBounds(midX - lastWidth, midY - lastHeight / 2, lastWidth, lastHeight);
            pnlEastPageHolder.setBounds(midX, getPageStartY(), lastWidth, lastHeight);
            return;
        }
        // Recorded for a later call with a null booklet.
        lastHeight = getHeight();
        lastWidth = getWidth();

        // With the whole cover shown the east face gets the first page and the west face the last,
        // so the page list must not be empty. Otherwise the editor's per-booklet state,
        // study-guide or content, looked up by getSelnoVik, supplies the current east and west
        // pages.
        if (editor != null) {
            if (isShowEntireCover()) {
                bookEastFace.setPage((Page) booklet.getPages().get(0));
                bookWestFace.setPage((Page) booklet.getPages().get(booklet.getPages().size() - 1));
            } else if (booklet.isStudyGuide()) {
                bookEastFace.setPage(editor.getStudyGuideState(booklet.getSelnoVik()).getEastPage());
                bookWestFace.setPage(editor.getStudyGuideState(booklet.getSelnoVik()).getWestPage());
            } else {
                bookEastFace.setPage(editor.getContentState(booklet.getSelnoVik()).getEastPage());
                bookWestFace.setPage(editor.getContentState(booklet.getSelnoVik()).getWestPage());
            }
        } else {
            // Without an editor the west face shows index 2 and the east face index 1, so the
            // booklet needs at least three pages or get throws IndexOutOfBoundsException.
            bookWestFace.setPage((Page) booklet.getPages().get(2));
            bookEastFace.setPage((Page) booklet.getPages().get(1));
        }

        // At least one face must hold a page here, because getPageDimensions returns null when
        // neither does.
        Dimension dimensions = getPageDimensions(); // Takes into account the zoom factor.

        int intHeight = dimensions.height;
        int intWidth = dimensions.width;

        // Each face fills its holder from the holder's origin.
        bookWestFace.setBounds(0, 0, intWidth, intHeight);
        bookEastFace.setBounds(0, 0, intWidth, intHeight);

        // Holders meet at midX: the west one ends there and the east one starts there, both
        // centered vertically on midY. Example: midX 600, midY 400 and a 400 by 500 page give west
        // (200, 150, 400, 500) and east (600, 150, 400, 500).
        pnlWestPageHolder.setBounds(midX - intWidth, midY - intHeight / 2, intWidth, intHeight);
        pnlEastPageHolder.setBounds(midX, midY - intHeight / 2, intWidth, intHeight);

        // Band heights taken from the spread set's north and south center pieces, scaled by zoom
        // and handed to each init method.
        int northmotifheight = (int) (motNorthCenter.getMotifHeight() * zoomFactor);
        int southmotifheight = (int) (motSouthCenter.getMotifHeight() * zoomFactor);

        // With bleed shown no motif is laid out. Otherwise the spread set is placed first because
        // the front cover and both inside cover methods read its pieces' positions or sizes.
        if (!isShowBleed()) {
            initCenterMotifs(intWidth, intHeight, midX, midY, southmotifheight, northmotifheight);
            initFrontCoverMotifs(intWidth, intHeight, midX, midY, southmotifheight, northmotifheight);
            initInsideFrontCoverMotifs(intWidth, intHeight, midX, midY, southmotifheight, northmotifheight);
            initInsideBackCoverMotifs(intWidth, intHeight, midX, midY, southmotifheight, northmotifheight);
            initBackCoverMotifs(intWidth, intHeight, midX, midY, southmotifheight, northmotifheight);
        }
        // Sets all five motif sets and both holders at once: bleed hides them all, including the
        // pages, and no bleed shows every set until a show method narrows it to one.
        setMotifsVisible(!isShowBleed());
    }

    /**
     * Re-size.
     */
    public void resize() {
        // Scales the base size by the zoom and applies it as both preferred and current size, then
        // revalidates so the parent lays out again. Example: prefWidth 1000 at zoom 1.5 rounds to
        // 1500.
        Dimension newSize = new Dimension(
                Math.round(prefWidth * (float) zoomFactor),
                Math.round(prefHeight * (float) zoomFactor));
        setPreferredSize(newSize);
        setSize(newSize);
        revalidate();
    }

    /**
     * Fit to book size.
     *
     * @param width
     * @param height
     */
    public void fitBookSize(float width, float height) {
        // Book size in inches becomes the new base size at zoom 1; resize then applies the current
        // zoom, and every later resize keeps using this size instead of the 36-inch default.
        prefWidth = Ruler.inchToPixel(width);
        prefHeight = Ruler.inchToPixel(height);
        resize();
    }

    public BookletPageSurface getWestBookPageSurface() {
        return bookWestFace;
    }

    public BookletPageSurface getEastBookPageSurface() {
        return bookEastFace;
    }

    /**
     * Shows both holders and, without bleed, only the spread motif set. The editor's selection is
     * cleared unless its selection model reports the selection on the table top.
     */
    public void showBothPages() {
        pnlEastPageHolder.setVisible(true);
        pnlWestPageHolder.setVisible(true);
        if (!isShowBleed()) {
            setCenterVisible(true);
            setInsideFrontCoversVisible(false);
            setInsideBackCoversVisible(false);
            setFrontCoversVisible(false);
            setBackCoversVisible(false);
        }
        if (editor != null) {
            if (!editor.getSelectionModel().isSelectionOnTabletop()) {
                editor.getSelectionModel().deselectAll();
            }
        }
        this.repaint();
    }

    /**
     * Both holders stay visible; without bleed only the inside front cover set is shown. Selection
     * is left as it is.
     */
    public void showInsideFrontCover() {
        pnlEastPageHolder.setVisible(true);
        pnlWestPageHolder.setVisible(true);
        if (!isShowBleed()) {
            setInsideFrontCoversVisible(true);
            setInsideBackCoversVisible(false);
            setFrontCoversVisible(false);
            setCenterVisible(false);
            setBackCoversVisible(false);
        }
        this.repaint();
    }

    /**
     * Same as showInsideFrontCover but with the inside back cover set visible instead.
     */
    public void showInsideBackCover() {
        pnlEastPageHolder.setVisible(true);
        pnlWestPageHolder.setVisible(true);
        if (!isShowBleed()) {
            setInsideFrontCoversVisible(false);
            setInsideBackCoversVisible(true);
            setFrontCoversVisible(false);
            setCenterVisible(false);
            setBackCoversVisible(false);
        }
        this.repaint();
    }

    /**
     * Page size in pixels for the current layout and zoom. The layout comes from the book of the
     * west face's page, or of the east face's page if the west has none; null when neither face
     * has a page. With bleed a quarter inch is added to the width and twice that to the height
     * before conversion, and zoom is applied to the converted pixels with rounding.
     */
    public Dimension getPageDimensions() {
        Layout layout;
        if (bookWestFace.getPage() != null) {
            layout = bookWestFace.getPage().getBook().getBookMetadata().getLayout();
        } else if (bookEastFace.getPage() != null) {
            layout = bookEastFace.getPage().getBook().getBookMetadata().getLayout();
        } else {
            return null;
        }
        
        float bleedShift = isShowBleed() ? 0.25f : 0;
        
        // Example: a 5.5 by 8.5 inch layout with bleed becomes 5.75 by 9.0 inches; at zoom 2 the
        // width is inchToPixel(5.75) times 2, rounded.
        int width = Ruler.inchToPixel((float) (layout.getWidth() + bleedShift));
        int height = Ruler.inchToPixel((float) (layout.getHeight() + (bleedShift*2)));

        return new Dimension(
                Math.round(width * (float) zoomFactor),
                Math.round(height * (float) zoomFactor));
    }

    /**
     * Shows only the east holder, where setBooklet puts the booklet's first page when the whole
     * cover is shown, plus only the front cover set when bleed is off. The selection is always
     * cleared here, unlike in showBothPages.
     */
    public void showFrontCover() {
        pnlEastPageHolder.setVisible(true);
        pnlWestPageHolder.setVisible(false);
        if (!isShowBleed()) {
            setFrontCoversVisible(true);
            setInsideFrontCoversVisible(false);
            setInsideBackCoversVisible(false);
            setCenterVisible(false);
            setBackCoversVisible(false);
        }
        if (editor != null) {
            editor.getSelectionModel().deselectAll();
        }
        this.repaint();
    }

    /**
     * Mirror of showFrontCover: only the west holder and, without bleed, the back cover set are
     * shown, and the selection is cleared.
     */
    public void showBackCover() {
        pnlEastPageHolder.setVisible(false);
        pnlWestPageHolder.setVisible(true);
        if (!isShowBleed()) {
            setCenterVisible(false);
            setFrontCoversVisible(false);
            setInsideFrontCoversVisible(false);
            setInsideBackCoversVisible(false);
            setBackCoversVisible(true);
        }
        if (editor != null) {
            editor.getSelectionModel().deselectAll();
        }
    }

    /**
     * Page extent getters read the holders' current bounds, so their values are meaningful only
     * after setBooklet has placed the holders. Start x and y come from the west holder.
     */
    public int getPageStartX() {
        return pnlWestPageHolder.getX();
    }

    public int getPageStartY() {
        return pnlWestPageHolder.getY();
    }

    /**
     * Right edge of the spread: east holder's x plus its width.
     */
    public int getPageEndX() {
        return pnlEastPageHolder.getX() + pnlEastPageHolder.getWidth();
    }

    /**
     * Bottom edge: west holder's y plus east holder's height; setBooklet gives both holders the
     * same height and y, so this is the spread's bottom.
     */
    public int getPageEndY() {
        return pnlWestPageHolder.getY() + pnlEastPageHolder.getHeight();
    }

    /**
     * Shows or hides the faces, their holders and every MotifDecoration child together. Turning
     * decoration on makes all five motif sets visible at once, not only the one a show method
     * chose.
     */
    public void setDecoration(boolean flag) {
        if (flag == decorated) {
            return;
        }
        // Turn on/off ALL components
        getEastBookPageSurface().setVisible(flag);
        getWestBookPageSurface().setVisible(flag);

        // Each face's parent is its holder panel, so the holders follow the faces.
        getEastBookPageSurface().getParent().setVisible(flag);
        getWestBookPageSurface().getParent().setVisible(flag);

        // Walks the surface's direct children, which reaches every motif piece added in
        // initSurface; motifs stay hidden while bleed is shown, whatever the flag.
        for (Component comp : this.getComponents()) {
            if (comp instanceof MotifDecoration) {
                comp.setVisible(flag && !isShowBleed());
            }
        }
        decorated = flag;
    }

    /**
     * Turns pages when a click lands on the spread set's east or west strip, and needs a non-null
     * editor. The editor's book table top, normal or full screen, uses book navigation and ignores
     * clicks while the editor is full screen; any other TableTopSurface uses study-guide
     * navigation. After turning, the arrow cursor is set again only if there is a further page in
     * that direction.
     */
    public void mouseClicked(Point p) {

        if ((editor.getSurfaceManager().getBookTableTopSurface() == this) 
                || (editor.getSurfaceManager().getBookTableTopSurfaceFS() == this)) {
            if (editor.isFullScreen()) {
                return;
            }

            // East strip: next page. The new west page is then checked; if it is the back cover
            // the end has been reached and the right arrow cursor is not set again. Example:
            // turning onto the last spread puts the back cover on the west face and skips the
            // cursor call.
            if (this.motEast.getBounds().contains(p)) {

                editor.getActionManager().getNextBookPage().actionPerformed(null);
                if (editor.getBookState() != null) {
                    Page page = editor.getBookState().getContentState().getWestPage();
                    if (page != null && page.getPageType() != PageType.BACK_COVER) {
                        SurfaceCursor.setRightArrowCursor(this);
                    }
                }
            }
            // West strip: previous page, with the mirror check that the new east page is not the
            // front cover.
            if (this.motWest.getBounds().contains(p)) {
                editor.getActionManager().getPrevBookPage().actionPerformed(null);
                if (editor.getBookState() != null) {
                    Page page = editor.getBookState().getContentState().getEastPage();
                    if (page != null && page.getPageType() != PageType.FRONT_COVER) {
                        SurfaceCursor.setLeftArrowCursor(this);
                    }
                }
            }
        } else {
            // Study-guide navigation, with the same strip tests and end checks made against the
            // book state's study guide state.
            if (this.motEast.getBounds().contains(p)) {
                editor.getActionManager().getNextStudyGuidePage().actionPerformed(null);
                if (editor.getBookState() != null) {
                    Page page = editor.getBookState().getStudyGuideState().getWestPage();
                    if (page != null && page.getPageType() != PageType.BACK_COVER) {
                        SurfaceCursor.setRightArrowCursor(this);
                    }
                }
            }
            if (this.motWest.getBounds().contains(p)) {
                editor.getActionManager().getPrevStudyGuidePage().actionPerformed(null);
                if (editor.getBookState() != null) {
                    Page page = editor.getBookState().getStudyGuideState().getEastPage();
                    if (page != null && page.getPageType() != PageType.FRONT_COVER) {
                        SurfaceCursor.setLeftArrowCursor(this);
                    }
                }
            }
        }
    }

    /**
     * Hover feedback after the inherited handling. The drag flag is cleared first, then east-side
     * strips are tested before west-side ones; an east strip hit returns at once so the west tests
     * cannot override its cursor. Tests use the pieces' bounds whether or not the pieces are
     * visible; only holder visibility gates them. Example: with the front cover shown the west
     * holder is hidden, so only the spread's east strip and the front cover's west strip respond.
     */
    @Override
    public void mouseMove(MouseEvent event) {
        super.mouseMove(event);
        Point p = event.getPoint();
        isBookDragArea = false;
        if (pnlEastPageHolder.isVisible()) {
            if (motEast.getBounds().contains(p)) {
                SurfaceCursor.setRightArrowCursor(this);
                return;
            } else if (motWestFrontCover.getBounds().contains(p)
                        && this.booklet != null && this.booklet.isBook()) {
                // The front cover's west strip lies just left of midX, beside the east page; over
                // it a book gets the move cursor and the drag flag.
                SurfaceCursor.setMoveCursor(this);
                isBookDragArea = this.booklet.isBook();
                return;
            }
        }
        // Reached when the east side had no hit or is hidden; mirrors it with the spread's west
        // strip and the back cover's east strip, which sits at midX beside the west page.
        if (pnlWestPageHolder.isVisible()) {
            if (motWest.getBounds().contains(p)) {
                SurfaceCursor.setLeftArrowCursor(this);
            } else if (motEastBackCover.getBounds().contains(p)
                        && this.booklet != null && this.booklet.isBook()) {
                SurfaceCursor.setMoveCursor(this);
                isBookDragArea = this.booklet.isBook();
            }
        }
    }

    /**
     * Answers whether p lies in one of the two book drag strips, testing both whatever the
     * holders' visibility and setting the move cursor and flag on a hit; otherwise returns what
     * the last mouseMove recorded. p must be in this surface's coordinates, as the strips' bounds
     * are.
     */
    @Override
    public boolean isBookDragArea(Component source, Point p) {
        if (motWestFrontCover.getBounds().contains(p)
                && this.booklet != null && this.booklet.isBook()) {
            SurfaceCursor.setMoveCursor(this);
            isBookDragArea = this.booklet.isBook();
            return this.booklet.isBook();
        } else if (motEastBackCover.getBounds().contains(p)
                && this.booklet != null && this.booklet.isBook()) {
            SurfaceCursor.setMoveCursor(this);
            isBookDragArea = this.booklet.isBook();
            return this.booklet.isBook();
        } else {
            return isBookDragArea;
        }
    }

    /**
     * Marks all 52 pieces of the five sets dirty. Reload, repaint and the visibility methods use
     * the same explicit lists, so a piece added to a set must be added to each of them.
     */
    public void motifDirty() {
        motNorthEastCorner.dirty();
        motEast.dirty();
        motSouthEastCorner.dirty();
        motSouthEast.dirty();
        motSouthCenter.dirty();
        motSouthWest.dirty();
        motSouthWestCorner.dirty();
        motWest.dirty();
        motNorthWestCorner.dirty();
        motNorthWest.dirty();
        motNorthCenter.dirty();
        motNorthEast.dirty();
        motNorthCenterFrontCover.dirty();
        motNorthEastFrontCover.dirty();
        motEastFrontCover.dirty();
        motSouthEastFrontCover.dirty();
        motNorthWestFrontCover.dirty();
        motWestFrontCover.dirty();
        motSouthCenterFrontCover.dirty();
        motSouthWestFrontCover.dirty();
        motNorthEastBackCover.dirty();
        motNorthCenterBackCover.dirty();
        motNorthWestBackCover.dirty();
        motWestBackCover.dirty();
        motSouthEastBackCover.dirty();
        motSouthCenterBackCover.dirty();
        motSouthWestBackCover.dirty();
        motEastBackCover.dirty();
        motNorthEastCornerIfc.dirty();
        motEastIfc.dirty();
        motSouthEastCornerIfc.dirty();
        motSouthEastIfc.dirty();
        motSouthCenterIfc.dirty();
        motSouthWestIfc.dirty();
        motSouthWestCornerIfc.dirty();
        motWestIfc.dirty();
        motNorthWestCornerIfc.dirty();
        motNorthWestIfc.dirty();
        motNorthCenterIfc.dirty();
        motNorthEastIfc.dirty();
        motNorthEastCornerIbc.dirty();
        motEastIbc.dirty();
        motSouthEastCornerIbc.dirty();
        motSouthEastIbc.dirty();
        motSouthCenterIbc.dirty();
        motSouthWestIbc.dirty();
        motSouthWestCornerIbc.dirty();
        motWestIbc.dirty();
        motNorthWestCornerIbc.dirty();
        motNorthWestIbc.dirty();
        motNorthCenterIbc.dirty();
        motNorthEastIbc.dirty();
    }

    /**
     * Reloads first so the repaint draws the newly loaded motif.
     */
    public void reloadAndRepaintMotif(String newMotifName) {
        reloadMotif(newMotifName);
        repaintMotif();
    }

    /**
     * The name is set through a static MotifDecoration method, so it applies to every
     * MotifDecoration, including those on other surfaces, and it must be set before the pieces
     * reload.
     */
    public void reloadMotif(String newMotifName) {
        MotifDecoration.setMotifName(newMotifName);
        motNorthEastCorner.reload();
        motEast.reload();
        motSouthEastCorner.reload();
        motSouthEast.reload();
        motSouthCenter.reload();
        motSouthWest.reload();
        motSouthWestCorner.reload();
        motWest.reload();
        motNorthWestCorner.reload();
        motNorthWest.reload();
        motNorthCenter.reload();
        motNorthEast.reload();
        motNorthCenterFrontCover.reload();
        motNorthEastFrontCover.reload();
        motEastFrontCover.reload();
        motSouthEastFrontCover.reload();
        motNorthWestFrontCover.reload();
        motWestFrontCover.reload();
        motSouthCenterFrontCover.reload();
        motSouthWestFrontCover.reload();
        motNorthEastBackCover.reload();
        motNorthCenterBackCover.reload();
        motNorthWestBackCover.reload();
        motWestBackCover.reload();
        motSouthEastBackCover.reload();
        motSouthCenterBackCover.reload();
        motSouthWestBackCover.reload();
        motEastBackCover.reload();
        motNorthEastCornerIfc.reload();
        motEastIfc.reload();
        motSouthEastCornerIfc.reload();
        motSouthEastIfc.reload();
        motSouthCenterIfc.reload();
        motSouthWestIfc.reload();
        motSouthWestCornerIfc.reload();
        motWestIfc.reload();
        motNorthWestCornerIfc.reload();
        motNorthWestIfc.reload();
        motNorthCenterIfc.reload();
        motNorthEastIfc.reload();
        motNorthEastCornerIbc.reload();
        motEastIbc.reload();
        motSouthEastCornerIbc.reload();
        motSouthEastIbc.reload();
        motSouthCenterIbc.reload();
        motSouthWestIbc.reload();
        motSouthWestCornerIbc.reload();
        motWestIbc.reload();
        motNorthWestCornerIbc.reload();
        motNorthWestIbc.reload();
        motNorthCenterIbc.reload();
        motNorthEastIbc.reload();
    }

    /**
     * Requests a repaint of every piece; the surface itself is not repainted here.
     */
    private void repaintMotif() {
        motNorthEastCorner.repaint();
        motEast.repaint();
        motSouthEastCorner.repaint();
        motSouthEast.repaint();
        motSouthCenter.repaint();
        motSouthWest.repaint();
        motSouthWestCorner.repaint();
        motWest.repaint();
        motNorthWestCorner.repaint();
        motNorthWest.repaint();
        motNorthCenter.repaint();
        motNorthEast.repaint();
        motNorthCenterFrontCover.repaint();
        motNorthEastFrontCover.repaint();
        motEastFrontCover.repaint();
        motSouthEastFrontCover.repaint();
        motNorthWestFrontCover.repaint();
        motWestFrontCover.repaint();
        motSouthCenterFrontCover.repaint();
        motSouthWestFrontCover.repaint();
        motNorthEastBackCover.repaint();
        motNorthCenterBackCover.repaint();
        motNorthWestBackCover.repaint();
        motWestBackCover.repaint();
        motSouthEastBackCover.repaint();
        motSouthCenterBackCover.repaint();
        motSouthWestBackCover.repaint();
        motEastBackCover.repaint();
        motNorthEastCornerIfc.repaint();
        motEastIfc.repaint();
        motSouthEastCornerIfc.repaint();
        motSouthEastIfc.repaint();
        motSouthCenterIfc.repaint();
        motSouthWestIfc.repaint();
        motSouthWestCornerIfc.repaint();
        motWestIfc.repaint();
        motNorthWestCornerIfc.repaint();
        motNorthWestIfc.repaint();
        motNorthCenterIfc.repaint();
        motNorthEastIfc.repaint();
        motNorthEastCornerIbc.repaint();
        motEastIbc.repaint();
        motSouthEastCornerIbc.repaint();
        motSouthEastIbc.repaint();
        motSouthCenterIbc.repaint();
        motSouthWestIbc.repaint();
        motSouthWestCornerIbc.repaint();
        motWestIbc.repaint();
        motNorthWestCornerIbc.repaint();
        motNorthWestIbc.repaint();
        motNorthCenterIbc.repaint();
        motNorthEastIbc.repaint();
    }
    
    /**
     * Each set-visibility helper touches exactly one set; the show methods call all five so that
     * exactly one set ends up visible.
     */
    protected void setBackCoversVisible(boolean value) {
        motNorthEastBackCover.setVisible(value);
        motNorthCenterBackCover.setVisible(value);
        motNorthWestBackCover.setVisible(value);
        motWestBackCover.setVisible(value);
        motSouthWestBackCover.setVisible(value);
        motSouthCenterBackCover.setVisible(value);
        motSouthEastBackCover.setVisible(value);
        motEastBackCover.setVisible(value);
    }
    
    protected void setFrontCoversVisible(boolean value) {
        motNorthEastFrontCover.setVisible(value);
        motNorthCenterFrontCover.setVisible(value);
        motNorthWestFrontCover.setVisible(value);
        motWestFrontCover.setVisible(value);
        motSouthWestFrontCover.setVisible(value);
        motSouthCenterFrontCover.setVisible(value);
        motSouthEastFrontCover.setVisible(value);
        motEastFrontCover.setVisible(value);
    }

    protected void setInsideBackCoversVisible(boolean value) {
        motNorthEastIbc.setVisible(value);
        motNorthCenterIbc.setVisible(value);
        motNorthWestIbc.setVisible(value);
        motNorthWestCornerIbc.setVisible(value);
        motWestIbc.setVisible(value);
        motSouthEastIbc.setVisible(value);
        motSouthCenterIbc.setVisible(value);
        motSouthWestIbc.setVisible(value);
        motEastIbc.setVisible(value);
        motNorthEastCornerIbc.setVisible(value);
        motSouthEastCornerIbc.setVisible(value);
        motSouthWestCornerIbc.setVisible(value);
    }
    
    protected void setInsideFrontCoversVisible(boolean value) {
        motNorthEastIfc.setVisible(value);
        motNorthCenterIfc.setVisible(value);
        motNorthWestIfc.setVisible(value);
        motNorthWestCornerIfc.setVisible(value);
        motWestIfc.setVisible(value);
        motSouthEastIfc.setVisible(value);
        motSouthCenterIfc.setVisible(value);
        motSouthWestIfc.setVisible(value);
        motEastIfc.setVisible(value);
        motNorthEastCornerIfc.setVisible(value);
        motSouthEastCornerIfc.setVisible(value);
        motSouthWestCornerIfc.setVisible(value);
    }
    
    /**
     * Spread set, which includes the east and west strips hit-tested by mouseClicked and
     * mouseMove; hiding it leaves those tests active.
     */
    protected void setCenterVisible(boolean value) {
        motNorthEast.setVisible(value);
        motNorthCenter.setVisible(value);
        motNorthWest.setVisible(value);
        motNorthWestCorner.setVisible(value);
        motWest.setVisible(value);
        motSouthEast.setVisible(value);
        motSouthCenter.setVisible(value);
        motSouthWest.setVisible(value);
        motEast.setVisible(value);
        motNorthEastCorner.setVisible(value);
        motSouthEastCorner.setVisible(value);
        motSouthWestCorner.setVisible(value);
    }
    
    /**
     * Places the spread set around the holders, which must already have their final bounds. Sizes
     * are each piece's motif size scaled by zoom, and order matters: southwest reads south
     * center's x and the northwest corner reads west's x. Example at zoom 1 with pages from 200 to
     * 1000, midX 600 and a 100 px center piece: south center spans 550 to 650, southeast starts at
     * 650 with width 350, southwest starts at 200 with width 350, and north bands split the same
     * way.
     */
    protected void initCenterMotifs(int intWidth, int intHeight, int midX, int midY, int southmotifheight, int northmotifheight) {
        //northeast_corner
        motNorthEastCorner.setBounds(
                getPageEndX(), getPageStartY() - (int) (motNorthEastCorner.getMotifHeight() * zoomFactor),
                (int) (motNorthEastCorner.getMotifWidth() * zoomFactor), (int) (motNorthEastCorner.getMotifHeight() * zoomFactor));
        //east
        motEast.setBounds(
                getPageEndX(), getPageStartY(),
                (int) (motEast.getMotifWidth() * zoomFactor), intHeight);
        //southeast_corner
        motSouthEastCorner.setBounds(
                getPageEndX(), getPageStartY() + intHeight,
                (int) (motSouthEastCorner.getMotifWidth() * zoomFactor), (int) (motSouthEastCorner.getMotifHeight() * zoomFactor));
        //southeast
        motSouthEast.setBounds(
                midX + (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                getPageEndX() - midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, southmotifheight);
        //southcenter
        motSouthCenter.setBounds(
                midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                (int) (motSouthCenter.getMotifWidth() * zoomFactor), southmotifheight);
        //southwest
        motSouthWest.setBounds(
                getPageStartX(), getPageStartY() + intHeight,
                motSouthCenter.getX() - getPageStartX(), southmotifheight);
        //southwest_corner
        motSouthWestCorner.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY() + intHeight,
                (int) (motSouthWestCorner.getMotifWidth() * zoomFactor), (int) (motSouthWestCorner.getMotifHeight() * zoomFactor));
        //west
        motWest.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY(),
                (int) (motWest.getMotifWidth() * zoomFactor), intHeight);
        //northwest_corner
        motNorthWestCorner.setBounds(
                motWest.getX(), getPageStartY() - northmotifheight,
                (int) (motNorthWestCorner.getMotifWidth() * zoomFactor), (int) (motNorthWestCorner.getMotifHeight() * zoomFactor));
        //northwest
        motNorthWest.setBounds(
                getPageStartX(), getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
        //northcenter
        motNorthCenter.setBounds(
                midX - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                (int) (motNorthCenter.getMotifWidth() * zoomFactor), northmotifheight);
        //northeast
        motNorthEast.setBounds(
                midX + (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
    }
    
    /**
     * Frames the east page only. Piece sizes are getMotifWidth and getMotifHeight without the zoom
     * factor, while spans along the page use intWidth and intHeight. North center goes first;
     * northwest hangs left of it at midX, then west and southwest stack below, and southeast takes
     * its y from the spread set's south center, so initCenterMotifs must run first. Example: midX
     * 600, page 400 wide, pieces 30 wide: northeast and east at x 1000, northwest, west and
     * southwest at x 570.
     */
    protected void initFrontCoverMotifs(int intWidth, int intHeight, int midX, int midY, int southmotifheight, int northmotifheight) {
        //northeast front cover
        motNorthEastFrontCover.setBounds(
                midX + intWidth,
                getPageStartY() - motNorthEastFrontCover.getMotifHeight(),
                motNorthEastFrontCover.getMotifWidth(), motNorthEastFrontCover.getMotifHeight());
        //north center front cover
        motNorthCenterFrontCover.setBounds(
                midX,
                getPageStartY() - motNorthCenterFrontCover.getMotifHeight(),
                intWidth, motNorthCenterFrontCover.getMotifHeight());
        //northwest front cover
        motNorthWestFrontCover.setBounds(
                motNorthCenterFrontCover.getX() - motNorthWestFrontCover.getMotifWidth(),
                motNorthCenterFrontCover.getY(),
                motNorthWestFrontCover.getMotifWidth(),
                motNorthWestFrontCover.getMotifHeight());
        //west front cover
        motWestFrontCover.setBounds(
                motNorthWestFrontCover.getX(),
                getPageStartY(), motWestFrontCover.getMotifWidth(), intHeight);
        //Southwest front cover
        motSouthWestFrontCover.setBounds(
                motWestFrontCover.getX(), 
                getPageStartY() + intHeight,
                motSouthWestFrontCover.getMotifWidth(),
                motSouthWestFrontCover.getMotifHeight());
        //South center front cover
        motSouthCenterFrontCover.setBounds(
                pnlEastPageHolder.getX(),
                motSouthWestFrontCover.getY(),
                intWidth, motSouthCenterFrontCover.getMotifHeight());
        //South east front cover
        motSouthEastFrontCover.setBounds(
                motNorthEastFrontCover.getX(),
                motSouthCenter.getY(),
                motSouthEastFrontCover.getMotifWidth(),
                motSouthEastFrontCover.getMotifHeight());
        //east front cover        
        motEastFrontCover.setBounds(
                motNorthEastFrontCover.getX(),
                getPageStartY(),
                motEastFrontCover.getMotifWidth(),
                intHeight);
    }
    
    /**
     * Frames the west page only, with unscaled piece sizes as for the front cover. Northwest, east
     * and southeast sit at page start plus page width, which is midX; north center spans the page,
     * northeast hangs left of it, and west and southwest stack below that. Nothing here reads the
     * spread set. Example: pages starting at 200 and 400 wide with 30 px pieces: the east side at
     * x 600, the west side at x 170.
     */
    protected void initBackCoverMotifs(int intWidth, int intHeight, int midX, int midY, int southmotifheight, int northmotifheight) {
        //northwest back cover
        motNorthWestBackCover.setBounds(
                getPageStartX() + intWidth,
                getPageStartY() - motNorthWestBackCover.getMotifHeight(),
                motNorthWestBackCover.getMotifWidth(),
                motNorthWestBackCover.getMotifHeight());
        //north center back cover
        motNorthCenterBackCover.setBounds(
                getPageStartX(),
                getPageStartY() - motNorthCenterBackCover.getMotifHeight(),
                intWidth,
                motNorthCenterBackCover.getMotifHeight());
        //northeast back cover
        motNorthEastBackCover.setBounds(
                motNorthCenterBackCover.getX() - motNorthEastBackCover.getMotifWidth(),
                motNorthCenterBackCover.getY(),
                motNorthEastBackCover.getMotifWidth(),
                motNorthEastBackCover.getMotifHeight());
        //west back cover
        motWestBackCover.setBounds(
                motNorthEastBackCover.getX(),
                getPageStartY(),
                motWestBackCover.getMotifWidth(),
                intHeight);
        //Southwest back cover
        motSouthWestBackCover.setBounds(
                motWestBackCover.getX(),
                getPageStartY() + intHeight,
                motSouthWestBackCover.getMotifWidth(),
                motSouthWestBackCover.getMotifHeight());
        //South center back cover
        motSouthCenterBackCover.setBounds(
                getPageStartX(),
                motSouthWestBackCover.getY(),
                intWidth,
                motSouthCenterBackCover.getMotifHeight());
        //South east back cover
        motSouthEastBackCover.setBounds(
                motNorthWestBackCover.getX(),
                motSouthCenterBackCover.getY(),
                motSouthEastBackCover.getMotifWidth(),
                motSouthEastBackCover.getMotifHeight());
        //east back cover        
        motEastBackCover.setBounds(
                motNorthWestBackCover.getX(),
                getPageStartY(),
                motEastBackCover.getMotifWidth(),
                intHeight);

    }
    
    /**
     * Same geometry as initCenterMotifs, but sizes come from the spread set's pieces rather than
     * the inside front cover pieces, and the northwest corner and southwest band read the spread
     * set's west and south center positions, so initCenterMotifs must run first. Both sets end up
     * with identical bounds.
     */
    protected void initInsideFrontCoverMotifs(int intWidth, int intHeight, int midX, int midY, int southmotifheight, int northmotifheight) {
        //northeast_corner
        motNorthEastCornerIfc.setBounds(
                getPageEndX(), getPageStartY() - (int) (motNorthEastCorner.getMotifHeight() * zoomFactor),
                (int) (motNorthEastCorner.getMotifWidth() * zoomFactor), (int) (motNorthEastCorner.getMotifHeight() * zoomFactor));
        //east
        motEastIfc.setBounds(
                getPageEndX(), getPageStartY(),
                (int) (motEast.getMotifWidth() * zoomFactor), intHeight);
        //southeast_corner
        motSouthEastCornerIfc.setBounds(
                getPageEndX(), getPageStartY() + intHeight,
                (int) (motSouthEastCorner.getMotifWidth() * zoomFactor), (int) (motSouthEastCorner.getMotifHeight() * zoomFactor));
        //southeast
        motSouthEastIfc.setBounds(
                midX + (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                getPageEndX() - midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, southmotifheight);
        //southcenter
        motSouthCenterIfc.setBounds(
                midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                (int) (motSouthCenter.getMotifWidth() * zoomFactor), southmotifheight);
        //southwest
        motSouthWestIfc.setBounds(
                getPageStartX(), getPageStartY() + intHeight,
                motSouthCenter.getX() - getPageStartX(), southmotifheight);
        //southwest_corner
        motSouthWestCornerIfc.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY() + intHeight,
                (int) (motSouthWestCorner.getMotifWidth() * zoomFactor), (int) (motSouthWestCorner.getMotifHeight() * zoomFactor));
        //west
        motWestIfc.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY(),
                (int) (motWest.getMotifWidth() * zoomFactor), intHeight);
        //northwest_corner
        motNorthWestCornerIfc.setBounds(
                motWest.getX(), getPageStartY() - northmotifheight,
                (int) (motNorthWestCorner.getMotifWidth() * zoomFactor), (int) (motNorthWestCorner.getMotifHeight() * zoomFactor));
        //northwest
        motNorthWestIfc.setBounds(
                getPageStartX(), getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
        //northcenter
        motNorthCenterIfc.setBounds(
                midX - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                (int) (motNorthCenter.getMotifWidth() * zoomFactor), northmotifheight);
        //northeast
        motNorthEastIfc.setBounds(
                midX + (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
    }
    
    /**
     * Inside back cover counterpart of initInsideFrontCoverMotifs, relying on the spread set's
     * sizes and positions in the same way and producing the same bounds.
     */
    protected void initInsideBackCoverMotifs(int intWidth, int intHeight, int midX, int midY, int southmotifheight, int northmotifheight) {
        //northeast_corner
        motNorthEastCornerIbc.setBounds(
                getPageEndX(), getPageStartY() - (int) (motNorthEastCorner.getMotifHeight() * zoomFactor),
                (int) (motNorthEastCorner.getMotifWidth() * zoomFactor), (int) (motNorthEastCorner.getMotifHeight() * zoomFactor));
        //east
        motEastIbc.setBounds(
                getPageEndX(), getPageStartY(),
                (int) (motEast.getMotifWidth() * zoomFactor), intHeight);
        //southeast_corner
        motSouthEastCornerIbc.setBounds(
                getPageEndX(), getPageStartY() + intHeight,
                (int) (motSouthEastCorner.getMotifWidth() * zoomFactor), (int) (motSouthEastCorner.getMotifHeight() * zoomFactor));
        //southeast
        motSouthEastIbc.setBounds(
                midX + (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                getPageEndX() - midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, southmotifheight);
        //southcenter
        motSouthCenterIbc.setBounds(
                midX - (int) (motSouthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() + intHeight,
                (int) (motSouthCenter.getMotifWidth() * zoomFactor), southmotifheight);
        //southwest
        motSouthWestIbc.setBounds(
                getPageStartX(), getPageStartY() + intHeight,
                motSouthCenter.getX() - getPageStartX(), southmotifheight);
        //southwest_corner
        motSouthWestCornerIbc.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY() + intHeight,
                (int) (motSouthWestCorner.getMotifWidth() * zoomFactor), (int) (motSouthWestCorner.getMotifHeight() * zoomFactor));
        //west
        motWestIbc.setBounds(
                getPageStartX() - (int) (motWest.getMotifWidth() * zoomFactor), getPageStartY(),
                (int) (motWest.getMotifWidth() * zoomFactor), intHeight);
        //northwest_corner
        motNorthWestCornerIbc.setBounds(
                motWest.getX(), getPageStartY() - northmotifheight,
                (int) (motNorthWestCorner.getMotifWidth() * zoomFactor), (int) (motNorthWestCorner.getMotifHeight() * zoomFactor));
        //northwest
        motNorthWestIbc.setBounds(
                getPageStartX(), getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
        //northcenter
        motNorthCenterIbc.setBounds(
                midX - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                (int) (motNorthCenter.getMotifWidth() * zoomFactor), northmotifheight);
        //northeast
        motNorthEastIbc.setBounds(
                midX + (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, getPageStartY() - northmotifheight,
                midX - getPageStartX() - (int) (motNorthCenter.getMotifWidth() * zoomFactor) / 2, northmotifheight);
    }

    @Override
    public String getId() {
        return "TableTop";
    }

    public int getSurfaceType() {
        return 1;
    }

    /**
     * Returns the other face of the spread, or null for a surface that is neither of this table
     * top's faces; comparison uses equals.
     */
    public BookletPageSurface getOpposingSurface(BookletPageSurface bookPageSurface) {
        if (bookPageSurface.equals(bookWestFace)) {
            return bookEastFace;
        } else if (bookPageSurface.equals(bookEastFace)) {
            return bookWestFace;
        } else {
            return null;
        }
    }

    /**
     * Binds Home, Page Up, Page Down and End in both the ancestor-of-focused and in-focused-window
     * maps, so they fire wherever focus sits in the window. The actions read the enclosing
     * surface's editor when the key fires, so that editor must be non-null. Page Up and Page Down
     * always call the book page actions.
     */
    @Override
    protected void initKeyStrokes() {
        super.initKeyStrokes();
        InputMap focusedInputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap windowInputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
        focusedInputMap.put(ks, "FirstPage");
        windowInputMap.put(ks, "FirstPage");
        actionMap.put("FirstPage", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // First and last page need an active book; without one the key does nothing.
                if (TableTopSurface.this.editor.getActiveBook() != null) {
                    TableTopSurface.this.editor.getActionManager().getFirstBookPage().actionPerformed(null);
                }
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        focusedInputMap.put(ks, "PrevPage");
        windowInputMap.put(ks, "PrevPage");
        actionMap.put("PrevPage", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TableTopSurface.this.editor.getActionManager().getPrevBookPage().actionPerformed(null);
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        focusedInputMap.put(ks, "NextPage");
        windowInputMap.put(ks, "NextPage");
        actionMap.put("NextPage", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TableTopSurface.this.editor.getActionManager().getNextBookPage().actionPerformed(null);
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
        focusedInputMap.put(ks, "LastPage");
        windowInputMap.put(ks, "LastPage");
        actionMap.put("LastPage", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (TableTopSurface.this.editor.getActiveBook() != null) {
                    TableTopSurface.this.editor.getActionManager().getLastBookPage().actionPerformed(null);
                }
            }
        });
    }

    /**
     * Editability is fixed when the component is added, from isRestricted at that moment; later
     * setRestricted calls leave components already on the surface unchanged.
     */
    @Override
    public void addPageItemComponent(final PageItemComponent component) {
        super.addPageItemComponent(component);
        component.setEditable(!isRestricted());
    }

    /**
     * Adds at p, selects the new component, then switches the rubber band manager to mode 2.
     */
    public void addAndSelectComponent(PageItemComponent pageItemComponent, Point p) {
        addPageItemComponent(pageItemComponent, p);
        selectionModel.select(pageItemComponent);
        getRubberBandManager().setMode(2);
    }

    /**
     * Besides the inherited rule, the page and idea insertion tools are refused on the table top;
     * getActiveTool must not return null here.
     */
    @Override
    public boolean toolPermitted() {
        return super.toolPermitted()
                && !this.getActiveTool().equals(SurfaceTool.INSERT_PAGE)
                && !this.getActiveTool().equals(SurfaceTool.INSERT_IDEA);
    }

    /**
     * The table top has no margins rectangle.
     */
    @Override
    public Rectangle getMarginsRect() {
        return null;
    }

    /**
     * Edits on the table top are reported as not undoable.
     */
    public boolean isUndoable() {
        return false;
    }

    /**
     * Restricted when either this surface's own flag or the inherited check says so.
     */
    @Override
    public boolean isRestricted() {
        return this.restricted || super.isRestricted();
    }

    /**
     * Only affects components added afterwards, through addPageItemComponent.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * A pointer to the motif decoration to the east of the pages.
     *
     * @return a pointer to the decoration.
     */
    public MotifDecoration getMotifEast() {
        // Spread set's east strip, the same piece mouseClicked and mouseMove test for the next
        // page.
        return motEast;
    }

    /**
     * A pointer to the motif decoration to the west of the pages.
     *
     * @return a pointer to the decoration.
     */
    public MotifDecoration getMotifWest() {
        // Spread set's west strip, the piece tested for the previous page.
        return motWest;
    }
    
    /**
     * Back cover strip at midX beside the west page, one of the two book drag areas.
     */
    public MotifDecoration getMotifEastBackCover() {
        return motEastBackCover;
    }

    /**
     * Back cover strip on the outer left edge of the west page.
     */
    public MotifDecoration getMotifWestBackCover() {
        return motWestBackCover;
    }
    
    /**
     * Front cover strip on the outer right edge of the east page.
     */
    public MotifDecoration getMotifEastFrontCover() {
        return motEastFrontCover;
    }
    
    /**
     * Front cover strip just left of midX, the other book drag area.
     */
    public MotifDecoration getMotifWestFrontCover() {
        return motWestFrontCover;
    }

    /**
     * Return the northwest motif for display in the application.
     *
     * @return the northwest motif for display in the application.
     */
    public MotifDecoration getMotifNorthWest() {
        return motNorthWest;
    }

    /**
     * Return the southwest motif for display in the application.
     *
     * @return the southwest motif for display in the application.
     */
    public MotifDecoration getMotifSouthWest() {
        return motSouthWest;
    }

    /**
     * Apply the cursor.
     *
     * @param cursor the cursor to apply.
     */
    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
    }

    /**
     * False whenever no booklet is set; getCenterPoint uses it to choose the study guide
     * placement.
     */
    public boolean isSG() {
        return booklet != null && booklet.isStudyGuide();
    }

    /**
     * Sets every piece of all five sets and both holder panels to the same visibility, so passing
     * false also hides the pages; the show methods narrow the motifs to one set afterwards.
     */
    public void setMotifsVisible(boolean visible) {
        motSouthCenter.setVisible(visible);
        motSouthEastCorner.setVisible(visible);
        motSouthWest.setVisible(visible);
        motSouthEast.setVisible(visible);
        motWest.setVisible(visible);
        motEast.setVisible(visible);
        motNorthCenter.setVisible(visible);
        motNorthEastCorner.setVisible(visible);
        motNorthWest.setVisible(visible);
        motNorthWestCorner.setVisible(visible);
        motNorthEast.setVisible(visible);
        motSouthWestCorner.setVisible(visible);

        motNorthEastFrontCover.setVisible(visible);
        motNorthCenterFrontCover.setVisible(visible);
        motNorthWestFrontCover.setVisible(visible);
        motWestFrontCover.setVisible(visible);
        motSouthWestFrontCover.setVisible(visible);
        motSouthCenterFrontCover.setVisible(visible);
        motSouthEastFrontCover.setVisible(visible);
        motEastFrontCover.setVisible(visible);

        motNorthEastBackCover.setVisible(visible);
        motNorthCenterBackCover.setVisible(visible);
        motNorthWestBackCover.setVisible(visible);
        motWestBackCover.setVisible(visible);
        motSouthWestBackCover.setVisible(visible);
        motSouthCenterBackCover.setVisible(visible);
        motSouthEastBackCover.setVisible(visible);
        motEastBackCover.setVisible(visible);
        
        motSouthCenterIfc.setVisible(visible);
        motSouthEastCornerIfc.setVisible(visible);
        motSouthWestIfc.setVisible(visible);
        motSouthEastIfc.setVisible(visible);
        motEastIfc.setVisible(visible);
        motWestIfc.setVisible(visible);
        motNorthCenterIfc.setVisible(visible);
        motNorthEastCornerIfc.setVisible(visible);
        motNorthWestIfc.setVisible(visible);
        motNorthWestCornerIfc.setVisible(visible);
        motNorthEastIfc.setVisible(visible);
        motSouthWestCornerIfc.setVisible(visible);
        
        motSouthCenterIbc.setVisible(visible);
        motSouthEastCornerIbc.setVisible(visible);
        motSouthWestIbc.setVisible(visible);
        motSouthEastIbc.setVisible(visible);
        motWestIbc.setVisible(visible);
        motEastIbc.setVisible(visible);
        motNorthCenterIbc.setVisible(visible);
        motNorthEastCornerIbc.setVisible(visible);
        motNorthWestIbc.setVisible(visible);
        motNorthWestCornerIbc.setVisible(visible);
        motNorthEastIbc.setVisible(visible);
        motSouthWestCornerIbc.setVisible(visible);
        pnlWestPageHolder.setVisible(visible);
        pnlEastPageHolder.setVisible(visible);
    }
    
    /**
     * Passes the flag to both faces. getPageDimensions reads it on each call, but holder sizes and
     * motif layout and visibility change only when setBooklet or a show method runs next.
     */
    @Override
    public void setShowBleed(boolean showBleed) {
        super.setShowBleed(showBleed);
        bookWestFace.setShowBleed(showBleed);
        bookEastFace.setShowBleed(showBleed);
    }
}
