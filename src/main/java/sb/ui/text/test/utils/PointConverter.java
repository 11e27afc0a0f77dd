package sb.ui.text.test.utils;

import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Utilities for converting points accordingly to the roating angle &
 * a shape to which they belong.
 */
public class PointConverter {
    
    /** Specifies rotate transformation for points/shapes conversion methods. */
    public static final int TRANSFORM_TYPE_ROTATE = 0;

    /** Specifies strech transformation for points/shapes conversion methods. */
    public static final int TRANSFORM_TYPE_STRETCH = 1;

    /** Specifies an "upper arc" transformation for points/shapes conversion methods. */
    public static final int TRANSFORM_TYPE_UPPER_ARC = 2;
    
    /**
     * Maps the point onto a circle of radius r around rotateCenter, treating the horizontal offset
     * as arc length. When the source X equals the center Y, the point is returned unchanged as a
     * copy.
     */
    protected static Point2D convertRotateOld(Point2D sourcePoint, Point2D rotateCenter) {
        if (sourcePoint.getX() == rotateCenter.getY()) {
            return new Point2D.Double(sourcePoint.getX(), sourcePoint.getY());
        }
        Point2D resPoint = new Point2D.Double();

        // Screen Y grows downward, so r is positive only for points above the center. A point
        // level with the center gives r == 0, and alpha becomes infinite or NaN.
        double r = rotateCenter.getY() - sourcePoint.getY();
        double newX = sourcePoint.getX();

        // The angle in radians is the offset divided by r. Example: center (100,100) and source
        // (110,90) give r=10, alpha=1, newX≈108.41 and newY≈94.60.
        double alpha = Math.abs(rotateCenter.getX() - sourcePoint.getX())/r;
        if (sourcePoint.getX() < rotateCenter.getX()) {
            newX = rotateCenter.getX() - Math.sin(alpha)*r;
        } else {
            newX = rotateCenter.getX() + Math.sin(alpha)*r;
        }
        
        double newY = sourcePoint.getY();
        newY = rotateCenter.getY() - Math.cos(alpha)*r;


        resPoint.setLocation(newX, newY);
        return resPoint;
    }
    
    /**
     * A geerics method for converting points. It defines which transformation
     * was used for this shape and calls needed method for the involved point
     * radius-vector conversion.
     *
     * @param sourcePoint source point for conversion
     * @param convertCenter center of coordinates for conversion
     * @param glyphShape shape to which that point belongs
     * @param transform needed transformation type
     * @return appro-priate type of the converted point
     */
    public static Point2D convert(Point2D sourcePoint, Point2D convertCenter, Shape glyphShape, int transform) {
        // An unknown transform type yields null. getTransformedShape dereferences the result, so
        // it fails on such a type.
        switch (transform) {
            case TRANSFORM_TYPE_ROTATE:
                return convertRotate(sourcePoint, convertCenter);
            case TRANSFORM_TYPE_STRETCH:
                return convertStretch(sourcePoint, convertCenter);
            case TRANSFORM_TYPE_UPPER_ARC:
                return convertUpperArc(sourcePoint, convertCenter, glyphShape);
            default:
                return null;
        }
    }

    /**
     * A method for converting points with the rotate transformation.
     *
     * @param sourcePoint an instance of Point2D with starting position
     * @param rotateCenter center of rotation
     * @return an instance of Point2D with position to which the rotation to be performed
     */
    protected static Point2D convertRotate(Point2D sourcePoint, Point2D rotateCenter) {
        // When the source X equals the center Y, a copy of the source is returned with no
        // conversion.
        if (sourcePoint.getX() == rotateCenter.getY()) {
            return new Point2D.Double(sourcePoint.getX(), sourcePoint.getY());
        }
        Point2D resPoint = new Point2D.Double();

        //assumes that the top of the circle is at the same height than the rotate center
        double r = rotateCenter.getY() - sourcePoint.getY();
        double xDiff = rotateCenter.getX() - sourcePoint.getX();
        double yDiff = rotateCenter.getY() - sourcePoint.getY();
        
        // dist is zero when the source equals the center, which divides by zero below.
        double dist = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

        // Moves the point along its ray from the center to distance r, because yDiff equals r.
        // Example: center (100,100) and source (110,90) give dist≈14.142, newX≈107.07 and
        // newY≈92.93, which lies 10 from the center.
        double newX = rotateCenter.getX() - r*(rotateCenter.getX() - sourcePoint.getX())/dist;                
        double newY = rotateCenter.getY() - (r * r)/dist;                

        resPoint.setLocation(newX, newY);
        return resPoint;
    }

    /**
     * Computes an angle between two points.
     *
     * @param sourcePoint source point
     * @param rotateCenter rotate center
     * @return computed angle
     */
    public static double getAngle(Point2D sourcePoint, Point2D rotateCenter) {
        // assumes that the top of the circle is at the same height than the rotate center
        double r      = rotateCenter.getY() - sourcePoint.getY();
        // The angle is measured from the vertical through the center. It is negative left of the
        // center and positive right of it. Example: source (110,90) and center (100,100) give
        // acos(10/14.142)=π/4.
        double xDiff  = rotateCenter.getX() - sourcePoint.getX();
        double yDiff  = rotateCenter.getY() - sourcePoint.getY();
        double dist   = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

        // Equal X returns 0 before any acos. This also avoids 0/0 when the source equals the
        // center.
        if (sourcePoint.getX() == rotateCenter.getX()) {
            return 0;
        } else if (sourcePoint.getX() < rotateCenter.getX()) {
            return -Math.acos(r / dist);               
        } else {
            return Math.acos(r / dist);
        }
    }

