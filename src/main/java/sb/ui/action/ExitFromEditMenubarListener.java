/*
 * Switches to the layout view and saves the text first, then runs the actual close on a separate
 * EditorCloseThread so this handler returns at once.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sb.ui.editor.Editor;
import sb.ui.editor.EditorCloseThread;

/**
 * Listener that closes the editor from the edit menu bar.
 */
public class ExitFromEditMenubarListener implements ActionListener {
	
	private final Editor editor;
	
	public ExitFromEditMenubarListener(Editor editor) {
		this.editor = editor;
	}
	
	public void actionPerformed(ActionEvent ae)  {
		editor.getViewSwitcher().switchToLayoutView();
		editor.saveText();
		new EditorCloseThread(editor).start();
	}
	
}
