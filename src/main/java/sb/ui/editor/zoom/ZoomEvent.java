package sb.ui.editor.zoom;

/**
 * Hold information about the status of a zoom
 */
public class ZoomEvent {

	/**
	 * The timestamp is fixed when the event is constructed.
	 */
	private final long eventTime = System.currentTimeMillis();

	/**
	 * The primary result of this class.
	 */
	private ZoomOption zoomOption;

	/**
	 * Constructor takes a zoom percentage
	 * @param zoomPct eg, 75 or lesser
	 */
	public ZoomEvent(int zoomPct) {
		this (new ZoomOption (zoomPct));
	}

	/**
	 * Constructor
	 * @param zoomOption
	 */
	public ZoomEvent(ZoomOption zoomOption) {
		this.zoomOption = zoomOption;
	}

	/**
	 * Returns the zoom option. For most callers, this should be all they need.
	 * 
	 * @return
	 */
	public ZoomOption getZoomOption() {
		return zoomOption;
	}

	/**
	 * Returns the time at which the event was created.
	 * 
	 * @return
	 */
	public long getWhen() {
		return eventTime;
	}

}
