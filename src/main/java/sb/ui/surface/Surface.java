package sb.ui.surface;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.util.FloatDimension;

/**
 * A surface is the container that holds the page items
 *
 */
public interface Surface {
	
	/**
	 * Page mode constants; these two values must stay distinct.
	 */
	int INSERT_PAGE_MODE = 0;
	int DELETE_PAGE_MODE = 1;

	/**
	 * Surface kind codes returned by implementations, such as STUDYGUIDE_SURFACE; the values must
	 * stay unique.
	 */
	int TABLETOP_SURFACE = 1;
	int BOOKPAGE_SURFACE = 2;
	int STUDYGUIDE_SURFACE = 3;
	int PRINTABLE_SURFACE = 4;
	int PREVIEW_SURFACE = 5;

	/**
	 * Sets the page associated with this surface
	 */	
	void setPage(Page page);

	/**
	 * Returns the page associated with this surface
	 */	
	Page getPage();

	/**
	 * Sets the zoom factor for this surface
	 */	
	void setZoomFactor(double zoomFactor);

	/**
	 * Gets the zoom factor for this surface
	 */	
	double getZoomFactor();

	/**
	 * Adds the given pageitem component to this surface
	 */	
	void addPageItemComponent(PageItemComponent pic);

	void clear();
	
	int getComponentCount();

	PageItemComponent getPageItemComponent(PageItem po);
		
	Collection<PageItemComponent> getPageItemComponents();

	Rectangle2D.Float getActualArea();
	
	String getId();
	
	DefaultLinkManager getSurfaceLinkManager();
	
	RubberBandManager getRubberBandManager();

	void setActiveTool(SurfaceTool tool);

	boolean isToolInAction();
	
	int getControlPoint();

	/**
	 * Returns a flag indicating whether this surface is in read-only mode
	 */	
	boolean isRestricted();
	
	void setPastePoint(Point p);
	
	boolean getBorderPoint();

    /** 
	 * Returns whether the given pageitem is restricted
	 */
    boolean isComponentRestricted(PageItem po);

	/**
	 * Returns the components at the given layer
	 */	
	Collection<PageItemComponent> getPageItemComponentsInLayer(int layer);

	void removePageItemComponent(PageItemComponent poc);

	void setBackground(Color color);

	int getWidth();
	
	int getHeight();	

	Cursor getCursor();
	void setCursor(Cursor cursor);

	Point getPastePoint();
	
	SurfaceTool getActiveTool();
	
	SelectionModel getSelectionModel();

	/**
	 * Returns true if the current tool is permitted
	 */
	boolean toolPermitted();

	void addPageItemComponent(PageItemComponent poc, Point point);

	boolean isShowBoundaries();

	void setShowBoundaries(boolean showBoundaries);

	boolean isInteractionEnabled();

	void translateSurfacePoint(Point point);

	Point2D.Float getPagePoint(Point p);

	Point getSurfacePoint(Point2D.Float pt);

	Dimension getSurfaceDimension(FloatDimension fd);

	boolean isUndoable();

	boolean isEditable(PageItemComponent poc);
}
