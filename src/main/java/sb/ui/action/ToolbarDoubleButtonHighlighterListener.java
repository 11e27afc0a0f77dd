/*
 * Makes two toolbar buttons highlight as one control. When the mouse enters a component this
 * listener is added to, rollover is turned on for both button models, and leaving turns it off for
 * both, so neither button lights up alone.
 */
package sb.ui.action;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
* Mouse hover highlighter for two buttons placed
* on toolbar <p>
*
*/
public class ToolbarDoubleButtonHighlighterListener extends MouseAdapter
{
	private AbstractButton btn1;
	private AbstractButton btn2;


	public ToolbarDoubleButtonHighlighterListener(AbstractButton btn1, AbstractButton btn2)
	{
		this.btn1 = btn1;
		this.btn2 = btn2;
	}


	
	@Override
	public void mouseEntered(MouseEvent me)
	{
		btn1.getModel().setRollover(true);
		btn2.getModel().setRollover(true);
	}


	
	@Override
	public void mouseExited(MouseEvent me)
	{
		btn1.getModel().setRollover(false);
		btn2.getModel().setRollover(false);
	}

	
}
