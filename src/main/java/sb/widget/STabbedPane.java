/*
 * Tabbed pane given LocaleManager's current locale when built. It looks up each tab title from a
 * resource id before adding the tab.
 */
package sb.widget;

import java.awt.Component;

import javax.swing.JTabbedPane;

import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;

/**
 * Tabbed pane whose tab titles are resource ids.
 */
public class STabbedPane extends JTabbedPane {

	public STabbedPane() {
		ComponentLocalizer.localize(this, LocaleManager.getLocale());
	}

	public void addTab(Component component, String titleId) {
		addTab(LocaleBundle.getText(titleId), component);
	}
}
