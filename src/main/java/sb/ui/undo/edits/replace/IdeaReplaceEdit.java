package sb.ui.undo.edits.replace;

import java.awt.Component;

import sb.editor.comp.PageItemComponent;
import sb.model.Idea;
import sb.ui.editor.Editor;
import sb.ui.undo.TextEditsManager;

/**
 * IdeaReplaceEdit class handles undoable edits for 
 * changes of an idea's name.
 *
 */
public class IdeaReplaceEdit extends BaseReplaceEdit {

	/**
	 *  Reference to the idea that we are editing
	 */
	protected Idea idea;

	// ---------------------------------------------------------------------------

	/**
	 * Creates the replace edit with the given idea and its new content
	 * @param idea
	 * @param newContent
	 */
	public IdeaReplaceEdit(Editor ed, Idea idea, String newContent) {
		// The current name is taken as the original content, so the edit must be built before the
		// name is changed.
		super(ed, idea.getName(), newContent);
		this.idea = idea;
	} /* IdeaReplaceEdit() */

	// ---------------------------------------------------------------------------

	@Override
	protected void setContent(String data) {
		idea.setName(data);

		// the changed text might be on another page
		// we need to tell the editor to go to the page

		// make sure that more edits aren't added
		TextEditsManager.ignoreTextEdits = true;
		editor.getPagesHandler().turn(idea);

		PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(idea);
		if (comp != null) {
			((Component)comp).repaint();
			((Component)comp).requestFocus();
		}

		// we need to reset the flag
		TextEditsManager.ignoreTextEdits = false;

	} /* setContent() */

	// ---------------------------------------------------------------------------

} /* class IdeaReplaceEdit */
