package sb.ui.undo.edits.replace;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.ui.editor.Editor;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.HashCache;

/**
 * The BaseReplaceEdit represents a replace of a content string.
 * The content before and after the change is kept in the HashCache;
 * descendants know which object receives the content on undo and redo.
 *
 */
public abstract class BaseReplaceEdit
	extends SBAbstractEdit {

	/**
	 *  Reference to the Editor
	 */
	protected final Editor editor;

	/**
	 *  Original hashcode string.
	 */
	protected String originalHash;

	/**
	 *  New hashcode string.
	 */
	protected String newHash;

	// ---------------------------------------------------------------------------

	/**
	 * Creates the edit with the given data
	 *
	 * @param originalContent
	 * @param newContent
	 */
	protected BaseReplaceEdit(Editor ed, String originalContent, String newContent ) {
		// keep the editor and store both contents
		this.editor = ed;
		// Both texts are stored in the hash cache when the edit is created, and only their keys
		// are kept here.
		originalHash = HashCache.saveData(HashCache.stringToBytes(originalContent));
		newHash = HashCache.saveData(HashCache.stringToBytes(newContent));
	} /* BaseReplaceEdit() */

	// ---------------------------------------------------------------------------

	/**
	 *  Redo an edit.
	 *
	 * @throws     CannotRedoException
	 */
	@Override
	public void redo()
		throws CannotRedoException {
		// Redo reads the new text back from the cache and passes it to the subclass.
		setContent(HashCache.bytesToString(HashCache.getData(newHash)));
		super.redo();
	} /* redo() */

	// ---------------------------------------------------------------------------

	/**
	 * Undo an edit
	 *
	 * @throws     CannotUndoException
	 */
	@Override
	public void undo()
		throws CannotUndoException {
		// Undo reads the original text back from the cache and passes it to the subclass.
		setContent(HashCache.bytesToString(HashCache.getData(originalHash)));
		super.undo();
	} /* undo() */

	// ---------------------------------------------------------------------------

	protected abstract void setContent(String data);
	
	// ---------------------------------------------------------------------------
} /* class BaseReplaceEdit */
