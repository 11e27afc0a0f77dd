package sb.ui.editor.zoom;

/**
 * Class which contains information about a zoom state or selection.
 */
public class ZoomOption {

	// constants
	/**
	 * Condenses list of things in the drop-down that are quick-selects
	 */
	public static final ZoomOption PCT_25 = new ZoomOption(25);
	public static final ZoomOption PCT_50 = new ZoomOption(50);
	public static final ZoomOption PCT_75 = new ZoomOption(75);
	public static final ZoomOption PCT_100 = new ZoomOption(100);
	public static final ZoomOption PCT_125 = new ZoomOption(125);
	public static final ZoomOption PCT_150 = new ZoomOption(150);
	public static final ZoomOption PCT_200 = new ZoomOption(200);
	public static final ZoomOption PCT_250 = new ZoomOption(250);

	// instance fields
	/**
	 * The all important percentage associated with the option.
	 */
	private int zoomPct;

	/**
	 * If centered, recommends that the zoom be performed with the center of
	 * the surface held at the center of the viewport.
	 */
	private boolean centered;

	/**
	 * Custom. If set, the combo box replaces its selection with the chosen
	 * text on every zoom event.
	 */
	private boolean custom;

	/**
	 * Constructor takes a zoom percentage
	 * 
	 * @param zoomPct
	 *            eg "75%" or lesser
	 */
	public ZoomOption(int zoomPct) {
		this(zoomPct, false);
	}

	public ZoomOption(int zoomPct, boolean predefined) {
		// The second argument sets custom, not centered; centered is always false on this path.
		this (zoomPct, false, predefined);
	}
	
	/**
	 * Constructor takes a zoom factor
	 * @param zoomFactor a factor such as .25 or .75 or 1.5
	 */
	public ZoomOption(double zoomFactor){
		// The factor is rounded to a whole percent, so 0.755 gives 76 (barring float error) and
		// 1.5 gives 150.
		this ((int) Math.round(zoomFactor*100), false);
	}
	
	public ZoomOption(int zoomPct, boolean centered, boolean predefined) {
		this.zoomPct = zoomPct;
		this.centered = centered;
		// The constructor argument named predefined becomes the custom flag.
		custom = predefined;
	}

	/**
	 * Returns string used as displayed option in the ZoomCombo control.
	 * 
	 * @return eg "75%"
	 */
	public String getOptionText() {
		return getTextWhenChosen();
	}

	/**
	 * Returns string used as displayed text-selected in the ZoomCombo control,
	 * once the text chosen.
	 * 
	 * @return eg "75%"
	 */
	public String getTextWhenChosen() {
		return getPct() + "%";
	}

	public double getFactor() {
		return getPct() / 100.0;
	}

	public int getPct() {
		return zoomPct;
	}

	public boolean isCentered() {
		return centered;
	}

	@Override
	public String toString() {
		return getOptionText();
	}

	public boolean isCustom() {
		return custom;
	}

	/**
	 * Given a zoom string, parse out the numeric value.
	 * 
	 * @param text
	 * @return
	 */
	public static int parseZoomString(String text) {
		int percentage;
		// Accepts "75" or "75%"; any text after % is ignored, and a non-number throws
		// NumberFormatException.
		if (text.indexOf('%') == -1) {
			percentage = Integer.parseInt(text);
		}
		else {
			String pctText = text.substring(0, text.indexOf('%'));
			percentage = Integer.parseInt(pctText);
		}
		// The result is always clamped into the range 25..250.
		percentage = trimZoomPct(percentage);
		return percentage;
	}

	public static int trimZoomPct(int pct) {
		// For example, 10 becomes 25, 300 becomes 250, and 90 is unchanged.
		int result = pct;
		if (pct < 25) {
			result = 25;
		}
		if (pct > 250) {
			result = 250;
		}
		return result;
	}

}
