package sb.ui.surface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import sb.biz.UserManager;
import sb.editor.comp.PageItemComponent;
import sb.model.GraphicsThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.surface.rubberband.Resizer;
import sb.ui.surface.rubberband.Rubberbander;
import sb.ui.surface.rubberband.ShapeUtil;
import sb.ui.undo.edits.layout.RepositionByResizeEdit;
import sb.widget.SLine2D;

/**
 * Can handle rubber banding over multiple components. Maintains original
 * position of components and processes changes on mouse release.
 */
public class RubberBandManager {
    /*
     * The supported modes for rubber band manager.
     */
    public static final int SELECT_MODE = 0;
    public static final int MOVE_MODE = 1;
    public static final int RESIZE_MODE = 2;

    protected SwingSurface surface;

    /*
     * Options for rubber band operation. This are bitwise flags.
     *
     */
    public final static int DEFAULT = 0;
    /**
     * Bit flags: 1, 2 and 4. They can be combined with |.
     */
    public final static int MAINTAIN_ASPECT = 1;
    public final static int MAINTAIN_CENTER = 1 << 1;
    public final static int MAINTAIN_ASPECT_AND_CENTER = MAINTAIN_ASPECT | MAINTAIN_CENTER;
    public final static int SNAP_TO_ANGLES = 1 << 2;

    protected int mode;

    /**
     * Current shapes and previous so we get repainting correct.
     */
    protected Map<PageItem, Shape> curShapes = new HashMap<PageItem, Shape>();
    protected Map<PageItem, Shape> prevShapes = new HashMap<PageItem, Shape>();
    protected Map<PageItem, Shape> origShapes = new HashMap<PageItem, Shape>();
    protected Map<PageItem, UndoableEdit> movedObjects = new HashMap<PageItem, UndoableEdit>();

    /**
     * Rubberbanding started, we put resources into use.
     */
    protected boolean dragged;
    /**
     * Set when toggling from mouse down to mouse UP after a dragging operation.
     */
    protected boolean moving;
    /**
     * Flag set to remember that rubbber banding has been 'canceled' by some key
     * sequence, e.g. the user presses the arrow keys.
     */
    protected boolean canceling;
    /**
     * Right to left/bottom to top dragging... a crossover...
     */
    protected boolean crossover;

    /**
     * Set when the multiple selection rectangle is active, i.e. the user is
     * drag-selecting. Allows multiple selection to be initiated from inside a
     * text component.
     */
    protected boolean multipleSelection;
    protected Rectangle multipleSelectionRect = new Rectangle();

    /**
     * IMPT: When dragging, the firsts mouseclick == {ReferencePoint 0,0}.
     */
    protected Point originalPoint = new Point(0, 0);
    /**
     * Current point.
     */
    protected Point currentPoint = new Point(0, 0);

    /**
     * Last point.
     */
    private Point lastPoint = new Point(0, 0);

    protected static final float[] dash1 = {2.0f};
    /**
     * Stroke for rubber band 'rectangle' (see painting).
     */
    public static final BasicStroke basicStroke
            = new BasicStroke(1.0f,
                    BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER,
                    2.0f, dash1, 0.0f);

    /**
     * Rubberbander.
     **/
    public static final Rubberbander BANDER = new Rubberbander();

    /** Store the selected control point for any margin dragging operation. */
    protected int marginControlPoint = -1;

    /**
     * Mark a drag operation as coming from a moveablethingy with a type of
     * BookSelectionTarget
     */
    private boolean isBookDrag;

    public RubberBandManager(SwingSurface mySurface) {
        surface = mySurface;
    }

    /**
     * Initialize components for rubber banding.
     */
    public void init(
            Iterable<PageItem> components) {
        // With a restricted surface the maps stay empty, so later redraw, render and process calls
        // do nothing.
        clearShapes();

        if (!surface.isRestricted()) {
            for (PageItem pageItem : components) {
                PageItemComponent pic = surface.getPageItemComponent(pageItem);
                if (pic != null) {
                    Shape shape = pic.getOutline();
                    // Three separate copies keep the current, previous and original shapes
                    // independent, so changing one never alters the others.
                    curShapes.put(pageItem, ShapeUtil.get(shape).copy(shape));
                    prevShapes.put(pageItem, ShapeUtil.get(shape).copy(shape));
                    origShapes.put(pageItem, ShapeUtil.get(shape).copy(shape));
                }
            }
        }
    }

    /**
     * Only width and height are compared. The item must be present in both origShapes and
     * curShapes.
     */
    private boolean sizeChanged(PageItem pi) {
        Rectangle r = origShapes.get(pi).getBounds();
        Rectangle t = curShapes.get(pi).getBounds();
        return (r.width != t.width || r.height != t.height);
    }

