package sb.ui.editor;

import sb.model.Selnovik;

/**
 * sb editor back end connector
 * 
 */
public interface EditorInterface {
	/**
	 * Returns the currently active book, or null when no book is active.
	 */
	public Selnovik getActiveBook();
}
