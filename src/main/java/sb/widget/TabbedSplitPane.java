package sb.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Split pane with a tabbed pane on the left that collapses to a narrow strip. A tab counts as
 * expanded while the left side is open and that tab is selected; each tab keeps the divider
 * location it was last expanded to.
 */
public class TabbedSplitPane extends JSplitPane {

	/** Divider location of the collapsed pane; locations up to it count as collapsed. */
	private static final int COLLAPSED = 38;

	private final JTabbedPane tabs;
	private final Map<Integer, Integer> locations = new HashMap<Integer, Integer>();

	public TabbedSplitPane(JTabbedPane tabs) {
		super(HORIZONTAL_SPLIT);
		this.tabs = tabs;
		setLeftComponent(tabs);
		// Locations are stored only while expanded, so collapsing never overwrites a tab's
		// remembered width.
		addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (isExpanded()) {
					// Stored under the selected tab's index, which is -1 while no tab is selected.
					locations.put(TabbedSplitPane.this.tabs.getSelectedIndex(), getDividerLocation());
				}
			}
		});
	}

	public JTabbedPane getTabbedPane() {
		return tabs;
	}

	public boolean isExpanded() {
		return getDividerLocation() > COLLAPSED;
	}

	public boolean isExpanded(int tabIndex) {
		return isExpanded() && tabs.getSelectedIndex() == tabIndex;
	}

	/**
	 * @return the divider location the tab was last expanded to, at first the tabs' preferred width.
	 */
	public int getDividerLocation(int tabIndex) {
		Integer location = locations.get(tabIndex);
		// No remembered location yet, so the tabs' preferred width is used.
		return location != null ? location : tabs.getPreferredSize().width;
	}

	public void setExpanded(boolean expanded) {
		if (!expanded) {
			// Collapsing always moves the divider, even when it is already collapsed.
			setDividerLocation(COLLAPSED);
		} else if (!isExpanded()) {
			setDividerLocation(getDividerLocation(tabs.getSelectedIndex()));
		}
	}

	public void setTabsEnabled(boolean enabled) {
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabs.setEnabledAt(i, enabled);
		}
	}
}
