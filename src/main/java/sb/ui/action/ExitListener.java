/*
 * Shuts the application down in order: stores customization, closes the editor, adds this
 * session's elapsed time to the total work time, cleans the hash cache, closes the DAO layer and
 * completes the software update step. It exits the JVM at the end unless setExit turned exit off.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.dao.DaoManager;
import sb.ui.editor.Editor;
import sb.util.updates.SoftwareUpdateManager;

public class ExitListener implements ActionListener {

	private final Editor editor;
	private boolean exit = true;

	public ExitListener(Editor editor) {
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent ae) {
		editor.getCustomizeStore().store();
		editor.close();
		// Update total work time and exit the jvm
		Selnovik.addWorkTime(System.currentTimeMillis() - Selnovik.getStartTime());

		// Here we must clean the Hash Cache
		DaoManager.getThingyDao().cleanHashCacheJdbc();
		DaoManager.close();
		SoftwareUpdateManager.completeUpdate();

		if (exit) {
			Logger.getRootLogger().info("JVM Exit!");
			System.exit(0);
		}
	}

	public void setExit(boolean exit) {
		Logger.getRootLogger().info("JVM Exit Disabled");
		this.exit = exit;
		Logger.getRootLogger().info("JVM Exit Enabled");
	}
}
