/*
 * Moves keyboard focus from the event's source component to the next component in the focus
 * traversal order.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FocusNextComponentAction
extends AbstractAction {

	 /**
	  * Creates a new instance of FocusNextComponentAction
	  */
	 public FocusNextComponentAction() {
	 }

	 public void actionPerformed(ActionEvent evt) {
	 	((Component)evt.getSource()).transferFocus();
	 }
}
