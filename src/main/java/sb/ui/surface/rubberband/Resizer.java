package sb.ui.surface.rubberband;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RectangularShape;

import sb.ui.Ruler;

/* The way this class is involved in rubberband and resize operations:
 * This class works with the Rubberbander class, which
 * determines which control point is being operated on and how the
 * user is moving the cursor. Resizer does NOT determine these issues.
 * The only three goals of this class are:
 * 
 * 1) To move a control point so that it serves its
 *    function (depending on whether it's a MOVE or RESIZE, etc.)
 *    
 * 2) To maintain aspect ratio if the option is turned on
 * 
 * 3) To maintain the center if the option is turned on.
 * 
 * This class is where ELEMENT control point operations are put into effect.
 * That is, it represents the interaction between a
 * control point and the borders of the rubberband arena.
 * For example, operating on control point 3 of a rectangle should move the
 * RIGHT control point (but only the right).
 */
public class Resizer {
    
    protected boolean maintainCenter;
    protected boolean maintainAspect;
    
    /**
     * Static, so the zoom level is shared by every Resizer and affects checkMaxSizes.
     */
    private static float zoomFactor = 1f;
    
    protected void northWest(Shape od, Shape os, int move, boolean vert) {
        resize(od, os, move, vert, true);
    }
    
    // move the shape 
    public void move(Shape dest, Shape orig, int xMove, int yMove) { ShapeUtil.get(dest).move(dest, orig, xMove, yMove); }
    
    /* resizes ONE SIDE of a shape.
     * This method is used by the north/east/south/west methods.
     * REQUIRES: modified boolean values are in place
     * REQUIRES: current and original shapes
     * REQUIRES: the number of pixels that the cursor has moved
     * REQUIRES: whether this is a vertical or horizontal move
     * MODIFIES: cs
     * ENSURES: cs is set based on os and move
     */
    protected void resize(Shape cs, Shape os, int move, boolean vert, boolean northwest) {
        
        // Resets the axis from the original first, so each drag event is computed from os, not
        // from the last result.
        ShapeUtil.get(cs).reset(cs, os, vert);
        
        if (northwest)
            doNorthWest(cs, os, move, vert);
        else
            doSouthEast(cs, os, move, vert);
        
    }
    
    protected void setLoc(Shape s, boolean vert, double nloc) { ShapeUtil.get(s).setLocation(s, nloc, vert); }
    protected double getLoc(Shape s, boolean vert) { return ShapeUtil.get(s).getLocation(s, vert); }
    protected double getSize(Shape s, boolean vert) { return ShapeUtil.get(s).getSize(s, vert); }
    protected void setSize(Shape s, boolean vert, double nsize) { ShapeUtil.get(s).setSize(s, nsize, vert); }
    
    protected void southEast(Shape od, Shape os, int move, boolean vert) {
        resize(od, os, move, vert, false);
    }
    
    public void north(Shape od, Shape os, int move) {
        northWest(od, os, move, true);
    }
    public void east(Shape od, Shape os, int move) {
        southEast(od, os, move, false);
    }
    public void south(Shape od, Shape os, int move) {
        southEast(od, os, move, true);
    }
    public void west(Shape od, Shape os, int move) {
        northWest(od, os, move, false);
    }
    
    /* these four methods carry out the particular operation discussed above. */
    protected void doSouthEast(Shape cs, Shape os, int move, boolean vert) {
        if (maintainCenter) {
            // Keeping the center moves the near edge opposite to the drag and grows the size by
            // twice the move.
            setLoc(cs, vert, getLoc(os, vert) - move);
            setSize(cs, vert, getSize(os, vert) + (2 * move));
            if (getSize(cs, vert) < 0) {    // if crossover
                // On a crossover the shape is mirrored past the far edge. The extra +1 makes the
                // size one less than plain negation.
                setLoc(cs, vert, getLoc(os, vert) + getSize(os, vert) + move);
                setSize(cs, vert, -1.0 * (getSize(cs, vert) + 1));
            }
        } else {    // if normal move
            setLoc(cs, vert, getLoc(os, vert));
            setSize(cs, vert, getSize(os, vert) + (move));
            handleSouthEastCrossover(cs, vert, os);
        }
    }
    
