/*
 * Keeps three check-box menu items in step with the editor's tab pane and tabbed split pane.
 * Clicking an item selects its tab and toggles whether the split pane is expanded. Tab changes and
 * divider-location changes then refresh which items are checked. The items are looked up lazily
 * from the menu bar on first use. The ignoreUpdate flag makes both refresh paths return early
 * while a click is being applied.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import sb.ui.editor.Editor;
import sb.ui.editor.EditorMenuBar;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.widget.TabbedSplitPane;

public class EditorTabMenuItemsManager
implements ActionListener,
ChangeListener, PropertyChangeListener {
	private static final String DIVIDER_LOCATION = "dividerLocation";
	private final Editor editor;
	/**
	 * Indexed like the tabs, so item i is checked or cleared from the state of tab i; filled by
	 * initializeItems.
	 */
	protected JCheckBoxMenuItem[] itemStates;
	protected boolean ignoreUpdate;
	
	public EditorTabMenuItemsManager(Editor editor) {
		this.editor = editor;
	}
	
	public void actionPerformed(ActionEvent e) {
		initializeItems();
		Object source = e.getSource();
		// 999 means the source matched none of the items, and every real item index is below it.
		int index = 999;
		for (int i = 0; i < itemStates.length; i++) {
			itemStates[i].setSelected(false);
			if (itemStates[i] == source)
				index = i;
		}
		if (index < 999) {
			TabbedSplitPane tabbedSplitPane = editor.getSplitPane();
			EditorTabPane editorTabPane = editor.getEditorTabPane();
			boolean expanded = tabbedSplitPane.isExpanded(index);
			// Set around the selection and expansion changes so that stateChanged and
			// updateItemsState return early instead of overwriting the item states being set here.
			ignoreUpdate = true;
			itemStates[index].setSelected(!expanded);
			editorTabPane.setSelectedIndex(index);
			tabbedSplitPane.setExpanded(!expanded);
			ignoreUpdate = false;
		}
	}
	
	protected void initializeItems() {
		if (itemStates == null) {
			EditorMenuBar menuBar = editor.getEditorMenuBar();
			itemStates = new JCheckBoxMenuItem[3];
			itemStates[0] = menuBar.getOutlineEditorMenuItem();
			itemStates[1] = menuBar.getKeywordsMenuItem();
			itemStates[2] = menuBar.getWebLinksMenuItem();
		}
	}
	
	public void stateChanged(ChangeEvent evt) {        
		if(ignoreUpdate)
		{
		return;
		}
		initializeItems();
		int index = editor.getEditorTabPane().getSelectedIndex();
		int count = editor.getEditorTabPane().getTabCount();
		boolean expanded = false;
		
		// An item ends up checked only if its tab is the selected one and at least one tab is
		// expanded.
		for (int i = 0; i < count; i++)
			if (editor.getSplitPane().isExpanded(i))
				expanded = true;
		for (int i = 0; i < count; i++) {
			itemStates[i].setSelected(index == i && expanded);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(DIVIDER_LOCATION)) {
			updateItemsState();
		}
	}
	
	protected void updateItemsState() {
		if(ignoreUpdate)
		{
			return;
		}
		try
		{
			initializeItems();
			TabbedSplitPane tabbedSplitPane = editor.getSplitPane();
			EditorTabPane editorTabPane = editor.getEditorTabPane();
			for (int i = 0; i < editorTabPane.getTabCount(); i++) {
				boolean expanded = tabbedSplitPane.isExpanded(i);
				itemStates[i].setSelected(expanded);
			}
		}
		catch(IllegalStateException e) {
			// If the panes throw an IllegalStateException, it is logged at debug level and the
			// items keep whatever states they had.
			Logger.getLogger("ErrorReporter").debug("",e);
		}
	}
}
