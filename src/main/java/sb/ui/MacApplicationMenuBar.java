package sb.ui;

import java.awt.Desktop;
import java.awt.desktop.QuitStrategy;

import sb.ui.action.ExitFromEditMenubarListener;
import sb.ui.editor.Editor;

/**
 * Hooks the Mac application menu's About, Preferences and Quit items to the editor's own actions.
 */
public class MacApplicationMenuBar {

	public MacApplicationMenuBar(final Editor editor) {
		Desktop desktop = Desktop.getDesktop();
		desktop.setAboutHandler(e -> editor.getActionManager().getAbout().actionPerformed(null));
		desktop.setPreferencesHandler(e -> editor.getActionManager().getOptionsAction().actionPerformed(null));
		// The editor's own exit asks about unsaved books; the system quit is cancelled in favour of it.
		desktop.setQuitStrategy(QuitStrategy.NORMAL_EXIT);
		desktop.setQuitHandler((e, response) -> {
			response.cancelQuit();
			new ExitFromEditMenubarListener(editor).actionPerformed(null);
		});
	}
}
