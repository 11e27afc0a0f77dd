/*
 * Computes the zoom percent at which a spread of two facing pages fills the scroll pane. getPct
 * takes the page size from the surface, doubles the width, divides out the surface's zoom factor,
 * and turns the smaller of the width and height fill ratios into a percent, with fixed fallbacks
 * when no size is known or the ratio is extreme.
 */
package sb.ui.editor;

import java.awt.Dimension;

import javax.swing.JScrollPane;

import sb.ui.editor.zoom.ZoomOption;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.util.bundle.LocaleBundle;

public class BookZoomOption extends ZoomOption {
	protected final Surface surface;
	protected final JScrollPane displayPane;

	public BookZoomOption(JScrollPane displayPane, Surface surface) {
		super(100, true);

		this.displayPane = displayPane;
		this.surface = surface;
	}

	public int getPct() {
		// get the book dimensions
		Dimension surfaceBounds = getSurfaceBounds();
		if (surfaceBounds == null) {
		    return 100;
		}

		// adjust for zoom
		adjustBoundsForZoom(surfaceBounds, surface.getZoomFactor());

		// determine current size of display area
		Dimension displaySize = displayPane.getSize();
		// Before the pane is laid out its size is zero, so the preferred size is used instead.
		if ((displaySize.width <= 0) || (displaySize.height <= 0)) {
		    displaySize = displayPane.getPreferredSize();
		}

		return factorToPct(computeFillFactor(displaySize, surfaceBounds));
	}
	
	
	protected static int factorToPct(double fillFactor) {
	    // Ratios below 0.25 or above 2.5 give 75 instead; 0.95 gives 95.
	    if ((fillFactor < 0.25) || (fillFactor > 2.5)) {
	        return  75; // the default zoom option
	    } else {
	        return (int) Math.round(fillFactor * 100.0);
	    }
	}
	
	
	protected Dimension getSurfaceBounds() {
        Dimension bookBounds = ((TableTopSurface)surface).getPageDimensions();
		if (bookBounds == null) {
		    return null;
		} else {
		    bookBounds.width *= 2; // facing pages
		    return bookBounds;
		}
	}
	

	protected static void adjustBoundsForZoom(Dimension bookBounds, double zoom) {
		// Divides both sides by the zoom factor: 1600 wide at zoom 2.0 becomes 800.
		bookBounds.width = Math.round((float)bookBounds.width /(float)zoom);
	    bookBounds.height = Math.round((float)bookBounds.height /(float)zoom);
	}

	
	public String getOptionText() {
		return LocaleBundle.loadText("rdb.PrintDlg.Book");
	}


	public boolean isCentered() {
		return true;
	}


	protected static double computeFillFactor(Dimension displayArea, Dimension zoomArea) {
        // subtract six pixels and a fudge factor (.05) so that scroll bar(s) don't appear
        double widthZoomFactor = (double)(displayArea.width - 6) / (double)zoomArea.width;
        double heightZoomFactor = (double)(displayArea.height - 6) / (double)zoomArea.height;
        // Example: display 806x606 and bounds 800x500 give ratios 1.0 and 1.2; the smaller, 1.0,
        // less 0.05 is 0.95, so 95 percent.
        double fillFactor = Math.min(widthZoomFactor, heightZoomFactor);

        double fudgeFactor = 0.05;
        return fillFactor - fudgeFactor;
	}
}
