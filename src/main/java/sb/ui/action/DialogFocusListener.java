/*
 * Hides the given window as soon as the component this listens to loses focus; gaining focus does
 * nothing.
 */
package sb.ui.action;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class DialogFocusListener extends FocusAdapter {
	
	private Window dlg;
	
	public DialogFocusListener(Window dlg) {
		this.dlg = dlg;
	}
	
	public void focusLost(FocusEvent fe) {
		dlg.setVisible(false);
	}
	
	public void focusGained(FocusEvent fe) {
		
	}
	
	public Window getDialog() {
		return dlg;
	}
	
}
