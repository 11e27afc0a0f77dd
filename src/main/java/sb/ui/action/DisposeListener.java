/*
 * Disposes the window given at construction each time the action fires, which releases its native
 * screen resources.
 */
package sb.ui.action;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class DisposeListener implements ActionListener {
    
    private Window window;
    
    public DisposeListener(Window wnd) {
        window = wnd;
    }
    
    public void actionPerformed(ActionEvent ae) {
		window.dispose();
	}
}
