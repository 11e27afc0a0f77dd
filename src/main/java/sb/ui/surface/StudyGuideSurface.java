/*
 * Specializes the editor surface for study guide pages. It sizes the page from the book layout,
 * limits which tools and cursors apply, and binds paging keys. Margins are drawn and edited on the
 * book's content booklet rather than on the page's own booklet. getMarginsRect turns the booklet's
 * inch margins into a zoomed pixel rectangle, and processMargins converts a dragged rectangle back
 * into inches, so a margin drag shows up in the next getMarginsRect. The read-only state combines
 * a local full-screen flag with the superclass's restriction. Most methods depend on a page being
 * set; without one, getMarginsRect returns null and getPageDimensions returns an empty size.
 */
package sb.ui.surface;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import sb.model.Booklet;
import sb.model.Layout;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;

public class StudyGuideSurface extends EditorSurface {
    /**
     * Set through setFullScreenRestricted; isRestricted ORs it with the superclass result, so true
     * here forces read-only even when the superclass would allow editing.
     */
    protected boolean isFullScreenRestricted;

    /**
     * @param editor the associated editor
     */
    public StudyGuideSurface(Editor editor) {
        super(editor);
        // A null layout manager leaves child page item components at the bounds they are given,
        // with no automatic arrangement.
        setLayout(null);
        // Registers the study guide paging keys on top of the superclass bindings; the doc comment
        // on initKeyStrokes asks every subclass constructor to make this call.
        initKeyStrokes();
    }

	/**
	 * Requires a current page, because the book is reached through it. The choice is made from the
	 * active page of the book's study guide state, not from this surface's own page, and
	 * mouseOnMovePoint records the same allowed or refused outcome.
	 */
	protected void setInsertPageCursor(JComponent c) {
        Selnovik selnovik = this.getPage().getBook();
        // Be sure we're adding to the contentpage
        PageType pagetype = editor.getBookState(selnovik).getStudyGuideState().getActivePage().getPageType();
        if (pagetype.equals(PageType.CONTENT_PAGE)) {
            c.setCursor(SurfaceTool.INSERT_PAGE.getCursor());
            mouseOnMovePoint = true;
        } else {
            SurfaceCursor.setInvalidCursor(c);
            mouseOnMovePoint = false;
        }
	}

    @Override
    public Rectangle getMarginsRect() {
        Rectangle bounds = null;
        if (getPage() != null) {
            Booklet booklet = getPage().getBooklet();
            // Study guide pages use the margins of the book's content booklet
            if (booklet.isStudyGuide()) {
                booklet = booklet.getSelnoVik().getContent();
            }
            // Zoom is applied to the inches before conversion, e.g. a 0.5 inch top margin at zoom
            // 2 becomes inchToPixel(1.0) pixels from the top.
            float zoom = (float) getZoomFactor();
            int outside = Ruler.inchToPixel(booklet.getOutsideMargin() * zoom);
            int inside = Ruler.inchToPixel(booklet.getInsideMargin() * zoom);
            int top = Ruler.inchToPixel(booklet.getTopMargin() * zoom);
            int bottom = Ruler.inchToPixel(booklet.getBottomMargin() * zoom);
            // The inside margin becomes the rectangle's x, so it is the left edge and the outside
            // margin is the right edge; width and height are what remains of the surface after
            // both margins on each axis.
            int w = getWidth() - inside - outside;
            int h = getHeight() - top - bottom;
            bounds = new Rectangle(inside, top, w, h);
        }
        return bounds;
    }

    @Override
    public String getId() {
        return "SGPage";
    }

	public int getSurfaceType() {
		return Surface.STUDYGUIDE_SURFACE;
	}

	@Override
	public boolean toolPermitted() {
        boolean permit = false;
        if (getPage() != null) {
            // Ideas cannot be inserted on a cover page; any other page and tool combination is
            // left to the superclass check.
            if (getPage().getPageType().isCover() && getActiveTool().equals(SurfaceTool.INSERT_IDEA)) {
                permit = false;
            } else {
                permit = super.toolPermitted();
            }
        } // else page is null and no tool is permitted
        return permit;
	}

	public Dimension getPageDimensions() {
        if (getPage() != null) {
            Layout layout = getPage().getBook().getBookMetadata().getLayout();
            int width = Ruler.inchToPixel((float)layout.getWidth());
            int height = Ruler.inchToPixel((float)layout.getHeight());
            // Unlike getMarginsRect, zoom is applied after the inch-to-pixel conversion and then
            // rounded, e.g. a layout that converts to 600 pixels wide at zoom 1.5 gives 900.
            return new Dimension(Math.round((float)width * (float)zoomFactor), Math.round((float)height * (float)zoomFactor));
        }
        else
            return new Dimension();
	}

    public void setFullScreenRestricted(boolean value) {
		isFullScreenRestricted = value;
	}
	
	@Override
	public boolean isRestricted() {
		return isFullScreenRestricted || super.isRestricted();
	}

