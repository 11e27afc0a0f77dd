/*
 * Closes the editor like its base thread, but clears the listener's exit flag first and restarts
 * the application afterwards.
 */
package sb.ui.editor;

import sb.Restarter;

public class RestartThread extends EditorCloseThread {
	
	public RestartThread(final Editor editor) {
		super(editor);
	}
	
	@Override
	public void finished() {
		exitListener.setExit(false);
		super.finished();
		Restarter.restart();
	}
	
}