    public void setMode(int incoming) {
        mode = incoming;
    }

    public int getMode() {
        return this.mode;
    }

    private static boolean isValidShape(PageItem pi, Shape s) {
        // Dont allow stuff going off the top of the FT.
        if (pi instanceof Idea) {
            // Only ideas are limited, and only by the top edge of their bounds; a y of 0 is
            // allowed.
            double y = s.getBounds().getY();
            if (y < 0D) {
                return false;
            }
        }

        return true;
    }

    private void redraw(int operation) {

        // Offsets are measured from the drag start, not the previous point, so each step is
        // rebuilt from the original shape. A press at (10,10) dragged to (25,4) gives (15,-6).
        int xMoveActual = currentPoint.x - originalPoint.x;
        int yMoveActual = currentPoint.y - originalPoint.y;
        // Only MOVE_MODE moves; SELECT_MODE and RESIZE_MODE both take the resize path.
        switch (mode) {
            case MOVE_MODE:
                move(xMoveActual, yMoveActual);
                break;
            default:
                resize(operation, xMoveActual, yMoveActual);
                break;
        }
    }

    private void resize(int operation, int xMoveActual, int yMoveActual) {
        // The zoom factor is set once, statically, before any item is resized.
        Resizer.setZoomFactor((float) surface.getZoomFactor());

        for (PageItem pageItem : curShapes.keySet()) {
            Shape shape = curShapes.get(pageItem);
            Shape origShape = origShapes.get(pageItem);
            // Skipped items keep the shape recorded at init, so they are drawn and processed as
            // unchanged.
            if (surface.isRestricted() ||
                    pageItem.isRestricted(UserManager.getActiveUser()) ||
                    pageItem instanceof MediaThingy ||
                    (pageItem instanceof Idea) ||
                    isGroupedThingy(pageItem)) {
                continue;
            }
            Dimension moves = new Dimension(xMoveActual, yMoveActual);
            BANDER.resize(operation, moves, shape, origShape, surface.getControlPoint());
        }
    }

    private void move(int xMoveActual, int yMoveActual) {
        for (PageItem pageItem : curShapes.keySet()) {
            Shape shape = curShapes.get(pageItem);
            Shape originalShape = origShapes.get(pageItem);
            // Members of a group are not moved individually; their shapes stay at the original.
            if (isGroupedThingy(pageItem)) {
                continue;
            }
            BANDER.move(shape, originalShape, xMoveActual, yMoveActual);
            if (!isValidShape(pageItem, shape)) {
                // One out-of-range item stops the whole drag step: every item goes back to its
                // previous shape, so the selection moves as a unit.
                usePreviousShapes();
                return;
            }
        }
    }

    private void usePreviousShapes() {
        for (PageItem pi : curShapes.keySet()) {
            // This puts the prevShapes instances themselves into curShapes. The sharing ends when
            // setLastShapes replaces prevShapes with new copies.
            curShapes.put(pi, prevShapes.get(pi));
        }
    }

    private static boolean isGroupedThingy(PageItem pageItem) {
        return pageItem instanceof Thingy && ((Thingy) pageItem).getGroupThingy() != null;
    }

    /**
     * Redraw based on incoming mouse event.
     * <p/>
     * IMPLEMENTATION NOTE: We remember the last-drawn/painted shapes (in a
     * Map[ PageItem->Shape ]) and now, with every redrawing, we get
     * the area that the old and new shapes cover.
     *
     * @param surfacePoint Current point on the surface.
     * @param operation    Protocol for maintaining aspect a/o. center.
     */
    public void redraw(Point surfacePoint, int operation) {
        // REMEMBER mouse button is already pressed which
        // means dragging is occurring.
        dragged = true;
        lastPoint = currentPoint;
        currentPoint = surfacePoint;
        redraw(operation);
        // If the redraw operation is not huge, just
        // repaint a small sub-set, rather than a massive area.
        Rectangle newRect = getRepaintRectangle();
        // After this, prevShapes holds fresh copies of the current shapes, so the next step's
        // repaint covers both old and new outlines.
        setLastShapes();
        surface.repaint(newRect);
    }

    /**
     * Allocate area into which to redraw.
     */
    private Rectangle getRepaintRectangle() {
        Rectangle result = new Rectangle();

        for (PageItem pageItem : curShapes.keySet()) {
            Shape shape = curShapes.get(pageItem);
            addShapeToRepaintRectangle(shape, result);
            Shape lastShape = prevShapes.get(pageItem);
            addShapeToRepaintRectangle(lastShape, result);
        }

        return result;
    }

