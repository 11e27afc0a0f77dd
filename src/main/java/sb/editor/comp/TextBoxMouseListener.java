package sb.editor.comp;

import java.awt.event.MouseEvent;

import sb.ui.editor.Editor;
import sb.ui.textbox.TextboxEditorPane;

/**
 * Mouse listener of a textbox's own text pane: presses and releases go on to the surface for
 * selection, and a drag on a pane that can't be edited moves the box instead of selecting text.
 */
public class TextBoxMouseListener extends PageItemComponentListener {

	private final Editor editor;

	public TextBoxMouseListener(Editor editor) {
		this.editor = editor;
	}

	public Editor getEditor() {
		return editor;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		TextboxEditorPane pane = (TextboxEditorPane) e.getComponent();
		// An editable pane keeps drags for text selection; only a read-only pane passes them on to
		// move the box.
		if (!pane.isEditable()) {
			dispatchToSurface(e);
		}
	}
}
