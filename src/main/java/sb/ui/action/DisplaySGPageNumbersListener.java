/*
 * Shows an SGPageNumberWindow for the clicked text field whenever the editor has an active book;
 * unlike the book-page listener, it does not check whether the field is enabled.
 */
package sb.ui.action;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import sb.ui.editor.Editor;
import sb.ui.editor.studyguide.SGPageNumberWindow;

public class DisplaySGPageNumbersListener extends MouseAdapter {
	protected SGPageNumberWindow window;
	protected Editor editor;
	
	public DisplaySGPageNumbersListener(Editor editor, boolean fullScreen) {
		// The window is built once here, and each click reuses it through refresh.
		window = new SGPageNumberWindow(editor,fullScreen);
		this.editor = editor;
	}
	
	public void mouseClicked(MouseEvent me) {
		JTextField gotoField = (JTextField) me.getSource();
		if (editor.getActiveBook() != null) {
			window.refresh(gotoField);
			window.setVisible(true);
		}
	}
	
}
