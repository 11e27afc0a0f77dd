package sb.ui.editor.zoom;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import sb.ui.editor.BookZoomOption;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.surface.TableTopSurface;

/**
 * Controller of the zoom process. Holds zoom state and creates and enacts a
 * ZoomEvent in response to method calls or user activity.
 * <p>
 * Note that client interacting with the ZoomCommand may supply a centerpoint in
 * logical units for the resulting view after zoom. This centerpoint will be
 * cleared on the next zoom execute.
 */
abstract public class ZoomCommand {

	// fields
	private final List<ZoomListener> listeners = new LinkedList<ZoomListener>();

	private ZoomEvent zoomEvent;

	private ZoomEvent prevZoomEvent;

	private BookZoomOption bookZoomOption;
	
	/**
	 * Set to false when the queued zoom has been processed.
	 */
	private boolean isInProgress = false;

	/**
	 * Reference logical point in preZoom that is to represent center of view
	 * after zoom.
	 */
	protected Point centerPoint;

	/**
	 * Listener for information about zoom activity.
	 */
	public static interface ZoomListener {
		void zoomPerformed(ZoomEvent event);
	}

	protected ZoomCommand() {
		// A new command starts at 100 percent until it is first executed.
		zoomEvent = new ZoomEvent(100);
	}

	/**
	 * Gets the latest zoom event.
	 * 
	 * @return
	 */
	protected ZoomEvent getZoomEvent() {
		return zoomEvent;
	}

	/**
	 * Gets the zoom event previous to the last one.
	 * 
	 * @return
	 */
	protected ZoomEvent getPrevZoomEvent() {
		return prevZoomEvent;
	}

	/**
	 * Gets the current zoom percentage in effect. If a zoom has not occurred
	 * during the life of this command, it defaults to 100.
	 * 
	 * @return
	 */
	protected int getZoomPct() {
		return zoomEvent.getZoomOption().getPct();
	}

	/**
	 * Adds the object which will receive zoom information.
	 * 
	 * @param listener
	 */
	public void addListener(ZoomListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a registered zoom listener.
	 * 
	 * @param listener
	 */
	public void removeListener(ZoomListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notify registered listeners of latest zoom event.
	 */
	private void fireZoomEvent() {
		// The listeners are iterated from a copy, so a listener can add or remove listeners during
		// notification without a concurrent modification error.
		List<ZoomListener> copy = new LinkedList<ZoomListener>(listeners);
		for (ZoomListener listener : copy) {
			listener.zoomPerformed(zoomEvent);
		}
	}

	/**
	 * 
	 * @param zoomOption
	 */
	public void execute(ZoomOption zoomOption) {
		execute (zoomOption, null);
	}
	
	public void execute (ZoomOption zoomOption, Point newCenter) {
		// While a zoom is still queued, further requests are ignored rather than queued.
		if (isInProgress){
			return;
		}
		isInProgress = true;
		
		int zoomPct = zoomOption.getPct();
		// Only negative values are rejected here; zero and values above 250 pass through despite
		// what the message says.
		if (zoomPct < 0) {
			String message = "Zoom Percentage must be in range 25-250. Got: "
					+ zoomPct;
			throw new IllegalArgumentException(message);
		}
		// Any earlier center is replaced, and a null newCenter clears it.
		centerPoint = newCenter;
		prevZoomEvent = zoomEvent;
		zoomEvent = new ZoomEvent (zoomOption);
		
		executeZoomEvent();
	}

	/**
	 * Perform the zoom operation to the given percentage, without a
	 * requested center point.
	 * 
	 * @param zoomPct
	 */

	public void execute(int zoomPct) {
		execute(new ZoomOption(zoomPct));
	}

	private void executeZoomEvent() {
		// Listeners are told before processZoom runs, so they see the new option while the surface
		// is still at the old scale.
		fireZoomEvent();
		SwingUtilities.invokeLater (zoomRunnable);
	}
	
	Runnable zoomRunnable = new Runnable() {
		public void run() {
			processZoom();
			// The flag is cleared only after processZoom returns normally; if processZoom throws,
			// every later execute is ignored.
			isInProgress = false;
		}
	};
	
	/**
	 * Returns the center of visible view after zoom. Normally, this is based on
	 * what you have selected; without a selection center, the center of the
	 * table top surface is used.
	 * 
	 * @param selectionInfo
	 * @param tableTopSurface
	 * @param oldZoom
	 * @return
	 */
	protected Point getViewCenterPoint(SelectionInfo selectionInfo,
			TableTopSurface tableTopSurface, float oldZoom) {
		Point newCenter;
		// first option is a centerpoint supplied as arg into execute() method
		if (centerPoint != null) {
			newCenter = centerPoint;
			// Next best option (but overriden by previous) is to center around
			// an options-requested center point:
		} else if (getZoomEvent().getZoomOption().isCentered()) {
			newCenter = tableTopSurface.getCenterPoint();
			// default is to convert the current selection center from old to
			// new surface units, or if that doesn't work, the current
			// tabletopSurface center
		} else if (selectionInfo.getCenterPoint() != null) {
			newCenter = selectionInfo.getCenterPoint();
			float zoom = (float) tableTopSurface.getZoomFactor();
			newCenter.x = Math.round(newCenter.x / oldZoom * zoom);
			newCenter.y = Math.round(newCenter.y / oldZoom * zoom);
		} else {
			newCenter = tableTopSurface.getCenterPoint();
		}
		return newCenter;
	}

	protected abstract void processZoom();

	/**
	 * Returns the percentage in the current zoom event.
	 */
	public int getPct() {
		return zoomEvent.getZoomOption().getPct();
	}

	public BookZoomOption getBookZoomOption() {
		return bookZoomOption;
	}

	public void setBookZoomOption(BookZoomOption bookZoomOption) {
		this.bookZoomOption = bookZoomOption;
	}

	public void executeBookZoom() {
		execute(getBookZoomOption());
	}
	
	/**
	 * Sets the viewport to a position that puts the same proportional point
	 * at the center of the viewport as it was in before the new paperSize was
	 * set. 
	 */
	protected static void setViewport (StudyGuidePanel panel, double oldZoom){
		Rectangle oldRect = panel.getVisibleRect();
		Dimension paperDimension = panel.getAdjustedPaperDimension();
		// The old center is expressed as a fraction of the old paper size (the new size at the old
		// zoom), then multiplied by the new paper size to find the new center.
		double oldScale = oldZoom / panel.getStudyGuideSurface().getZoomFactor();
		double oldCenterX = (oldRect.getX() + oldRect.getWidth()/2.0)/(paperDimension.width * oldScale);
		double newCenterX = oldCenterX * paperDimension.width;	
		double oldCenterY = (oldRect.getY() + oldRect.getHeight()/2.0)/(paperDimension.height * oldScale);
		double newCenterY = oldCenterY * paperDimension.height;
		
		Rectangle newViewportPt = new Rectangle (
				(int)(newCenterX - 0.5*oldRect.getWidth()),
				(int)(newCenterY - 0.5*oldRect.getHeight()),
				(int)oldRect.getWidth(), (int)oldRect.getHeight());
	
		panel.scrollRectToVisible (newViewportPt);
		
	}
}
