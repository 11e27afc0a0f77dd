package sb.ui.undo.edits.replace;

import java.text.MessageFormat;

import javax.swing.undo.CompoundEdit;

import sb.util.bundle.LocaleBundle;

/**
 * The ReplaceTextEdit represents a replace of text.
 * Its presentation name is built from the original word
 * and the replacing word.
 *
 */
public class ReplaceTextEdit
extends CompoundEdit {

	/**
	 *  Original word.
	 */
	protected String originalWord;

	/**
	 * New replacement data.
	 */
	protected String newWord;

	/**
	 *  String representation of this object
	 */
	protected final String representation;

	// ---------------------------------------------------------------------------

	/**
	 * Creates the edit with the given data
	 *
	 * @param originalWord
	 * @param newWord
	 */
	public ReplaceTextEdit(String originalWord, String newWord) {
		this.originalWord = originalWord;
		this.newWord = newWord;

		// The name is fixed at construction; later changes to the word fields do not alter it.
		this.representation = MessageFormat.format(
						LocaleBundle.getText("sb.ui.undo.edits.replace.ReplaceTextEdit.Name"),
						originalWord, newWord);
	} /* ReplaceTextEdit() */

	// ---------------------------------------------------------------------------

	@Override
	public String getPresentationName() {
		return representation;
	} /* getPresentationName() */

	// ---------------------------------------------------------------------------
} /* class ReplaceTextEdit */