    protected void handleSouthEastCrossover(Shape cs, boolean vert, Shape os) {
        if (getSize(cs, vert) < 0) {    // if crossover
            // A size of -15 moves the location 15 back from the original and makes the size 15.
            setLoc(cs, vert, getLoc(os, vert) + getSize(cs, vert));
            setSize(cs, vert, -1.0 * getSize(cs, vert));
        }
    }
    
    protected void doNorthWest(Shape cs, Shape os, int move, boolean vert) {
        // The near edge follows the cursor; the size then shrinks by the same move so the far edge
        // stays put.
        setLoc(cs, vert, getLoc(os, vert) + move);
        if (maintainCenter) {
            setSize(cs, vert, getSize(os, vert) - (2 * move));
            if (getSize(cs, vert) < 0) {    // if crossover
                // On a crossover the shape is placed so it ends at the dragged edge.
                setLoc(cs, vert, (getLoc(os, vert) + move) - Math.abs(getSize(cs, vert)));
                setSize(cs, vert, -1.0 * getSize(cs, vert));
            }
        } else {    // if normal move
            setSize(cs, vert, getSize(os, vert) - move);
            handleNorthWestCrossover(cs, vert, os);
        }
    }
    
    protected void handleNorthWestCrossover(Shape cs, boolean vert, Shape os) {
        if (getSize(cs, vert) < 0) {    // if crossover
            setLoc(cs, vert, getLoc(os, vert) + getSize(os, vert));
            setSize(cs, vert, -1.0 * getSize(cs, vert));
        }
    }
    
    
    public void setMinimumSize(Shape shapeToLimit) {
        Rectangle bounds = shapeToLimit.getBounds();
        // A 20 pixel floor on each side. The shape gets integer bounds, so any fractional position
        // is lost.
        if (bounds.width < 20)
            bounds.width = 20;
        if (bounds.height < 20)
            bounds.height = 20;
        ShapeUtil.get(shapeToLimit).set(shapeToLimit, bounds);
    }
    
    protected void checkMaxSizes(Shape s, Shape os) {
        RectangularShape rs = (RectangularShape) s;
        RectangularShape rs_init = (RectangularShape) os;
        // The maximum is 36 inches in pixels at the current zoom.
        int max = (int) (Ruler.inchToPixel(36.0F) * zoomFactor);
        int maxWidth, maxHeight;
        double ratio;
        // A zero width gives a ratio of 1. A zero height with a nonzero width gives an infinite
        // ratio.
        if (rs_init.getWidth() == 0) ratio = 1;
        else ratio = rs_init.getWidth() / rs_init.getHeight();
        maxWidth = (int) (Math.min(max, max * ratio));
        maxHeight = (int) (Math.min(max, max / ratio));
        // The cap is applied only while the aspect ratio is kept; otherwise the size is left
        // alone.
        if (rs.getWidth() > maxWidth && maintainAspect)
            rs.setFrame(rs.getX(), rs.getY(), maxWidth, maxWidth/ratio);
        if (rs.getHeight() > maxHeight && maintainAspect)
            rs.setFrame(rs.getX(), rs.getY(), maxHeight * ratio, maxHeight);
        // Passes the shape to its own set, which only takes effect through the ShapeUtil subclass.
        ShapeUtil.get(s).set(s, s);
    }
    
    
    public boolean isMaintainCenter() {
        return maintainCenter;
    }
    
    public void setMaintainCenter(boolean maintainCenter) {
        this.maintainCenter = maintainCenter;
    }
    
    public boolean isMaintainAspect() {
        return maintainAspect;
    }
    
    public void setMaintainAspect(boolean maintainAspect) {
        this.maintainAspect = maintainAspect;
    }
    
    public static float getZoomFactor() {
        return zoomFactor;
    }
    
    public static void setZoomFactor(float factor) {
        zoomFactor = factor;
    }
    
} // end class Resizer
