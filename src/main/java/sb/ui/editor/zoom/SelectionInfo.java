package sb.ui.editor.zoom;

import java.awt.Component;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import sb.editor.comp.PageItemComponent;
import sb.model.PageItem;
import sb.ui.Ruler;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;

/**
 *  Saves the current selection and its center point so they can be
 *  restored after zooming.
 */
public class SelectionInfo {
  private final SurfaceManager surfaceManager;
  private Surface selectionSurface;
	private List selections;
	private Point centerPoint;
	private final SelectionModel selectionModel;


  public SelectionInfo(SelectionModel selectionModel,
                       SurfaceManager surfaceManager) {
    this.selectionModel = selectionModel;
    this.surfaceManager = surfaceManager;
    selectionSurface =  surfaceManager.getSurfaceForPage(selectionModel.getPage());
    // When the page has no surface of its own, the east page surface is used, or the west one if
    // there is no east surface.
    if (selectionSurface == null && selectionModel.getPage() != null) {
      if (surfaceManager.getEastBookPageSurface() == null)
        selectionSurface = surfaceManager.getWestBookPageSurface();
      else
        selectionSurface = surfaceManager.getEastBookPageSurface();
    }
  }


	private Point toSurfacePoint(Point2D.Float point) {
		if (point == null || selectionSurface == null) {
			return null;
		}
    float zoom = (float) selectionSurface.getZoomFactor();
		// Item positions are in inches; they are turned into pixels and scaled by the surface
		// zoom.
		return new Point(Math.round(Ruler.inchToPixel(point.x) * zoom),
						Math.round(Ruler.inchToPixel(point.y) * zoom));
	}


  /**
   *  Stores the current selections and their center point in table top coordinates.
   */
  public void save() {
		// A copy is taken so later changes to the selection do not alter what gets restored.
		selections = new LinkedList(selectionModel.getSelections());
    Point2D.Float floatPoint = findCenterPoint();
		centerPoint = toSurfacePoint(floatPoint);
		// The center is converted from the page surface into table-top coordinates so the
		// table-top scroll can use it.
		if (centerPoint != null)
		  centerPoint = SwingUtilities.convertPoint((Component)selectionSurface, 
          getCenterPoint(), surfaceManager.getBookTableTopSurface());
  }


	private Point2D.Float findCenterPoint() {
		// With no selection there is no center; save then leaves centerPoint null.
		if (selections.size() == 0) {
			return null;
		}
    //find left, top, right, bottom of the rectangle;
		float top = Float.MAX_VALUE, left = Float.MAX_VALUE,
				bottom = -Float.MAX_VALUE, right = -Float.MAX_VALUE;
    Iterator it = selections.iterator();
		while (it.hasNext()) {
				PageItem pageItem = (PageItem)it.next();
				if (pageItem.getX() < left) {
					left = pageItem.getX();
				}
				if (pageItem.getY() < top) {
					top = pageItem.getY();
				}
				if (pageItem.getX() + pageItem.getWidth() > right) {
					right = pageItem.getX() + pageItem.getWidth();
				}
				if (pageItem.getY() + pageItem.getHeight() > bottom) {
					bottom = pageItem.getY() + pageItem.getHeight();
				}
		}
		// The center of the bounding box, in inches.
		return new Point2D.Float((left + right)/2f, (top +bottom)/2f);
	}



	/**
	 * Gets the centerPoint attribute of the SelectionInfo object
	 *
	 * @return  The centerPoint value
	 */
	public Point getCenterPoint() {
		return centerPoint;
	}


	/**
	 * Gets the selections attribute of the SelectionInfo object
	 *
	 * @return  The selections value
	 */
	public List getSelections() {
		return selections;
	}


	/**
	 * Reselects the saved page items on the selection surface.
	 */
	public void restore() {
		// Without a surface nothing is reselected, and the selection is left as it is.
		if (selectionSurface == null)  {
			return;
		}
		// Events are turned off so each select call does not notify listeners; they are turned
		// back on once all items are selected.
		selectionModel.setDisableEvents(true);
    Iterator it = selections.iterator();
		while (it.hasNext()) {
      PageItem pageItem = (PageItem)it.next();
			PageItemComponent renderedPic = selectionSurface.getPageItemComponent(pageItem);
			// Items that were not rendered after the zoom are skipped.
			if (renderedPic != null) {
				selectionModel.select(renderedPic);
			}
		}
		selectionModel.setDisableEvents(false);
	}

}
