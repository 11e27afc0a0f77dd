/*
 * Stores one column's name, width and position as an embedded value; the name is fixed once built,
 * while width and position can change.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Width and position of one Library Browser column, kept per user.
 */
@Embeddable
public class ColumnSetting {

    /**
     * Has no setter, so only the constructor sets it.
     */
    @Column(name = "column_name")
    private String name;

    @Column(name = "width")
    private int width;

    @Column(name = "position")
    private int position;

    /**
     * Public no-argument constructor for the persistence layer; it leaves the name null and both
     * numbers 0.
     */
    public ColumnSetting() {
    }

    public ColumnSetting(String name, int width, int position) {
        this.name = name;
        this.width = width;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
