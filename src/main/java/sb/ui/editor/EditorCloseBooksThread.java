/*
 * Closes a set of books off the event thread, asking on the event thread whether to save each
 * dirty one. Each answer is YES (save on this thread, then close), NO (close without saving) or
 * CANCEL (stop at once). Closes are queued with invokeLater, and a final queued task resets undo
 * settings and the status bar once no books remain open; getUserChoice reports the last answer.
 */
package sb.ui.editor;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.biz.Permissions;
import sb.model.Selnovik;
import sb.ui.save.SaveUI;
import sb.util.bundle.LocaleBundle;

public class EditorCloseBooksThread extends Thread {
	protected final Editor editor;
	protected final Collection<Selnovik> shellbooks;
	/**
	 * Last answer; stays 0, which is JOptionPane.YES_OPTION, when the collection is empty.
	 */
	private int userChoice;
    
    public EditorCloseBooksThread(Editor editor, Collection<Selnovik> shellbooks) {
		super("EditorCloseBooksThread");
		this.editor = editor;
		this.shellbooks = shellbooks;
	}
    
	public EditorCloseBooksThread(Editor editor, Selnovik selnovik) {
		super("EditorCloseBooksThread");
		this.editor = editor;
		this.shellbooks = new LinkedList<Selnovik>();
		this.shellbooks.add(selnovik);
	}
    
	
    public void run() {
    	for (final Selnovik selnovik : this.shellbooks) {
	        //ask if you want to save it
		    // status from java doc for JOptionPane
		    // JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION
		    if (!Permissions.isBookEditingAllowed()) {
		    	// Without editing permission the book is closed without saving and without a
		    	// prompt.
		    	userChoice = JOptionPane.NO_OPTION;
		    } else {
		    	    SavePromptsRunnable savePromptsRunnable = new SavePromptsRunnable(selnovik);			
			    try {
                    // Blocks this thread until the prompt on the event thread has answered; any
                    // failure ends the thread with a RuntimeException.
                    SwingUtilities.invokeAndWait(savePromptsRunnable);
                } catch (Exception e) {
                	throw new RuntimeException(e);
                }
			userChoice = savePromptsRunnable.choice;
		    }
		
		if (userChoice == JOptionPane.YES_OPTION) {            
			// save file
			// status of editor gui set and managed in EditorSaveBookTask
			new EditorSaveBookTask(editor, selnovik).run();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// update status in ui
					editor.closeBookWithoutSave(selnovik);
				}
			});
			
		} else if (userChoice == JOptionPane.NO_OPTION) {
			// close file           
			SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
          			// update status in ui
                	editor.closeBookWithoutSave(selnovik);
                }
            });
		} else if (userChoice == JOptionPane.CANCEL_OPTION) {
			// cancel
			return;          
		}
    	}
    	// Queued after the close tasks, so the event thread runs it once they have taken effect.
    	SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (editor.getOpenBooks().isEmpty()) {
					editor.getEditorStateManager().configureUndoSettings();
					editor.getStatusBar().clearView();
				}
			}
		});
    }
    
    public int getUserChoice() {
    	    return userChoice;
    }
    
    
    private class SavePromptsRunnable implements Runnable {
    	    private int choice;
    	    private Selnovik selnovik;
    	    
    	    SavePromptsRunnable(Selnovik selnovik) {
    	    	    this.selnovik = selnovik;
        }
	
    	    public void run() {
    	        if (selnovik.isDirty()) {
    	            choice = promptForSave(selnovik);
    	            if (choice == JOptionPane.CLOSED_OPTION) {
    	                // Closing the dialog window counts as cancel.
    	                choice = JOptionPane.CANCEL_OPTION;
    	            }
    	        } else {
    	            choice = JOptionPane.NO_OPTION;
    	        }
        
    	        if (choice == JOptionPane.YES_OPTION) { 
    	            // check if title is set
            		if (!SaveUI.setTitles(editor, selnovik)) {               
    	               choice = JOptionPane.NO_OPTION;
                }
    	        }
    	    }
    }
    
    
	int promptForSave(Selnovik selnovik) {
		assert(selnovik != null);
		
		String booktitle = selnovik.getTitle();
		
		String msg = LocaleBundle.loadText("lbl.SaveWhileExitting.Message");
		// The title fills the message pattern only when it is non-empty.
		if (null != booktitle && booktitle.length() > 0) {
			msg = MessageFormat.format(msg, booktitle);
		} else {
			msg = "Do you want save changes to this book ?";
		}
		String title = LocaleBundle.loadText("lbl.SaveWhileExitting.Title");
		
		return JOptionPane.showConfirmDialog(editor, 
				msg, 
				title, 
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null);
	}
}
