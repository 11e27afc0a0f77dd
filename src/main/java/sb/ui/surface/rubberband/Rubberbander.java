package sb.ui.surface.rubberband;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SwingConstants;

/* This class:
 * 1) Receives the type of operation to be carried out
 *    and the control point being operated on.
 * 2) Gives this information to the Resizer, which can use its other information
 *    to make the operation successful and to maintain aspect or center if necessary.
 */
public class Rubberbander implements SwingConstants {
    
    /**
     * One shared static Resizer; its mode flags are overwritten on every resize call.
     */
    public static final Resizer resizer = new Resizer();
    
    /**
     * The zoom argument is not used here.
     */
    public void band(Shape shape, Point orig, Point cur, double zoom) {
        Rectangle rect = new Rectangle();
        rect = convertDimensions(cur, orig, rect);
        // Size is set before position, because translateBounds reads the width and height.
        rect = translateBounds(cur, orig, rect);
        ShapeUtil.get(shape).set(shape, rect);
    }
    
    protected Rectangle convertDimensions(Point cur, Point orig, Rectangle rect) {
        Rectangle recty = new Rectangle(rect);
        recty.width = Math.abs(orig.x - cur.x);
        recty.height = Math.abs(orig.y - cur.y);
        return recty;
    }
    
    // move the shape 
    public void move(Shape dest, Shape orig, int xMove, int yMove) {
        resizer.move(dest, orig, xMove, yMove);
    }
    
    public void resize(int mode, Dimension move, Shape d, Shape orig, int cp) {
        processResize(d, orig, move, mode, cp);
    }
    
    protected void processResize(Shape d, Shape orig, Dimension move, int mode, int controlPoint) {
        setResizerModes(mode, resizer);
        // Mode 4 snaps the move to a 45 degree multiple before any control point uses it.
        if (mode == 4) {    // angle adjustment
            move = AngleAdjuster.getAdjustedDimension(move);
        }
        
        switch (controlPoint) {
            case NORTH:
                resizer.north(d, orig, move.height);
                break;
            case NORTH_EAST:
                // Aspect correction is done only for corners; a single edge moves one axis and
                // needs none.
                if (maintainAspect(mode))
                    AspectRatioAdjuster.adjustForAspectRatioNE(orig, move);
                // Each axis call resets only its own axis from orig, so both calls together give
                // the combined result.
                resizer.north(d, orig, move.height);
                resizer.east(d, orig, move.width);
                break;
            case EAST:
                resizer.east(d, orig, move.width);
                break;
            case SOUTH_EAST:
                if (maintainAspect(mode))
                    AspectRatioAdjuster.adjustForAspectRatioSE(orig, move);
                resizer.south(d, orig, move.height);
                resizer.east(d, orig, move.width);
                break;
            case SOUTH:
                resizer.south(d, orig, move.height);
                break;
            case SOUTH_WEST:
                if (maintainAspect(mode))
                    AspectRatioAdjuster.adjustForAspectRatioSW(orig, move);
                resizer.south(d, orig, move.height);
                resizer.west(d, orig, move.width);
                break;
            case WEST:
                resizer.west(d, orig, move.width);
                break;
            case NORTH_WEST:
                if (maintainAspect(mode))
                    AspectRatioAdjuster.adjustForAspectRatioNW(orig, move);
                resizer.north(d, orig, move.height);
                resizer.west(d, orig, move.width);
                break;
        }
    }
    
    // 1: maintain aspect, 2: maintain center, 3: maintain both
    private void setResizerModes(int mode, Resizer rp) {
        // Modes 1 and 2 set one flag and clear the other on the shared resizer.
        if (mode == 1) {
            rp.setMaintainCenter(false);
            rp.setMaintainAspect(true);
        } else if (mode == 2) {
            rp.setMaintainCenter(true);
            rp.setMaintainAspect(false);
        } else if (mode == 3) {
            rp.setMaintainCenter(true);
            rp.setMaintainAspect(true);
        } else {
            rp.setMaintainCenter(false);
            rp.setMaintainAspect(false);
        }
    }
    
    private static boolean maintainAspect(int mode) {
        if (((mode == 1) ||
                (mode == 3)))
            return true;
        else
            return false;
    }
    
    /* Method which enforces rectangle rule of this class: after an operation,
     * the origin must be NORTHWEST.
     * REQUIRES: drag (current point), orig (origin point),
     * and rect (the bounds which need to be translated (horizontally/vertically)).
     */
    private static Rectangle translateBounds(Point drag, Point orig, Rectangle rect) {
        Rectangle rect2 = new Rectangle(rect);
        // reposition rectangle if we're north or west of the origin
        if (orig.x > drag.x)
            rect2.x = orig.x - rect.width;
        else
            rect2.x = orig.x;
        if (orig.y > drag.y)
            rect2.y = orig.y - rect.height;
        else
            rect2.y = orig.y;
        return rect2;
    }
    
    
    
} // end class Rubberbander
