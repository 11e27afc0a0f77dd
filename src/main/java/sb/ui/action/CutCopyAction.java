/*
 * Routes a cut or copy command to the editor's cut/copy handler. A flag fixed at construction
 * chooses between cut and copy, and also selects the matching icon and label keys.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;

@SuppressWarnings("serial")
public class CutCopyAction extends SBAction {
	private final Editor editor;
	private boolean cut;

	public CutCopyAction(Editor editor, boolean _cut) {
		super(true, false);
		this.editor = editor;
		this.cut = _cut;
		setProperties();
	}

	public String getIconKey() {
		return cut ? "tbr.btn.Cut" : "tbr.btn.Copy";
	}

	public String getShortDescriptionKey() {
		return getActionKey();
	}

	public String getActionKey() {
		return cut ? "mit.Editor.Edit.Cut" : "mit.Editor.Edit.Copy";
	}

	public void actionPerformed(ActionEvent e) {
		editor.getCutCopyHandler().doJob(cut);
	}
}
