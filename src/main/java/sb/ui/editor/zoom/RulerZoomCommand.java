/*
 * Zooms a single ruler: the subclass sets its ends, then the option's percentage becomes the
 * factor, 150 giving 1.5, and the ruler repaints.
 */
package sb.ui.editor.zoom;

import sb.ui.Ruler;

public abstract class RulerZoomCommand extends ZoomCommand {
	/**Ruler being zoomed.*/
	protected Ruler ruler;
	
	public RulerZoomCommand(Ruler ruler) {
		this.ruler = ruler;
	}
	
	private double getZoomFactor() {
		return  getZoomEvent().getZoomOption().getPct() / 100D;
	}
	
	protected abstract void setRulerBounds();
	
	protected void processZoom() {
	  setRulerBounds();
		ruler.setZoomFactor(getZoomFactor());
		ruler.repaint();
	}
}
