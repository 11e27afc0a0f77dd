/*
 * Adapts selection-border drawing to the editor: it decides which page items count as selected or
 * rendered on this surface, takes their rectangles from their Swing components, and clips control
 * points, scroll marks and lines of items outside any booklet so they are not drawn over an open
 * book's pages. Grouped or repeating items are mapped to a page through getThingyPage before pages
 * are compared. Each drawing override saves the clip, narrows it, delegates to the superclass and
 * restores it.
 */
package sb.ui.editor;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sb.editor.comp.PageItemComponent;
import sb.model.GraphicsThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.surface.BorderManager;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;

/**
 * Manages the selection borders drawn on the components
 */
public class EditorBorderManager extends BorderManager{
	protected Editor editor;

	public EditorBorderManager(SwingSurface surface, Editor editor) {
		super(surface);
		this.editor = editor;
	}

	
	protected List<PageItem> getSelectedPageItems() {
		List<PageItem> list = new ArrayList<PageItem>();
		// Without an editor or a page on the surface nothing can be selected here, so an empty
		// list is returned.
		if (editor == null || surface == null 
			|| surface.getPage() == null)
		{
			return list;
		}
		
		list = editor.getSelectionModel().getSelections();
		Iterator<PageItem> pageItems = list.iterator();
		while (pageItems.hasNext()) {
			PageItem pageItem = pageItems.next();
			// Keeps only selections whose page is the surface's page, removing the rest in place
			// through the iterator.
			Page page = (pageItem instanceof Thingy)
				? getThingyPage((Thingy)pageItem, false)
				: pageItem.getPage();
			if (!page.equals(surface.getPage())) {
				pageItems.remove();
			}
		}
		return list;
	}
	
	protected boolean isRendered(PageItem pi) {
	    Page page = (pi instanceof Thingy) ? getThingyPage((Thingy)pi, true) : pi.getPage();
		// Also true when the selection model's page is the surface's page, whatever the item's own
		// page.
		return page.equals(surface.getPage()) 
		|| (editor.getSelectionModel().getPage().equals(surface.getPage()));
	}
	
	protected void renderControlPoints(
			Graphics2D g2d, 
			Rectangle piRect,
			PageItem pi) 
	{
		// modify clip to restrict rendering to the tabletop surface
		Shape oldClip = g2d.getClip();
		setTableTopClip(pi, oldClip, g2d);
		super.renderControlPoints(g2d, piRect, pi);
		g2d.setClip(oldClip);
	}

	private void setTableTopClip(PageItem pi, Shape oldClip, Graphics2D g2d) {
		// Only items with no booklet are clipped; any other item draws with the clip unchanged.
		if (pi.getBooklet() == null) {
			Area a = new Area(oldClip);
			
			TableTopSurface ttSurface = editor.getSurfaceManager().getBookTableTopSurface();
			if (editor.isFullScreen()) {
				ttSurface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
			}
			int westShift = ttSurface.getMotifWest().getWidth();
			int eastShift = ttSurface.getMotifEast().getWidth();
			int northShift = ttSurface.getMotifNorthWest().getHeight();
			int southShift = ttSurface.getMotifSouthWest().getHeight();
			
			// Covers both pages plus the motif strips on every side.
			Rectangle rPages = new Rectangle(
					ttSurface.getPageStartX() - westShift,
					ttSurface.getPageStartY() - northShift,
					ttSurface.getPageEndX() - ttSurface.getPageStartX() 
					  + westShift+eastShift,
					ttSurface.getPageEndY() - ttSurface.getPageStartY() 
					  + northShift+southShift);

			if (editor.getActiveBook() != null) 
			{
				if (editor.getContentState().getWestPage() ==  null)
				{
					// No west page means only the front cover shows, so the area runs from the
					// center to the east edge, widened by the front-cover motifs.
					westShift = ttSurface.getMotifWestFrontCover().getWidth();
					eastShift = ttSurface.getMotifEastFrontCover().getWidth();
					rPages = new Rectangle(
							ttSurface.getCenterPoint().x - westShift,
							ttSurface.getPageStartY() - northShift,
							ttSurface.getPageEndX() - ttSurface.getCenterPoint().x 
							  + eastShift + westShift,
							ttSurface.getPageEndY () - ttSurface.getPageStartY() 
							  + northShift+southShift);
				}
				else if (((BookState)editor.getBookStateMap().get(editor.getActiveBook())).getContentState().getEastPage() ==  null) 
				{
					// No east page means only the back cover shows, so the area runs from the west
					// edge to the center.
					westShift = ttSurface.getMotifWestBackCover().getWidth();
					eastShift = ttSurface.getMotifEastBackCover().getWidth();
					rPages = new Rectangle(
							ttSurface.getPageStartX() - westShift,
							ttSurface.getPageStartY() - northShift,
							ttSurface.getCenterPoint().x 
							  - ttSurface.getPageStartX() + westShift+eastShift,
							ttSurface.getPageEndY () - ttSurface.getPageStartY() 
							  + northShift+southShift);
				}
				// The page area is cut out of the old clip so table-top items are not drawn over
				// the book; with no active book the new clip equals the old one.
				a.subtract(new Area(rPages));
			}
			g2d.setClip(a);
		}
	}
	
