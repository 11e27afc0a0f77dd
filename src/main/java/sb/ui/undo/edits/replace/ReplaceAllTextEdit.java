package sb.ui.undo.edits.replace;

import java.text.MessageFormat;

import javax.swing.undo.CompoundEdit;

import sb.util.bundle.LocaleBundle;

/**
 * The ReplaceAllTextEdit representing a text replace on 
 * all surfaces
 *
 */
public class ReplaceAllTextEdit extends CompoundEdit {

	/**
	 *  String representation of this object
	 */
	protected final String representation;
	
	// ---------------------------------------------------------------------------

	/**
	 * Creates the edit with the given data
	 *
	 * @param originalWord The word being replaced
	 * @param newWord The new word replacing
	 */
	public ReplaceAllTextEdit(String originalWord, String newWord) {
		// The presentation name is formatted once from the two words and then never changes.
		representation = MessageFormat.format(
						  LocaleBundle.getText("sb.ui.undo.edits.ReplaceAllTextEdit.Name"),
						  originalWord, newWord);
	} /* ReplaceAllTextEdit() */
	
	// ---------------------------------------------------------------------------

	@Override
	public String getPresentationName() {
		return representation;
	} /* getPresentationName() */
	
	// ---------------------------------------------------------------------------
} /* class ReplaceAllTextEdit */