    @Override
    public void processMargins(Point currentPoint, Point originalPoint, int marginControlPoint) {
        // getMarginsRect returns null without a page, so this must only run while a page is set.
        // mRect keeps the pre-drag rectangle as the reference while newRect receives the resized
        // copy.
        Rectangle mRect = getMarginsRect();
        Rectangle newRect = new Rectangle(mRect);
        // This is the drag delta since the press point; the rubber band manager applies it to
        // whichever edge or corner marginControlPoint names.
        int w = currentPoint.x - originalPoint.x;
        int h = currentPoint.y - originalPoint.y;
        RubberBandManager.BANDER.resize(0,new Dimension(w, h),newRect,mRect,marginControlPoint);
        // Each margin is the pixel gap between the new rectangle and the surface edge, converted
        // to inches and then divided by zoom to undo the scaling getMarginsRect applied, e.g. at
        // zoom 2 a gap that pixelToInch reads as 1.0 inch is stored as 0.5.
        float topMargin = (float) (Ruler.pixelToInch(newRect.y) / getZoomFactor());
        float bottomMargin = (float) (Ruler.pixelToInch(getHeight() - newRect.y - newRect.height) / getZoomFactor());
        float leftMargin = (float) (Ruler.pixelToInch(newRect.x) / getZoomFactor());
        float rightMargin = (float) (Ruler.pixelToInch(getWidth() - newRect.x - newRect.width) / getZoomFactor());
        Booklet booklet = getPage().getBooklet();
        // Study guide pages use the margins of the book's content booklet
        if (booklet.isStudyGuide() && booklet.getSelnoVik() != null) {
            booklet = booklet.getSelnoVik().getContent();
        }
        // Turning off the common margin before writing the four values lets the sides differ. The
        // left gap is stored as the inside margin and the right gap as the outside margin,
        // matching how getMarginsRect lays them out.
        booklet.setEnableCommonMargin(false);
        booklet.setTopMargin(topMargin);
        booklet.setBottomMargin(bottomMargin);
        booklet.setInsideMargin(leftMargin);
        booklet.setOutsideMargin(rightMargin);


        // Repaints whichever view is showing, the full-screen window or the editor, so the new
        // margins appear.
        if (editor.isFullScreen()) {
            editor.getFullScreenWindow().repaint();
        } else {
            editor.repaint();
        }
    }

    /**
     * This method is for adding additional studyguide specific key bindings.
     *
     * Note: implementing classes need to call in their constructor
     *      initKeyStrokes();
     */
    @Override
    protected void initKeyStrokes() {
        super.initKeyStrokes();

        // Each key goes into both the ancestor-of-focused map and the in-focused-window map, so it
        // fires whether focus is inside this surface or elsewhere in the same window.
        InputMap focusedInputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap windowInputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        // First Page ++++++++++++++++++++
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
        focusedInputMap.put(ks, "FirstPage");
        windowInputMap.put(ks, "FirstPage");
        actionMap.put("FirstPage",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (editor.getActiveBook() != null) {
                            if (editor.isFullScreen()) {
                                // In full-screen mode the full-screen navigation action runs
                                // instead of the study guide one; both are invoked with a null
                                // event.
                                editor.getActionManager().getFSFirst().actionPerformed(null);
                            } else {
                                editor.getActionManager().getFirstStudyGuidePage().actionPerformed(null);
                            }
                        }
                    }
                } );

        // Previous Page ++++++++++++++++++++
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        focusedInputMap.put(ks, "PrevPage");
        windowInputMap.put(ks, "PrevPage");
        actionMap.put("PrevPage",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // Unlike Home and End, Page Up and Page Down delegate without first
                        // checking for an active book.
                        if (editor.isFullScreen()) {
                            editor.getActionManager().getFSPrevious().actionPerformed(null);
                        } else {
                            editor.getActionManager().getPrevStudyGuidePage().actionPerformed(null);
                        }
                    }
                } );

        // Next Page ++++++++++++++++++++
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        focusedInputMap.put(ks, "NextPage");
        windowInputMap.put(ks, "NextPage");
        // JComponent.getActionMap() allocates ActionMaps if one doesn't exist
        actionMap.put("NextPage",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (editor.isFullScreen()) {
                            editor.getActionManager().getFSNext().actionPerformed(null);
                        } else {
                            editor.getActionManager().getNextStudyGuidePage().actionPerformed(null);
                        }
                    }
                } );

        // Last Page ++++++++++++++++++++
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
        focusedInputMap.put(ks, "LastPage");
        windowInputMap.put(ks, "LastPage");
        // JComponent.getActionMap() allocates ActionMaps if one doesn't exist
        actionMap.put("LastPage",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (editor.getActiveBook() != null) {
                            if (editor.isFullScreen()) {
                                editor.getActionManager().getFSLast().actionPerformed(null);
                            } else {
                                editor.getActionManager().getLastStudyGuidePage().actionPerformed(null);
                            }
                        }
                    }
                } );
    }
	
}
