/*
 * Stores a drawn shape whose kind, one of the LINE, RECTANGLE or OVAL codes, is fixed when it is
 * constructed, plus a line direction that can change later. Each direction change is reported to
 * checkDirty first. Cloning builds a new shape under a fresh code from IdGen with the same kind,
 * then copies the inherited state and the direction.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import sb.util.IdGen;

/**
 * A line, rectangle or oval. A line runs corner to corner of its box, in the direction given.
 */
@Entity
@DiscriminatorValue("GX")
public class GraphicsThingy extends Thingy {

    public static final int LINE = 7;
    public static final int RECTANGLE = 8;
    public static final int OVAL = 9;

    /**
     * Line direction from the top left to the bottom right corner.
     */
    public static final int TOP_LEFT_TO_BOTTOM_RIGHT = 8;

    @Column(name = "graphic_type")
    private int graphicType;

    @Column(name = "line_direction")
    private int lineDirection;

    GraphicsThingy() {
        super();
    }

    public GraphicsThingy(String thingyCode) {
        // Without a kind given, the shape is a rectangle.
        this(thingyCode, RECTANGLE);
    }

    public GraphicsThingy(String thingyCode, int graphicType) {
        super(thingyCode);
        this.graphicType = graphicType;
    }

    public int getGraphicType() {
        return graphicType;
    }

    public boolean isLine() {
        return graphicType == LINE;
    }

    public boolean isRectangle() {
        return graphicType == RECTANGLE;
    }

    public boolean isOval() {
        return graphicType == OVAL;
    }

    public int getLineDirection() {
        return lineDirection;
    }

    public void setLineDirection(int lineDirection) {
        // The old and new values go to checkDirty before the field changes, so it can compare
        // them.
        checkDirty(this.lineDirection, lineDirection);
        this.lineDirection = lineDirection;
    }

    @Override
    public Thingy getClone() {
        // graphicType has no setter, so the kind has to go through the constructor; copyTo runs
        // before the direction is set on the clone.
        GraphicsThingy clone = new GraphicsThingy(IdGen.thingy(), getGraphicType());
        copyTo(clone);
        clone.setLineDirection(getLineDirection());
        return clone;
    }
}
