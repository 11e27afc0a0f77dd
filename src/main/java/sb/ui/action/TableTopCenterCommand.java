/*
 * Centers the table-top scroll pane on a point of the book table-top surface through
 * CenterCommand; by default, the surface's own center point.
 */
package sb.ui.action;

import java.awt.Point;

import sb.ui.CenterCommand;
import sb.ui.editor.Editor;

public class TableTopCenterCommand {

    public static void execute(Editor editor) {
        execute(editor, editor.getSurfaceManager().getBookTableTopSurface().getCenterPoint());
    }

    public static void execute(Editor editor, Point point) {
        CenterCommand.execute(editor.getSurfaceManager().getBookTableTopSurface(), editor.getTableTopScrollPane(),
            point);
    }
}
