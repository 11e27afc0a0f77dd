/*
 * Fits a full-screen ruler to the page span of a table top surface, and the base ruler zoom then
 * applies the factor.
 */
package sb.ui.editor.zoom;

import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.TableTopSurface;

public class FullScreenRulerZoomCommand extends RulerZoomCommand {
    protected Editor editor;
    TableTopSurface tableTopSurface;

    public FullScreenRulerZoomCommand(Editor editor, TableTopSurface tableTopSurface, Ruler ruler) {
        super(ruler);
        this.editor = editor;
        this.tableTopSurface = tableTopSurface;
    }

    protected void setRulerBounds() {
        if (ruler.isVertical()) {
            ruler.setEnds(tableTopSurface.getPageStartY(), tableTopSurface.getPageEndY(),
                    tableTopSurface.getPageStartY());
        } else {
            // Horizontal ends span the page, with the third setEnds value at its middle: a page
            // from 100 to 900 gives 100 + 800/2 = 500. The vertical branch uses the page top
            // instead.
            ruler.setEnds(tableTopSurface.getPageStartX(), tableTopSurface.getPageEndX(),
                    tableTopSurface.getPageStartX() +
                            (tableTopSurface.getPageEndX() - tableTopSurface.getPageStartX()) / 2);
        }
    }
}
