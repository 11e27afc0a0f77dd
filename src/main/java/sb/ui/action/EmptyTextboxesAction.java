/*
 * Applies an EmptyTextboxesEdit to the editor when a book is active; with no active book the
 * action does nothing.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.EmptyTextboxesEdit;

public class EmptyTextboxesAction extends SBAction {
	
	private final Editor editor;
	
	public EmptyTextboxesAction(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public String getActionKey() {
		return "mit.Editor.Edit.EmptyTextboxes";
	}
	
	public void actionPerformed(ActionEvent e) {
		Selnovik activeSelnovik = editor.getActiveBook();
		if (activeSelnovik != null) {
			// A new edit object is built and applied through doEdit on each invocation.
			EmptyTextboxesEdit edit = new EmptyTextboxesEdit(editor);
			edit.doEdit();
		}
	}
	
}
