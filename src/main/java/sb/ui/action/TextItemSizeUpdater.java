/*
 * Refreshes rows only once the divider has stopped moving. Each dividerLocation change restarts a
 * one-shot 500 ms timer. When the timer fires, the keyword pane (tab index 1) or weblink pane
 * (index 2) rebuilds its rows, and other tabs are left alone.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;

import sb.ui.editor.tabpane.EditorTabPane;

/**
* Refreshes the rows of the keyword or weblink tab shortly after
* the divider location has changed.
*
*/
public class TextItemSizeUpdater implements PropertyChangeListener, ActionListener
{
	private EditorTabPane tabPane;
	private Timer timer;


	public TextItemSizeUpdater(EditorTabPane tabs)
	{
		timer = new Timer(500, this);
		tabPane = tabs;
		// Without this the timer would keep refreshing every 500 ms after the first move.
		timer.setRepeats(false);
	}

	@Override
  public void actionPerformed(ActionEvent e)
	{
		if (tabPane.getSelectedIndex() == 1)
			tabPane.getKeywordPane().refreshRowsModel(false);

		else if (tabPane.getSelectedIndex() == 2)
			tabPane.getWeblinkPane().refreshRowsModel(false);
	}

	@Override
  public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("dividerLocation"))
			timer.restart();
	}

}
