/*
 * Applies the ShapeUtil operations used by Resizer and Rubberbander to a line, treating its
 * endpoints as the edges of its box on each axis. Location on an axis is the smaller endpoint
 * coordinate and size is the absolute difference. So setSize and setLocation first find which
 * endpoint is smaller, then decide which one to move. Every method casts its Shape arguments to
 * Line2D, and copy casts to SLine2D.
 */
package sb.ui.surface.rubberband;

import java.awt.Shape;
import java.awt.geom.Line2D;

import sb.widget.SLine2D;

public class LineUtil extends ShapeUtil {

    @Override
    public Shape create() {
        return new SLine2D();
    }

    @Override
    public void reset(Shape destShape, Shape origShape, boolean vert) {
        // Takes one axis from the original line and keeps the other from dest; with vert true the
        // Y coordinates come from origLine. Resizer.resize calls this first, so each axis resize
        // starts from the original instead of compounding earlier drags.
        Line2D destLine = (Line2D) destShape;
        Line2D origLine = (Line2D) origShape;
        if (vert) {
            destLine.setLine(destLine.getX1(), origLine.getY1(), 
                    destLine.getX2(), origLine.getY2());
        } else {
            destLine.setLine(origLine.getX1(), destLine.getY1(),
                    origLine.getX2(), destLine.getY2());
        }
    }

    @Override
    public void set(Shape destShape, Shape sourceShape) {
        Line2D destLine = (Line2D) destShape;
        Line2D sourceLine = (Line2D) sourceShape;
        destLine.setLine(sourceLine.getP1(), sourceLine.getP2());
    }

    /**
     * Pulls each endpoint toward the other by insets on both axes: (0,0)-(10,4) with insets 1
     * becomes (1,1)-(9,3).
     */
    public void inset(Shape rs, float insets) {
        Line2D line = (Line2D) rs;
        double x1, x2, y1, y2;
        if (line.getX1() > line.getX2()) {
            x1 = line.getX1() - insets;
            x2 = line.getX2() + insets;
        } else {
            x1 = line.getX1() + insets;
            x2 = line.getX2() - insets;
        }
        if (line.getY1() > line.getY2()) {
            y1 = line.getY1() - insets;
            y2 = line.getY2() + insets;
        } else {
            y1 = line.getY1() + insets;
            y2 = line.getY2() - insets;
        }
        line.setLine(x1, y1, x2, y2);
    }

    /**
     * Builds a separate SLine2D from the endpoint fields; orig must be an SLine2D or the cast
     * throws ClassCastException.
     */
    @Override
    public Shape copy(Shape orig) {
        SLine2D ols = new SLine2D();
        SLine2D ls = (SLine2D) orig;

        ols.setLine(ls.x1, ls.y1, ls.x2, ls.y2);

        return ols;
    }

    @Override
    public double getSize(Shape s, boolean vertical) {
        Line2D line = (Line2D) s;
        return vertical ? Math.abs(line.getY2() - line.getY1())
                : Math.abs(line.getX2() - line.getX1());
    }

    /**
     * Keeps the endpoint with the smaller coordinate fixed and moves the other to that coordinate
     * plus sz. With Y1 = 30, Y2 = 10 and sz 50, Y1 becomes 60.
     */
    @Override
    public void setSize(Shape s, double sz, boolean vertical) {
        Line2D line = (Line2D) s;
        if (vertical) {
            if (line.getY1() <= line.getY2()) { // grab SOUTH
                setY2(line, sz + line.getY1());
            } else {    // grab NORTH
                setY1(line, sz + line.getY2());
            }
        } else {
            if (line.getX1() <= line.getX2()) { // grab EAST
                setX2(line, sz + line.getX1());
            } else {    // grab WEST
                setX1(line, sz + line.getX2());
            }
        }
    }

    /**
     * Offsets org rather than s, so repeated calls during one drag do not accumulate.
     */
    @Override
    public void move(Shape s, Shape org, int moveX, int moveY) {
        Line2D line = (Line2D) s;
        Line2D origLine = (Line2D) org;
        line.setLine(origLine.getX1() + moveX, origLine.getY1() + moveY,
                origLine.getX2() + moveX, origLine.getY2() + moveY);
    }

    @Override
    public double getLocation(Shape s, boolean vert) {
        Line2D line = (Line2D) s;
        return vert ? Math.min(line.getY1(), line.getY2())
                : Math.min(line.getX1(), line.getX2());
    }

    /**
     * Shifts both coordinates on the axis by one diff, so the smaller lands on loc and the length
     * is kept. Y1 = 10, Y2 = 30 and loc 50 give diff 40, so Y1 = 50 and Y2 = 70.
     */
    @Override
    public void setLocation(Shape s, double loc, boolean vert) {
        Line2D line = (Line2D) s;
        double diff;
        if (vert) {
            if (line.getY1() <= line.getY2()) {
                diff = loc - line.getY1();
                setY1(line, loc);
                setY2(line, line.getY2() + diff);
            } else {
                diff = loc - line.getY2();
                setY2(line, loc);
                setY1(line, line.getY1() + diff);
            }
        } else {
            if (line.getX1() <= line.getX2()) {
                diff = loc - line.getX1();
                setX1(line, loc);
                setX2(line, line.getX2() + diff);
            } else {
                diff = loc - line.getX2();
                setX2(line, loc);
                setX1(line, line.getX1() + diff);
            }
        }
    }

    /**
     * Each helper rebuilds the line with one coordinate replaced, because Line2D changes endpoints
     * only through setLine.
     */
    private static void setX2(Line2D l, double x2) {
        l.setLine(l.getX1(), l.getY1(), x2, l.getY2());
    }

    private static void setX1(Line2D l, double x1) {
        l.setLine(x1, l.getY1(), l.getX2(), l.getY2());
    }

    private static void setY1(Line2D l, double y1) {
        l.setLine(l.getX1(), y1, l.getX2(), l.getY2());
    }

    private static void setY2(Line2D l, double y2) {
        l.setLine(l.getX1(), l.getY1(), l.getX2(), y2);
    }
} // end LineUtil
