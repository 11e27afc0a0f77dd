/*
 * Holds per-booklet view state for the editor: the pair of pages shown side by side (west on the
 * left, east on the right), the active page and idea, a point, the facing-pages flag and a zoom
 * percent. Pages are stored and indexes are found by looking them up in the booklet's page list.
 */
package sb.ui.editor;

import java.awt.Point;
import java.util.List;
import java.util.Set;

import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Page;

public class BookletState {
    private final Booklet booklet;

    /**
     * Stays -1 until setZoomPct is called.
     */
    private int zoomPct = -1;
    
	private Page activePage;
	
	private Point point;
	protected Idea activeIdea;
	private Page eastPage;
	private Page westPage;

	private boolean facingPages = true;
	
	
	public BookletState(Booklet booklet) {
	    this.booklet = booklet;
	    // A book opens with its first page alone on the east side; any other booklet starts its
	    // spread at index 2.
	    setWestPageIndex(booklet.isBook() ? -1 : 2);
	}
	
	
	public void setPoint(Point point) {
		this.point = point;
	}

	public Point getPoint() {
		return point;
	}

	
	public int getWestPageIndex() {
		return booklet.getPages().indexOf(westPage);
	}


	public Page getEastPage() {
		return eastPage;
	}


	public void setEastPage(Page eastPage) {
		this.eastPage = eastPage;
	}


	public Page getWestPage() {
		return westPage;
	}


	public void setWestPage(Page westPage) {
		this.westPage = westPage;
	}


	public void setWestPageIndex(int westPageIndex) {
		List<Page> pages = booklet.getPages();
		if (westPageIndex < 0) {
			setEastPage(pages.get(0));
			setWestPage(null);
		} else if (westPageIndex >= pages.size()-1) {
			setWestPage(pages.get(pages.size()- 1));
			setEastPage(null);
		} else {
			setWestPage(pages.get(westPageIndex));
			setEastPage(pages.get(westPageIndex + 1));
		}
	}
	
	
	public Idea getActiveIdea() {
		// Picks, once, the first idea the set's iterator yields; stays null while the booklet has
		// no ideas.
		if (activeIdea == null) {
			Set<Idea> ideas = booklet.getIdeas();
			if (!ideas.isEmpty()) {
				activeIdea = ideas.iterator().next();
			}
		}
		return activeIdea;
	}
	
	
	public void setActivePage(Page page) {
		activePage = page;
	}
	
	
	public Page getActivePage() {
		return activePage ;
	}

	public int getPageIndex(Page page) {
		return booklet.getPages().indexOf(page);
	}

	
	public void removeEastPage() {
		// Looked up before removal, while eastPage is still in the booklet.
		Page newEastPage = booklet.getNextPage(eastPage);
		
		booklet.removePage(eastPage);
		
		setEastPage(newEastPage);
	}
	

	/**
	 * Returns the index of the active page, or -1 if it is not in the booklet.
	 */
	public int getActivePageIndex() {
	    return getPageIndex(getActivePage());
	}


	public int getNextPageIndex() { 
		int index = getActivePageIndex();

		// An active page not in the booklet gives -1, which this step raises to 0 when the booklet
		// has pages; the last index is never passed.
		if (index < booklet.getPages().size() - 1) {
			index++;
		}
		return index;
	}


	public int getPreviousPageIndex() { 
		int index = booklet.getPages().indexOf(getActivePage());
		if (index > 0) {
			index--;
		}
		return index;
	}


	public boolean isFacingPages() {
		return facingPages;
	}


	public void setFacingPages(boolean facingPages) {
		this.facingPages = facingPages;
	}


    public int getZoomPct() {
        return zoomPct;
    }

    public void setZoomPct(int zoomPct) {
        this.zoomPct = zoomPct;
    }
}
