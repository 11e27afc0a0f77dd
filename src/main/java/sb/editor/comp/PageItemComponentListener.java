/*
 * Re-sends mouse presses and releases that arrive on textbox editor panes or linked panels to the
 * surface that owns them, so the surface receives input that these child components would
 * otherwise consume.
 */
package sb.editor.comp;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import sb.ui.textbox.TextboxEditorPane;

public class PageItemComponentListener extends MouseAdapter {

	@Override
	public void mouseReleased(MouseEvent e) {
		dispatchToSurface(e);
	}

	/**
	 * Events from any other component type are ignored. The same event object is dispatched
	 * unchanged, so its coordinates stay relative to the originating pane.
	 */
	public static void dispatchToSurface(MouseEvent e) {
		if (e.getComponent() instanceof TextboxEditorPane) {
			TextboxEditorPane pane = (TextboxEditorPane) e.getComponent();
			Component surface = (Component) pane.getSurface();
			surface.dispatchEvent(e);
		} else if (e.getComponent() instanceof LinkedPanel) {
			LinkedPanel pane = (LinkedPanel) e.getComponent();
			Component surface = (Component) pane.getSurface();
			surface.dispatchEvent(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		dispatchToSurface(e);
	}
}
