/*
 * Adjusts the drag offset of a corner resize in place so the resized bounds keep the original
 * bounds' height-to-width ratio. There is one method per dragged corner, and each writes only
 * move.width and move.height. Each method takes the ratio from the original shape's getBounds2D
 * and tests the offset against two lines. On the first line both new sizes keep their signs. On
 * the second the same ratio holds with one side crossed over. The offset falls into one of eight
 * regions, and the region decides whether deltaSX or deltaSY is recomputed to land on a line.
 * Rubberbander calls these methods before handing the offsets to Resizer.
 */
package sb.ui.surface.rubberband;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/* This class adjusts the move dimensions of an operation
    to keep the shape's ratio of height and width the same as the original shape's.
    Each of the methods takes the original ratio and the move
    offsets to determine how to alter the dimensions in a way which keeps the
    ratio, regardless of direction. It will be "as close as possible" to
    what the user may do with the cursor move.
*/
public class AspectRatioAdjuster {
    
    // modifies move.width and move.height only.
    public static void adjustForAspectRatioSE(Shape origShape, Dimension move) {    // case south
        int deltaSX = move.width;
        int deltaSY = move.height;
        Rectangle2D r2d = origShape.getBounds2D();
        double height = r2d.getHeight();
        double width = r2d.getWidth();
        double ratio;
        // Zero width would make height / width infinite or NaN, so the ratio falls back to 1.0.
        if (width == 0) {
            ratio = 1.0;
        } else {
            ratio = height / width;
        }
        // The SE corner ends at (width + deltaSX, height + deltaSY) from the fixed corner. So
        // deltaSY = deltaSX * ratio keeps both signs, and deltaSY = -(deltaSX * ratio) - 2 *
        // height negates one. Example: a 100 x 50 original (ratio 0.5) dragged by (40, 10) lies
        // below the first line and above the second, and 10 > -50, so direction is 2.
        int direction;
        // FIRST, determine direction
        if (deltaSY < deltaSX * ratio && deltaSY >= -(ratio * deltaSX + (height * 2))) {
            if (deltaSY <= -height) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (deltaSY >= deltaSX * ratio && deltaSY >= -(ratio * deltaSX + (height * 2))) {
            if (deltaSX <= -width) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (deltaSY >= deltaSX * ratio && deltaSY < -(ratio * deltaSX + (height * 2))) {
            if (deltaSY > -height) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else if (deltaSX > -width) {
            direction = 7;
        } else {
            direction = 8;
        }
        // Cases 2, 6, 4 and 8 land on the same-sign line, and the rest on the mirrored line. In
        // the example, direction 2 sets deltaSY = 20, giving 140 x 70. A drag of (10, 40) gives
        // direction 4 and deltaSX = 80. The int casts truncate toward zero.
        switch (direction) {
            case 1:
            case 5:
                deltaSY = (int) (-deltaSX * ratio - (height * 2));
                break;
            case 2:
            case 6:
                deltaSY = (int) (deltaSX * ratio);
                break;
            case 3:
            case 7:
                deltaSX = (int) (-deltaSY / ratio - (width * 2));
                break;
            case 4:
            case 8:
                deltaSX = (int) (deltaSY / ratio);
                break;
        }
        move.width = deltaSX;
        move.height = deltaSY;
    }
    
    // modifies move.width and move.height only.
    public static void adjustForAspectRatioSW(Shape sOriginal, Dimension move) {    // case south
        int deltaSX = move.width;
        int deltaSY = move.height;
        Rectangle2D rBounds = sOriginal.getBounds2D();
        double height = rBounds.getHeight();
        double width = rBounds.getWidth();
        double ratio = height / width;
        // Dragging SW makes the new sizes width - deltaSX and height + deltaSY. That is why the
        // deltaSX terms change sign compared with the SE method.
        int direction;
        // FIRST, determine direction
        if (deltaSY < -deltaSX * ratio && deltaSY >= ratio * deltaSX - (height * 2)) {
            if (deltaSY <= -height) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (deltaSY >= -deltaSX * ratio && deltaSY >= ratio * deltaSX - (height * 2)) {
            if (deltaSX <= width) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (deltaSY >= -deltaSX * ratio && deltaSY < ratio * deltaSX - (height * 2)) {
            if (deltaSY > -height) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else if (deltaSX > width) {
            direction = 7;
        } else {
            direction = 8;
        }
        // Cases 2, 6, 3 and 7 land on the same-sign line. Example: 100 x 50 dragged by (-40, 10)
        // is direction 2 and gets deltaSY = 20, giving 140 x 70.
        switch (direction) {
            case 1:
            case 5:
                deltaSY = (int) (deltaSX * ratio - (height * 2));
                break;
            case 2:
            case 6:
                deltaSY = (int) (-deltaSX * ratio);
                break;
            case 3:
            case 7:
                deltaSX = (int) -(deltaSY / ratio);
                break;
            case 4:
            case 8:
                deltaSX = (int) (deltaSY / ratio + (width * 2));
                break;
        }
        move.width = deltaSX;
        move.height = deltaSY;
    }
    
    // modifies move.width and move.height only.
    public static void adjustForAspectRatioNW(Shape sOriginal, Dimension move) {    // case north
        int deltaSX = move.width;
        int deltaSY = move.height;
        Rectangle2D rBounds = sOriginal.getBounds2D();
        double height = rBounds.getHeight();
        double width = rBounds.getWidth();
        double ratio = height / width;
        // Dragging NW makes the new sizes width - deltaSX and height - deltaSY. So deltaSY =
        // deltaSX * ratio keeps both signs.
        int direction;
        // FIRST, determine direction
        if (deltaSY < deltaSX * ratio && deltaSY >= -ratio * deltaSX + (height * 2)) {
            if (deltaSY <= height) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (deltaSY >= deltaSX * ratio && deltaSY >= -ratio * deltaSX + (height * 2)) {
            if (deltaSX <= width) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (deltaSY >= deltaSX * ratio && deltaSY < -ratio * deltaSX + (height * 2)) {
            if (deltaSY > height) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else if (deltaSX > width) {
            direction = 7;
        } else {
            direction = 8;
        }
        // Cases 2, 6, 4 and 8 land on the same-sign line. Example: 100 x 50 dragged by (-40, -10)
        // is direction 6 and gets deltaSY = -20, giving 140 x 70.
        switch (direction) {
            case 1:
            case 5:
                deltaSY = (int) (-deltaSX * ratio + (height * 2));
                break;
            case 2:
            case 6:
                deltaSY = (int) (deltaSX * ratio);
                break;
            case 3:
            case 7:
                deltaSX = (int) (-deltaSY / ratio + (width * 2));
                break;
            case 4:
            case 8:
                deltaSX = (int) (deltaSY / ratio);
                break;
        }
        move.width = deltaSX;
        move.height = deltaSY;
    }
    
    // modifies move.width and move.height only.
    public static void adjustForAspectRatioNE(Shape sOriginal, Dimension move) {    // case north
        int deltaSX = move.width;
        int deltaSY = move.height;
        Rectangle2D rBounds = sOriginal.getBounds2D();
        double height = rBounds.getHeight();
        double width = rBounds.getWidth();
        double ratio = height / width;
        // Dragging NE makes the new sizes width + deltaSX and height - deltaSY. So deltaSY =
        // -deltaSX * ratio keeps both signs.
        int direction;
        // FIRST, determine direction
        if (deltaSY < -deltaSX * ratio && deltaSY >= ratio * deltaSX + (height * 2)) {
            if (deltaSY <= height) {
                direction = 1;
            } else {
                direction = 2;
            }
        } else if (deltaSY >= -deltaSX * ratio && deltaSY >= ratio * deltaSX + (height * 2)) {
            if (deltaSX <= -width) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (deltaSY >= -deltaSX * ratio && deltaSY < ratio * deltaSX + (height * 2)) {
            if (deltaSY > height) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else if (deltaSX > -width) {
            direction = 7;
        } else {
            direction = 8;
        }
        // Cases 2, 6, 3 and 7 land on the same-sign line. Example: 100 x 50 dragged by (40, -10)
        // is direction 6 and gets deltaSY = -20, giving 140 x 70.
        switch (direction) {
            case 1:
            case 5:
                deltaSY = (int) (deltaSX * ratio + (height * 2));
                break;
            case 2:
            case 6:
                deltaSY = (int) (-deltaSX * ratio);
                break;
            case 3:
            case 7:
                deltaSX = (int) (-deltaSY / ratio);
                break;
            case 4:
            case 8:
                deltaSX = (int) (deltaSY / ratio - (width * 2));
                break;
        }
        move.width = deltaSX;
        move.height = deltaSY;
    }
    
} // end class AspectRatioAdjuster