    /**
     * Gather an area. We go 1 pixel overkill downwards to ensure clean active
     * area in render(Graphics) method below.
     */
    private static int addShapeToRepaintRectangle(final Shape shape, final Rectangle result) {
        Rectangle r = new Rectangle(shape.getBounds());
        // Bounds exclude the right and bottom edge pixels a stroked outline covers, so one pixel
        // is added on each axis.
        int fudge = 1;
        r.width += fudge;
        r.height += fudge;
        result.add(r);

        return fudge;
    }

    private void setLastShapes() {
        prevShapes.clear();
        for (PageItem pageItem : curShapes.keySet()) {
            Shape shape = curShapes.get(pageItem);
            final Shape copy = ShapeUtil.get(shape).copy(shape);
            prevShapes.put(pageItem, copy);
        }
    }

    public void setMultipleSelection(boolean multiple) {
        multipleSelection = multiple;
    }

    public boolean getMultipleSelection() {
        return multipleSelection;
    }

    public Rectangle getMultipleSelectionRectangle() {
        return multipleSelectionRect;
    }

    protected void setOriginalPoint(Point point) {
        originalPoint = point;
    }

    public Point getOriginalPoint() {
        return originalPoint;
    }

    protected void setCurrentPoint(Point point) {
        currentPoint = point;
    }

    public Point getCurrentPoint() {
        return currentPoint;
    }

    /**
     * Perform the operations necessary to cancel rubberbanding. Rubberbanding
     * can can be affected by issuing an icon, for instance (left+right), or
     * pressing an arrow key.
     */
    public void cancelRubberBanding() {
        resetFlags();
        clearShapes();
        multipleSelection = false;
        canceling = true;
    }

    /**
     * Clears all the properties used for rubberbanding operations.
     */
    protected void resetFlags() {
        surface.mouseOnMovePoint = false;
        mode = MOVE_MODE;
        dragged = false;
        crossover = false;
    }

    /**
     * Render components.
     */
    protected void render(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        Shape clip = graphics.getClip();
        Stroke oldstroke = g.getStroke();
        g.setColor(Color.black);
        // XOR drawing means painting the same outline twice erases it, which lets a drag be
        // redrawn without repainting the items under it.
        g.setXORMode(surface.getBackground());
        if (multipleSelection) {
            BANDER.band(multipleSelectionRect,
                    originalPoint, currentPoint, surface.getZoomFactor());
            g.setStroke(basicStroke);
            g.draw(multipleSelectionRect);
        } else {
            g.setStroke(basicStroke);
            // and only if we are resizing (not multi selecting:)...
            if (marginControlPoint > 0) {
                Rectangle r = surface.getMarginsRect();
                int w = currentPoint.x - originalPoint.x;
                int h = currentPoint.y - originalPoint.y;

                // The margins rectangle is passed as both the current and the original shape, so
                // it is resized in place.
                BANDER.resize(DEFAULT, new Dimension(w, h), r, r, marginControlPoint);
                g.draw(r);
            }
        } // end else multipleSelection

        // Original shapes are paired with current ones by iteration position. This assumes both
        // maps hold the same keys.
        Iterator<Shape> itOrig = origShapes.values().iterator();
        for (Shape curShape : curShapes.values()) {
            Shape origShape = itOrig.next();
            // Unchanged items are not drawn, so an item that has not moved shows no outline.
            if (curShape.equals(origShape)) {
                continue;
            }
            if (!clip.intersects(curShape.getBounds2D())) {
                // Lines skip the clip test, because a horizontal or vertical line has bounds with
                // zero height or width.
                if (!(curShape instanceof Line2D)) {
                    continue;
                }
            }
            g.draw(curShape);
        }

        g.setStroke(oldstroke);
    }

    /**
     * Finish rubberbanding by making sure the user sees something, and then:
     * return the component to the surface (in the list) if it is moving;
     * perform resizing (by updating the Shape of the PageItemComponent) and
     * (possibly) repositioning; when each operation occurs, build "undo" into
     * the component.
     */
    public void finish(boolean processComponents, boolean undoable, int controlPoint) {
        if (processComponents) {
            process(undoable);
        } else {
            if (controlPoint > 0) {
                processMargins(controlPoint);
            }
        }
        // reset always runs, whether or not anything was processed, so flags, points, shapes and
        // the cursor are cleared after every drag.
        reset();
    }

    /**
     * Reset.
     */
    public void reset() {
        resetFlags();
        surface.setCursor(Cursor.getDefaultCursor());
        resetPoints();
        clearShapes();
        surface.repaint();
    }

    /**
     * Process the consequences of rubberbanding: each unrestricted item is
     * repositioned and/or resized according to its current shape, with
     * "undo" recorded when requested.
     */
    protected void process(boolean undoable) {
        for (PageItem pageItem : curShapes.keySet()) {
            if (surface.isComponentRestricted(pageItem)) {
                continue;
            }
            Shape shape = curShapes.get(pageItem);
            // Null shapes are skipped.
            if (shape == null) {
                continue;
            }
            // The component receives a copy, never the shape kept in curShapes.
            shape = adjustForBorder(shape);

            applySizeAndPosition(pageItem, shape, undoable);
        }
    }

