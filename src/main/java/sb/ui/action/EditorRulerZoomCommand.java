/*
 * Sets a ruler's ends to the page extent of the book table-top surface, choosing the Y or X axis
 * from the ruler's orientation.
 */
package sb.ui.action;

import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.RulerZoomCommand;
import sb.ui.surface.TableTopSurface;

public class EditorRulerZoomCommand extends RulerZoomCommand {
	
	private final Editor editor;
	
	public EditorRulerZoomCommand(Editor editor, Ruler ruler) {
		super(ruler);
		this.editor = editor;
	}
	
	@Override
	protected void setRulerBounds() {
		TableTopSurface tableTop = editor.getSurfaceManager().getBookTableTopSurface();
		if (ruler.isVertical())
			ruler.setEnds(tableTop.getPageStartY(), tableTop.getPageEndY(), tableTop.getPageStartY());
		else {
			// A horizontal ruler's third value is the page midpoint, so a page X range of 100 to
			// 500 gives 100 + 400/2 = 300; a vertical ruler uses the page start instead.
			ruler.setEnds(tableTop.getPageStartX(), tableTop.getPageEndX(), tableTop.getPageStartX() + (tableTop.getPageEndX() - tableTop.getPageStartX()) / 2);
		}
	}
	
}
