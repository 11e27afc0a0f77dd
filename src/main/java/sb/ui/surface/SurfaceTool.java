package sb.ui.surface;

import java.awt.Cursor;

/**
 * Surface tools are used to define the allowable actions that the user can perform on a
 * given drawing surface.  These are switched on and off during the editing process.
 */
public class SurfaceTool {
    final public static SurfaceTool INSERT_PAGE = new SurfaceTool(SurfaceCursor.INSERT_PAGE_CURSOR);
    final public static SurfaceTool DELETE_PAGE = new SurfaceTool(SurfaceCursor.DELETE_PAGE_CURSOR);

    final public static SurfaceTool INSERT_IDEA = new SurfaceTool(SurfaceCursor.INSERT_IDEA_CURSOR);
    final public static SurfaceTool INSERT_AUDIO = new SurfaceTool(SurfaceCursor.INSERT_AUDIO_CURSOR);
    final public static SurfaceTool INSERT_VIDEO = new SurfaceTool(SurfaceCursor.INSERT_VIDEO_CURSOR);
    final public static SurfaceTool INSERT_IMAGE = new SurfaceTool(SurfaceCursor.INSERT_IMAGE_CURSOR);

    final public static SurfaceTool INSERT_TEXT = new SurfaceTool(SurfaceCursor.INSERT_TEXTBOX_CURSOR);
    final public static SurfaceTool INSERT_LINE = new SurfaceTool(SurfaceCursor.CROSS_HAIR);
    final public static SurfaceTool INSERT_OVAL = new SurfaceTool(SurfaceCursor.CROSS_HAIR);
    final public static SurfaceTool INSERT_RECTANGLE = new SurfaceTool(SurfaceCursor.CROSS_HAIR);
    final public static SurfaceTool INSERT_KEYWORD = new SurfaceTool(Cursor.getDefaultCursor());
    final public static SurfaceTool INSERT_WEBLINK = new SurfaceTool(Cursor.getDefaultCursor());

    final public static SurfaceTool LINK_TEXTBOX = new SurfaceTool(SurfaceCursor.LINK_CURSOR);
    final public static SurfaceTool UNLINK_TEXTBOX = new SurfaceTool(SurfaceCursor.UNLINK_CURSOR);
    final public static SurfaceTool STUDY_LINK = new SurfaceTool(SurfaceCursor.LINK_CURSOR);

    final public static SurfaceTool ZOOM = new SurfaceTool(SurfaceCursor.ZOOM_CURSOR);
    final public static SurfaceTool ZOOM_PLUS = new SurfaceTool(SurfaceCursor.ZOOM_PLUS_CURSOR);
    final public static SurfaceTool ZOOM_MINUS = new SurfaceTool(SurfaceCursor.ZOOM_MINUS_CURSOR);

    final private Cursor cursor;

    /**
     * A new instance never equals any constant, because equality here is identity.
     */
    public SurfaceTool(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Returns the cursor associated with this surface tool.
     *
     * @return the surface tool cursor
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns whether or not this is page-related tool.
     *
     * @return boolean indicating whether or not this is page-related tool
     */
    public boolean isPageTool() {
        return equals(INSERT_PAGE) || equals(DELETE_PAGE);
    }
}
