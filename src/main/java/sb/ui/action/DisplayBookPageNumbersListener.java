/*
 * Opens a page-number window for a clicked text field, but only while the editor has an active
 * book and the field is enabled.
 */
package sb.ui.action;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import sb.ui.editor.BookPageNumberWindow;
import sb.ui.editor.Editor;

public class DisplayBookPageNumbersListener extends MouseAdapter {
	protected BookPageNumberWindow window;
	protected Editor editor;
	
	public DisplayBookPageNumbersListener(Editor editor, boolean fullScreen) {
		window = new BookPageNumberWindow(editor,fullScreen);
		this.editor = editor;
	}
	
	public void mouseClicked(MouseEvent me) {
		// The cast requires that this listener is registered only on a JTextField.
		JTextField gotoField = (JTextField) me.getSource();
		if (editor.getActiveBook() != null && gotoField.isEnabled()) {
			window.refresh(gotoField);
			window.setVisible(true);
		}
	}
	
}
