/*
 * Stores a size as two public float fields and exposes them through the double-based Dimension2D
 * methods, so it can be passed wherever Java2D expects a Dimension2D.
 */
package sb.util;

import java.awt.geom.Dimension2D;

/**
 * A width and a height in float precision (inches for page items).
 */
public class FloatDimension extends Dimension2D {

    public float width;
    public float height;

    public FloatDimension() {
    }

    public FloatDimension(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * The doubles are narrowed to float, so any precision beyond float range is lost.
     */
    public void setSize(double width, double height) {
        this.width = (float) width;
        this.height = (float) height;
    }

    public String toString() {
        return getClass().getName() + "[width=" + width + ",height=" + height + "]";
    }
}
