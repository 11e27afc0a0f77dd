/*
 * Closes every open book and, unless the last answer was cancel, runs the exit action on the event
 * thread.
 */
package sb.ui.editor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.ui.action.ExitListener;

public class EditorCloseThread extends EditorCloseBooksThread {
	protected final ExitListener exitListener;
	
	
    public EditorCloseThread(Editor editor) {
		super(editor, editor.getOpenBooks().values());
		this.exitListener = new ExitListener(editor);
	}
    
    
    public void run() {
    	super.run();
    	// With no open books the choice stays YES_OPTION, so the exit still runs.
    	if (getUserChoice() != JOptionPane.CANCEL_OPTION) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				finished();
    			}
    		});
    	}
    }

	public void finished() {
		exitListener.actionPerformed(null);
	}
}
