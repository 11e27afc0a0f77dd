/*
 * Builds and holds the application's cursors as static constants, mixing AWT predefined cursors
 * with custom cursors made from bundled images, and offers helpers that set them on components.
 * Field initializers run in source order before the static block. That block may swap in a
 * different move cursor on Mac, fetches the system invalid cursor, and fills the surface cursor
 * list that isSurfaceCursor and getDefaultCursor consult. The resize and drag helpers map numeric
 * control points reported by a surface to directional cursors.
 */
package sb.ui.surface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import sb.editor.comp.GroupBox;
import sb.editor.comp.LineGraphicsBox;
import sb.ui.textbox.Textbox;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

/**
 * Manages all the cursors used in the application.
 *
 */
public class SurfaceCursor implements SwingConstants {

	protected static final Cursor HZ_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);

	protected static final Cursor VT_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);

	protected static final Cursor NW_CURSOR = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);

	protected static final Cursor SW_CURSOR = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);

	protected static final Cursor SE_CURSOR = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);

	protected static final Cursor NE_CURSOR = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);

	/**
	 * Not final because the static block replaces it with a custom image cursor on Mac; the list
	 * is filled after that swap, so it holds whichever cursor is current.
	 */
	protected static Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	public static final Cursor HIGHLIGHT_CURSOR =
			createCursor("cur.Highlight", "Highlight", new Point(7,19));

	public static final Cursor HELP_CURSOR = createCursor("cur.HelpCursor", "HelpCursor",new Point(1, 1));

	public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);


	/** System cursor shown where an action is not allowed.
	 */
	public static final Cursor INVALID_CURSOR;

	/**
	 * Must already exist when the static block calls createCursorList, which this field order
	 * ensures. It is only changed during class initialization and is afterwards reached through
	 * the unmodifiable ALL_CURSORS view.
	 */
	private static List<Cursor> cursorList =
			new LinkedList<>();

    public static final Cursor LEFT_ARROW_CURSOR =
        createCursor("cur.LeftArrow", "BackCursor", new Point(16,1));

	public static final Cursor RIGHT_ARROW_CURSOR =
			createCursor("cur.RightArrow", "ForwardCursor", new Point(1,1));

	/**
	 * Assigned in the static block. The left and right arrow cursors and ZOOM_CURSOR are not in
	 * it, so getDefaultCursor leaves them on a component.
	 */
	public static final List<Cursor> ALL_CURSORS;

	/**
	 * Cursor used for inserting video object.
	 */
    public static final Cursor INSERT_VIDEO_CURSOR =
            createCursor("cur.InsertVideo", "InsertVideo",  new Point(8, 4));

    public static final Cursor INSERT_PAGE_CURSOR =
            createCursor("cur.InsertPage", "InsertPage", new Point(8, 5));

	/**
	 * Custom cursor used for inserting a sound object.
	 */
	public static final Cursor INSERT_AUDIO_CURSOR = 
            createCursor("cur.InsertAudio", "InsertAudio",  new Point(7, 4));

	/**
	 * Cursor used for inserting an Idea
	 */
	public static final Cursor INSERT_IDEA_CURSOR = 
            createCursor("cur.InsertIdea", "InsertIdea",  new Point(7, 3));

	/**
	 * Custom cursors used for inserting and editing a TextBox.
	 */
	public static final Cursor INSERT_TEXTBOX_CURSOR =
            createCursor("cur.InsertTextBox", "InsertTextBox", new Point(7, 4));

    public static final Cursor INSERT_IMAGE_CURSOR =
            createCursor("cur.InsertImageBox", "InsertImageBox", new Point(7, 4));

	/**
	 * Custom cursor used for deleting a page.
	 */
	public static final Cursor DELETE_PAGE_CURSOR = 
            createCursor("cur.DeletePage", "DeletePage", new Point(10,4));
	
	/**
	 * Custom cursor used for creating a study link.
	 */
	public static final Cursor LINK_CURSOR = 
            createCursor("cur.Link", "Link", new Point(5, 8));

	public static final Cursor UNLINK_CURSOR =
            createCursor("cur.Unlink", "Unlink",  new Point(4, 10));

	protected static final Cursor CROSS_HAIR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	protected static final Cursor ZOOM_CURSOR = 
            createCursor("cur.ZoomIn", "Zoom", new Point(6,6));

	
	protected static final Cursor ZOOM_PLUS_CURSOR = 
            createCursor("cur.ZoomIn", "Zoom +", new Point(6,6));

	protected static final Cursor ZOOM_MINUS_CURSOR = 
            createCursor("cur.ZoomOut", "Zoom -", new Point(6,6));

    /**
     * The image is looked up by id through LocaleBundle. The hotspot is the pixel within the image
     * that marks the pointer position, and name is the cursor's accessibility description.
     */
    public static Cursor createCursor(String id, String name, Point hotspot) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        ImageIcon img = LocaleBundle.loadImageIcon(id);
        return tk.createCustomCursor(img.getImage(), hotspot, name);
    }

    static {
		if (Platform.isMac()) {
			MOVE_CURSOR =
                    createCursor("cur.MoveCursor", "MoveCursor", new Point(1,1));
		}
		// A failure to get the invalid cursor is rethrown unchecked; inside a static initializer
		// this fails class loading with ExceptionInInitializerError, so none of these cursors can
		// be used afterwards.
		try {
			INVALID_CURSOR =
			Cursor.getSystemCustomCursor("Invalid.32x32");
		} catch (Exception e) {
			throw new IllegalStateException("Could not create system invalid cursor", e);
		}

        // Runs last so every cursor field, including a replaced MOVE_CURSOR and INVALID_CURSOR, is
        // already assigned; calling it earlier would add nulls to the list.
        createCursorList();

		ALL_CURSORS = Collections.unmodifiableList(cursorList);
	}

	/**
	 * Collects the cursors that count as surface cursors
	 **/
	private static void createCursorList() {
		cursorList.add(CROSS_HAIR);
		cursorList.add(DELETE_PAGE_CURSOR);
		cursorList.add(HAND_CURSOR);
		cursorList.add(HELP_CURSOR);
		cursorList.add(HIGHLIGHT_CURSOR);
		cursorList.add(HZ_CURSOR);
		cursorList.add(INSERT_AUDIO_CURSOR);
		cursorList.add(INSERT_IDEA_CURSOR);
		cursorList.add(INSERT_IMAGE_CURSOR);
		cursorList.add(INSERT_PAGE_CURSOR);
		cursorList.add(INSERT_TEXTBOX_CURSOR);
		cursorList.add(INSERT_VIDEO_CURSOR);
		cursorList.add(INVALID_CURSOR);
		cursorList.add(LINK_CURSOR);
		cursorList.add(MOVE_CURSOR);
		cursorList.add(NW_CURSOR);
		cursorList.add(NE_CURSOR);
		cursorList.add(SW_CURSOR);
		cursorList.add(SE_CURSOR);
		cursorList.add(UNLINK_CURSOR);
		cursorList.add(VT_CURSOR);

		cursorList.add(ZOOM_PLUS_CURSOR);
		cursorList.add(ZOOM_MINUS_CURSOR);
	}

	public static void setHandCursor(Component c) {
		c.setCursor(HAND_CURSOR);
	}

	public static void setLeftArrowCursor(Component c) {
		c.setCursor(LEFT_ARROW_CURSOR);
	}

	public static void setRightArrowCursor(Component c) {
		c.setCursor(RIGHT_ARROW_CURSOR);
	}

	/**
	 * Swaps any cursor this class manages for the platform default so tool cursors do not stay on
	 * a component; any other cursor the component has is returned unchanged.
	 */
	public static Cursor getDefaultCursor(Component comp) {
		if (isSurfaceCursor(comp.getCursor()))
			return Cursor.getDefaultCursor();
		return comp.getCursor();	
	}
	
	public static void setHighlightCursor(Component c) {
		c.setCursor(HIGHLIGHT_CURSOR);
	}

	public static void setHorizontalCursor(Component c) {
		c.setCursor(HZ_CURSOR);
	}

	public static void setInvalidCursor(Component c) {
		c.setCursor(INVALID_CURSOR);
	}

	public static void setMoveCursor(Component c) {
		c.setCursor(MOVE_CURSOR);
	}

	public static void setNWCursor(Component c) {
		c.setCursor(NW_CURSOR);
	}

	public static void setNECursor(Component c) {
		c.setCursor(NE_CURSOR);
	}

	public static void setSWCursor(Component c) {
		c.setCursor(SW_CURSOR);
	}

	public static void setSECursor(Component c) {
		c.setCursor(SE_CURSOR);
	}

	public static void setVerticalCursor(Component c) {
		c.setCursor(VT_CURSOR);
	}
	
	public static void setStudyLinkCursor(Component c) {
		c.setCursor(LINK_CURSOR);
	}	

	public static void setLineResizeCursors(int controlPoint, Component c) {
		// The assertion only runs when assertions are enabled. Control points 1 to 3 all give the
		// northeast cursor, 4 gives southeast, 6 gives southwest, and 5, 7 and 8 give northwest;
		// values outside 1 to 8 leave the cursor unchanged.
		assert c instanceof LineGraphicsBox;
		switch (controlPoint) {
			case 1:
				setNECursor(c);
				break;
			case 2:
				setNECursor(c);
				break;
			case 3:
				setNECursor(c);
				break;
			case 4:
				setSECursor(c);
				break;
			case 5:
				setNWCursor(c);
				break;
			case 6:
				setSWCursor(c);
				break;
			case 7:
				setNWCursor(c);
				break;
			case 8:
				setNWCursor(c);
				break;
		}
	}

	public static void setRectangleResizeCursors(int controlPoint, Component c) {
		// Odd control points give edge cursors (1 and 5 vertical, 3 and 7 horizontal) and even
		// ones give corner cursors (2 NE, 4 SE, 6 SW, 8 NW); any other value changes nothing.
		switch(controlPoint) {
			case 1:
				setVerticalCursor(c);
				break;
			case 2:
				setNECursor(c);
				break;
			case 3:
				setHorizontalCursor(c);
				break;
			case 4:
				setSECursor(c);
				break;
			case 5:
				setVerticalCursor(c);
				break;
			case 6:
				setSWCursor(c);
				break;
			case 7:
				setHorizontalCursor(c);
				break;
			case 8:
				setNWCursor(c);
				break;
		}
	}

	/**
	 * The surface is cast to Component, so it must be an AWT component. Returns false in move mode
	 * (rubber band mode 1) and true otherwise, telling the caller whether the drag resizes.
	 */
	public static boolean setDragCursor(int cp, Component c, Surface s) {
		boolean resize = true;
		if (s.getRubberBandManager().getMode() == 1) {
			// Show the move cursor unless the pointer is inside an active textbox
			if (cp != -1 || !(c instanceof Textbox) &&
					!(c instanceof GroupBox && ((GroupBox)c).getActiveTextbox() != null)) {
				setMoveCursor(c);
				setMoveCursor((Component) s);
			}
			resize = false;
		} else {
			// Outside move mode, edge points get vertical or horizontal cursors while all four
			// corners share the crosshair, on both the component and the surface. Any other cp
			// leaves both cursors as they are but still returns true.
			switch (cp) {
				case 1:
				case 5:
					setVerticalCursor(c);
					setVerticalCursor((Component) s);
					break;
				case 3:
				case 7:
					setHorizontalCursor(c);
					setHorizontalCursor((Component) s);
					break;
				case 2:
				case 4:
				case 6:
				case 8:
					c.setCursor(CROSS_HAIR);
					s.setCursor(CROSS_HAIR);
					break;
			}
		}
		return resize;
	}

	public static boolean isSurfaceCursor(Cursor cursor) {
		return ALL_CURSORS.contains(cursor);
	}
}