    /**
     * Converts the given shape according to given transformation. Uses the path iterator
     * to be able to recover the points fo  shape.
     *
     * @param glyphShape shape to be transformed
     * @param transformCenterPoint a traslation point/rotation center for the given transformation
     * @param transformation transformation type to be used
     * @return tranformed shape
     */
    public static Shape getTransformedShape(Shape glyphShape, Point2D transformCenterPoint, int transformation) {

        // The path is read in the shape's own user-space coordinates.
        AffineTransform xf =
                new AffineTransform();
        PathIterator pi = glyphShape.getPathIterator(xf);

        GeneralPath newShape = new GeneralPath();

        Point2D p1 = null;
        Point2D p2 = null;
        Point2D p3 = null;

        int type = -1;
        // Six floats hold up to three points, which is a cubic segment. The array is reused for
        // every segment and for the converted output.
        float[] coords = new float[6];
        while (!pi.isDone()) {
            type = pi.currentSegment(coords);


            switch (type) {
                case PathIterator.SEG_MOVETO:
                    p1 = new Point2D.Float(coords[0], coords[1]);
                    // Each end point and control point is converted on its own. Curves therefore
                    // follow the transform only approximately between their points.
                    p1 = PointConverter.convert(p1, transformCenterPoint, glyphShape, 
                            transformation);
                    coords[0] = (float)p1.getX();
                    coords[1] = (float)p1.getY();
                    newShape.moveTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    p1 = new Point2D.Float(coords[0], coords[1]);
                    p1 = PointConverter.convert(p1, transformCenterPoint, glyphShape, 
                            transformation);

                    coords[0] = (float)p1.getX();
                    coords[1] = (float)p1.getY();
                    newShape.lineTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    p1 = new Point2D.Float(coords[0], coords[1]);
                    p2 = new Point2D.Float(coords[2], coords[3]);

                    p1 = PointConverter.convert(p1, transformCenterPoint, glyphShape,
                            transformation);
                    p2 = PointConverter.convert(p2, transformCenterPoint, glyphShape,
                            transformation);


                    coords[0] = (float)p1.getX();
                    coords[1] = (float)p1.getY();
                    coords[2] = (float)p2.getX();
                    coords[3] = (float)p2.getY();

                    newShape.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    p1 = new Point2D.Float(coords[0], coords[1]);
                    p2 = new Point2D.Float(coords[2], coords[3]);
                    p3 = new Point2D.Float(coords[4], coords[5]);

                    p1 = PointConverter.convert(p1, transformCenterPoint, glyphShape,
                            transformation);
                    p2 = PointConverter.convert(p2, transformCenterPoint, glyphShape, 
                            transformation);
                    p3 = PointConverter.convert(p3, transformCenterPoint, glyphShape,
                            transformation);

                    coords[0] = (float)p1.getX();
                    coords[1] = (float)p1.getY();
                    coords[2] = (float)p2.getX();
                    coords[3] = (float)p2.getY();
                    coords[4] = (float)p3.getX();
                    coords[5] = (float)p3.getY();

                    newShape.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    newShape.closePath();
                    break;
                // Any unrecognised segment type closes the current subpath.
                default:
                    newShape.closePath();
                    break;
            }

            pi.next();
        }

        return newShape;

    }

    /**
     * Y square function over X
     */
    protected static double fQuadX(double x, double middleX, double middleY) {
        // Computes the parabola y = -x(x - 2·middleX)·middleY / middleX². It is 0 at x=0 and at
        // x=2·middleX, and peaks at middleY when x=middleX. Example: middleX=50, middleY=20, x=25
        // gives 15. middleX == 0 divides by zero.
        double y  = x;
        y *= (x - 2 * middleX);
        y *= middleY;
        y /= (middleX * middleX * -1);

        return y;        
    }
    
    /**
     * Transforms the given point by shitfting it on some Y axis value. The shifting is performed
     * along the square curve. A center of coordinates for the transformation conversion defines
     * the curve. 
     * @param sourcePoint the source point
     * @param stretchCenter center of coordinates for the transformation apcording to the given source point
     * @return resulting point position
     */
    protected static Point2D convertStretch(Point2D sourcePoint, Point2D stretchCenter) {
        Point2D resPoint = new Point2D.Double();

        // X is kept and Y is shifted by the parabola, so points near middleX move down by up to
        // the center's Y.
        double newY =  sourcePoint.getY()
                + fQuadX(sourcePoint.getX(), stretchCenter.getX(), stretchCenter.getY());

        resPoint.setLocation(sourcePoint.getX(), newY);
        return resPoint;
    }



    /**
     * Transforms the given point by shitfting it on some Y axis value. The shifting is performed
     * along the "upper arc" curve. A center of coordinates for the transformation conversion 
     * defines the curve. 
     * @param sourcePoint the source point
     * @param stretchCenter center of coordinates for the transformation apcording to the given source point
     * @return resulting point position
     */
    protected static Point2D convertUpperArc(Point2D sourcePoint, Point2D stretchCenter, Shape glyphShape) {
        Point2D resPoint = new Point2D.Double();
        double newY =  sourcePoint.getY();

        Rectangle2D bounds = glyphShape.getBounds2D();
        // The ratio is 1 at the top of the bounds and 0 at the bottom. Example: bounds y=0,
        // height=40 and point y=10 give 0.75. A zero-height shape divides by zero.
        double aspectRatio = (bounds.getY() + bounds.getHeight() - newY) / bounds.getHeight();
        
        double yShift = fQuadX(sourcePoint.getX(), stretchCenter.getX(), stretchCenter.getY());
        yShift *= aspectRatio;
        // The shift is subtracted, so the top of the glyph is raised most while its bottom edge
        // stays in place.
        newY -=  yShift;

        resPoint.setLocation(sourcePoint.getX(), newY);
        return resPoint;
    }
}
