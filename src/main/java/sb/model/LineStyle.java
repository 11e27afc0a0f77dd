/*
 * Lists border and underline styles, each with a display label and a thickness in points;
 * getByName turns a label back into its style.
 */
package sb.model;

/**
 * Border and underline styles with their line thickness in points. Stored through EnumUserType
 * by constant name.
 */
public enum LineStyle {
    NONE("none", 0f),
    QUARTER_POINT("1/4 pt", 0.25f),
    HALF_POINT("1/2 pt", 0.5f),
    THREE_QUARTER_POINT("3/4 pt", 0.75f),
    ONE_POINT("1 pt", 1f),
    ONE_AND_HALF_POINT("1 1/2 pt", 1.5f),
    TWO_AND_QUARTER_POINT("2 1/4 pt", 2.25f),
    THREE_POINT("3 pt", 3f),
    FOUR_AND_QUARTER("4 1/2 pt", 4.5f),
    SIX_POINT("6 pt", 6f),
    TEN_POINT("10 pt", 10f),
    /**
     * Multi styles share their thickness with a plain style; THREE_POINT and THREE_POINT_MULTI
     * both report 3.
     */
    THREE_POINT_MULTI("3 pt multi", 3f),
    FOUR_AND_QUARTER_MULTI_UP("4 1/2 pt multi", 4.5f),
    FOUR_AND_QUARTER_MULTI_DOWN("4 1/2 pt reverse multi", 4.5f),
    SIX_POINT_MULTI("6 pt multi", 6f),
    DASHED_ONE_POINT("1 pt dashed", 1f);

    private final String name;
    private final float size;

    private LineStyle(String name, float size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    /**
     * Total thickness in points.
     */
    public float getSize() {
        return size;
    }

    /**
     * Matches the display label, such as "1 pt", not the constant name; an unknown or null label
     * returns null.
     */
    public static LineStyle getByName(String name) {
        for (LineStyle style : values()) {
            if (style.name.equals(name)) {
                return style;
            }
        }
        return null;
    }
}
