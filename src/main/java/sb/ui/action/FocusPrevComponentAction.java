/*
 * Moves keyboard focus from the event's source component back to the previous component in
 * traversal order.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FocusPrevComponentAction extends AbstractAction {

  public FocusPrevComponentAction() {
  }

  public void actionPerformed(ActionEvent e) {
    ((Component)e.getSource()).transferFocusBackward();
  }
}
