package sb.ui.editor.patternview;

/**
 * The listener interface for receiving pattern view model changes.
 * 
 */
public interface PatternViewListener {

	/**
	 * Model changed.
	 */
	void modelChanged();
}
