package sb.ui.editor.options;

import ijg.awt.DockableLayout;
import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

/**
 * A container listener that marks the Customize data as changed when
 * a floating toolbar, or a component belonging to one, is added.
 */
public class ToolbarCustomizationListener extends ContainerAdapter {

	private CustomizeStore store = null;

	public ToolbarCustomizationListener(CustomizeStore store) {
		this.store = store;
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		Component child = e.getChild();
		// A component counts if it is a floating toolbar itself or belongs to one through
		// DockableLayout.
		Component toolbar = DockableLayout.getToolbarFor(child);
		if(child instanceof FloatingToolbar || 
		 (toolbar instanceof FloatingToolbar)) {

			// Store must not be null, as it is used without a check.
			this.store.setChanged(true);

		}
	}

}