    protected void processMargins(int controlPoint) {
    }

    /**
     * Clear.
     */
    protected void clearShapes() {
        curShapes.clear();
        origShapes.clear();
        prevShapes.clear();
    }

    /**
     * Returns a copy of the given Shape.
     */
    private static Shape adjustForBorder(Shape s) {
        return ShapeUtil.get(s).copy(s);

    }

    /**
     * Reset the reference points.
     */
    protected void resetPoints() {
        // The objects are reset in place, so holders of getCurrentPoint or getLastPoint see (0,0).
        // originalPoint is left unchanged.
        getLastPoint().move(0, 0);
        currentPoint.move(0, 0);
    }

    protected boolean isMoveRequired(PageItem pageItem) {
        Rectangle r = origShapes.get(pageItem).getBounds();
        Rectangle t = curShapes.get(pageItem).getBounds();
        return (r.x != t.x || r.y != t.y);
    }

    /**
     * Handle cases where the moving and sizing cross over each other to avoid
     * the multiple repositionby resize edits issue.
     * @param pi
     * @param edit
     */
    protected void handleRepositionByResize(PageItem pi, UndoableEdit edit) {

        // When an item is both moved and resized, the two edits are merged into one compound edit,
        // so a single undo reverts both.
        if (movedObjects.containsKey(pi)) {
            RepositionByResizeEdit edit2 = new RepositionByResizeEdit(pi);
            edit2.addEdit(movedObjects.get(pi));
            edit2.addEdit(edit);
            edit2.end();
            movedObjects.put(pi, edit2);
        } else {
            movedObjects.put(pi, edit);
        }
    }

    /**
     * Resize a component; optional boolean allowed for subclasses; returns
     * undoable edit, if any, or null otherwise.
     */
    @SuppressWarnings({"SameReturnValue"})
    protected UndoableEdit resizeComponent(PageItem object,
                                           Shape s, boolean maintainRatio) {
        if (object instanceof GraphicsThingy && ((GraphicsThingy)object).isLine()) {
            // TODO hook in the undoable...
            GraphicsThingy gt = (GraphicsThingy) object;
            gt.setLineDirection(
                    SLine2D.detectDirection((Line2D) s));
        }
        return null;
    }

    /**
     * Move a component to a point; returns undoable edit, if any, or null
     * otherwise.
     */
    @SuppressWarnings({"SameReturnValue"})
    protected UndoableEdit moveComponent(PageItem object, Point p) {
        return null;
    }

    /**
     * Applies both (re)position and (re)size to the component; in the base
     * class, this involves invoking {moveComponent,resizeComponent }; this
     * method also does the checking on whether objects are actually being moved
     * or resized. Note that x/y coords. are tested.
     */
    protected void applySizeAndPosition(PageItem object,
                                        Shape s, boolean undoable) {
        // do this ONLY for individual images
        // do not allow m/rawings, audifiles, outlines to follow ratio
        if (isMoveRequired(object)) {
            UndoableEdit edit = moveComponent(object, s.getBounds().getLocation());
            if (undoable) {
                handleRepositionByResize(object, edit);
            }
        }
        if (sizeChanged(object)) {
            // Aspect ratio is kept only for images, and only while a tool is active.
            boolean maintainAspect = surface.isToolInAction() && object instanceof ImageThingy;
            UndoableEdit edit = resizeComponent(object, s, maintainAspect);
            if (undoable) {
                handleRepositionByResize(object, edit);
            }
        }
    }

    /**
     * Get a "operation", per {mask,mask,mask=AND }.
     */
    public static int getOperation(
            final boolean maintainAspect, final boolean maintainCenter) {
        int operation = DEFAULT;

        // The flags are bits, so both options together give 1|2 = 3.
        if (maintainAspect && maintainCenter) {
            operation = MAINTAIN_ASPECT_AND_CENTER;
        } else if (maintainAspect) {
            operation = MAINTAIN_ASPECT;
        } else if (maintainCenter) {
            operation = MAINTAIN_CENTER;
        }

        return operation;
    }

    public int getMarginControlPoint() {
        return marginControlPoint;
    }

    public void setMarginControlPoint(int controlPoint) {
        marginControlPoint = controlPoint;
    }

    public boolean isBookDrag() {
        return isBookDrag;
    }

    public void setBookDrag(boolean bookDrag) {
        isBookDrag = bookDrag;
    }

    public Point getLastPoint() {
        return lastPoint;
    }
}