	protected void showScrollMark(
			PageItem pi, 
			Graphics2D g2d, 
			Rectangle r) 
	{
		// modify clip to restrict rendering to the editor surface
		Shape oldClip = g2d.getClip();
		setTableTopClip(pi, oldClip, g2d) ;
		super.showScrollMark(pi, g2d, r);
		g2d.setClip(oldClip);
	}
	
	protected void renderLine(
			Graphics2D g2d, 
			GraphicsThingy th, 
			Rectangle piRect)
	{
		// modify clip to restrict rendering to the editor surface
		Shape oldClip = g2d.getClip();
		setTableTopClip(th, oldClip, g2d);
        
		super.renderLine(g2d, th, piRect);
        
		g2d.setClip(oldClip);
	}
	
	
	protected Rectangle getRectangle(PageItem pi) {
		// Uses the live component's bounds; an item without a component falls back to the
		// superclass rectangle.
		Component comp = (Component) surface.getPageItemComponent(pi);
		if (comp == null) {
			return super.getRectangle(pi);
		} else {
			return comp.getBounds();
		}
	}
	
	
	protected Page getThingyPage(Thingy thingy, boolean selection) {
		Thingy target = null;
		// A grouped thingy takes its page from its top group.
		if (thingy.getGroupThingy() == null) {
		    target = thingy;
		} else {
		    target = thingy.getTopGroupThingy();
		}
		
		Page result = target.getPage();
        // For a repeating thingy the first repeat page found in the selection model's pages
        // (selection true) or equal to the surface's page (selection false) is returned; otherwise
        // its own page, or else the first repeat page, is used.
        if (target.isRepeating()) {
            Set<Page> pages = target.getThingyRepeatPattern().getPages();
            for (Page page : pages) {
            	if (selection) {
            		// try and find page in selection set
            		if (editor.getSelectionModel().getPages().contains(page)) {
            			return page;
            		}
            	} else if (page.equals(surface.getPage())) {
            		return page;
            	}
            }
            if (result == null && pages.size() > 0) {
                result = pages.iterator().next();
            }
        }
        if (result == null) {
        	result = surface.getPage();
        }
        return result ;
    }
	
	
	protected List<PageItem> getPageItems() { 
        List<PageItem> res = new ArrayList<PageItem>();
        // Only editor surfaces supply items; any other surface yields an empty list.
        if (editor == null || !(surface instanceof EditorSurface)) {
            return res ;
        }

		for (PageItemComponent pic : surface.getPageItemComponents()) {
			res.add(pic.getPageItem());
        }
		
		return res;
	}

}
