package sb.ui.editor.updates;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.util.InstancesHandler;
import sb.util.bundle.LocaleBundle;
import sb.util.updates.SoftwareUpdateManager;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateListener;
import sb.util.updates.UpdateSoftwareThread;

/**
 * Class which handles events in the updates panel.
 * There are actions performed from user's interaction, actions
 * performed from download thread and completed or canceled requests.
 *
 */
class UpdatesHandler implements ItemListener, ActionListener, UpdateListener {
	
	/**
	 * Arguments are current file, amount transferred so far and formatted total.
	 */
	protected static final String PATTERN_PROGRESS = "{0} {1} of {2}";
	
	/** Internal constants used to define the state of update progress */
	protected enum Mode {INITIAL, STARTED, CANCELED, COMPLETED};
	/** Object used to format text displayed in progress bar */
	protected MessageFormat formater = new MessageFormat(PATTERN_PROGRESS);
	/** Position used to format text */
	protected FieldPosition pos = new FieldPosition(0);
	/** Buffer used to format text */
	protected StringBuffer buffer = new StringBuffer();
	/** Arguments used to format text */
	protected Object[] args = new Object[3];
	
	/** Current file being downloaded */
	protected String currFile;
	/** Total number of bits to be downloaded */
	protected String total;
	
	/** Panel owning the handler */
	protected UpdatesPanel pnlUpdates;
	/** Current mode of user's interaction */
	protected Mode mode;
	
	/**
	 * Constructor.
	 * @param panel	Panel owning the handler
	 */
	UpdatesHandler(UpdatesPanel panel) {
    	super();    	
    	mode = Mode.INITIAL;
    	pnlUpdates = panel;
	}
	
	/**
	 * Called for changes at the "enable/disable updates" checkbox.
	 */
	 public void itemStateChanged(ItemEvent e) {
	        if (pnlUpdates.chbEnableUpdates.equals(e.getSource())) {
	        	pnlUpdates.enableUpdates();		           
	        }	        	
	 }
	 
	 /**
	  * Called from buttons actions.
	  * Updates can be started, canceled or history of updates
	  * can be show.
	  */
	 public void actionPerformed(ActionEvent e) {
		 if (pnlUpdates.btnUpdate.equals(e.getSource())) {
			 //in standalone mode the button offers the cancel option
		    	if (SoftwareUpdateManager.standalone)
		    		pnlUpdates.btnUpdate.setText(
		    				LocaleBundle.getText(
		    						"sb.util.updates.StartupUpdateListener.CancelUpdate"));
			 
		    	// INITIAL and CANCELED both start a new update. STARTED offers to cancel a running
		    	// one. COMPLETED resets to INITIAL and, in standalone mode, closes the
		    	// application.
		    	switch (mode) {
		    		case INITIAL:
		    		case CANCELED:
			    		pnlUpdates.startUpdate();
			    		if (pnlUpdates.standalone) {
			    			Window parent = 
			    				SwingUtilities.getWindowAncestor(pnlUpdates);
			    			parent.pack(); //there is more space needed
			    		}
			    		mode = Mode.STARTED; //update started
			    		break;
		    		case STARTED:
		    			//get instance of current thread, if any
		    			UpdateSoftwareThread updateThread = 
		    				SoftwareUpdateManager.getUpdateNowThread();
		    			// If the thread has already finished, the click does nothing and mode
		    			// stays STARTED until a thread event changes it.
		    			if ((updateThread != null) && (updateThread.isAlive())) {
				            //asks user confirmation, since this is local and 
		    				//an update is already in progress
		    				
				    		//message
				    		String message = LocaleBundle.getText(
				    				"sb.ui.editor.updates.UpdatesPanel.UpdateInProgress");
				    		//title            
				    		String title = LocaleBundle.getText(
				    				"sb.ui.editor.options.OptionsDialog.Updates");
				    		//default value
				    		String defaultValue = LocaleBundle.getText(
				    				"sb.ui.editor.updates.UpdatesPanel.Continue");
				    		//display dialog
				    		Object[] options = {
				    				LocaleBundle.getText("sb.util.updates.StartupUpdateListener.CancelUpdate"), 
				    				defaultValue};
				    		int result = JOptionPane.showOptionDialog(pnlUpdates,
				                    message,
				                    title,
				                    JOptionPane.YES_NO_OPTION,
				                    JOptionPane.QUESTION_MESSAGE,
				                    null,
				                    options,
				                    defaultValue);
				    		switch (result) {
				    			// YES_OPTION matches the first entry in options, which is the
				    			// cancel label. Any other result, including closing the dialog,
				    			// leaves the update running.
				    			case JOptionPane.YES_OPTION: {
				    				//cancel update
				    				updateThread.cancelUpdate();
				    				mode = Mode.CANCELED;
				    		    	if (SoftwareUpdateManager.standalone) {
				    		    		pnlUpdates.btnUpdate.setText(
				    		    				LocaleBundle.getText(
				    		    						"sb.ui.editor.updates.UpdatesPanel.Update"));
				    		    	}   
				    		    	pnlUpdates.pgbProcess.setString(
				    		    			LocaleBundle.getText(
				    		    					"sb.ui.editor.updates.UpdatesPanel.Canceled"));
				    			    break;//do nothing -- imediate return
				    			}
				    		    default:
				    		    	break;//do nothing
				    		}
		    			}
			    		//imediate return
		    			break;
		    		case COMPLETED:			    			
			    		// Mode is reset before closing so a repeated click does not repeat the
			    		// shutdown steps.
			    		mode = Mode.INITIAL;
			    		if (pnlUpdates.standalone) {
			    			 //there is more space, due to cancel option
			    			pnlUpdates.btnUpdate.setText(
			    					LocaleBundle.getText("btn.Default.Close"));
			    			Window parent = 
			    				SwingUtilities.getWindowAncestor(pnlUpdates);
			    			parent.pack();
			    			//now, close the window
			    			parent.setVisible(false);
			    			// The window is disposed before the handlers are interrupted and the
			    			// update is completed. The order matters because the comment notes
			    			// threads are killed at closing.
			    			parent.dispose();
			    			//handlers must be cleared as threads are killed
			    			//at closing
			    			InstancesHandler.interuptAllHandlers();			    			
			    			//wipe old versions and load new version
			    			SoftwareUpdateManager.completeUpdate();
			    			
			    			Logger.getRootLogger().info("Application closed\n*********************\n");
			    		}
		    	}
			}  
			else if (pnlUpdates.btnUpdatesHistory.equals(e.getSource())) {
		    		pnlUpdates.showUpdates();
			}
		}	
	
	 /**
	  * Implementation of {@link sb.util.updates.UpdateListener} interface.
	  * Called from update thread as user interacted.
	  **/
	    public void updated(UpdateEvent evt) {
	    	UpdateEvent.EventType type = evt.getType();
	    	// TRANSFER and FILE events update the bar without invokeLater, unlike the status
	    	// events below, so they run on the thread that fires the event.
	    	if (type.equals(UpdateEvent.EventType.TRANSFER)) {
	    		//notify number of transfered bits
	    		int newValue = 
	    			pnlUpdates.pgbProcess.getValue() + ((Integer)evt.getValue()).intValue();
	    		pnlUpdates.pgbProcess.setValue(newValue);	
	    		
	    		// newValue is an int, so progress beyond Integer.MAX_VALUE is not represented.
	    		String size = SoftwareUpdateManager.formatValue(newValue);
	    		args[0] = currFile;
	    		args[1] = size;
	    		args[2] = total;
	    		// The buffer is cleared because MessageFormat.format appends to it.
	    		buffer.delete(0, buffer.length());
	    		formater.format(args, buffer, pos);
	    		pnlUpdates.pgbProcess.setString(buffer.toString());    		
	    	} else if (type.equals(UpdateEvent.EventType.FILE)) {
	    		//notify a new file transfer
	    		currFile = (String)evt.getValue();
	    	}  
	    	else if (type.equals(UpdateEvent.EventType.STATUS)) {
	    		//notify a status of update progress
	    		SwingUtilities.invokeLater(new Runnable() {
	    			public void run() {
	    	    		pnlUpdates.pgbProcess.setString((String)evt.getValue());	    				
	    			}	    				
	    		});
	    	}  
	    	//a general error notified
	    	else if (type.equals(UpdateEvent.EventType.ERROR)) {
	    		SwingUtilities.invokeLater(new Runnable() {
	    			public void run() {
	    				pnlUpdates.pgbProcess.setString((String)evt.getValue());
	    				pnlUpdates.pgbProcess.setIndeterminate(false);
	    				mode = Mode.INITIAL;
	    				// Partial downloads are discarded on error so a later start begins from
	    				// nothing.
	    				SoftwareUpdateManager.wipeDownloaded();
	    		    	if (SoftwareUpdateManager.standalone)
	    		    		pnlUpdates.btnUpdate.setText(
	    		    				LocaleBundle.getText(
	    		    						"sb.ui.editor.updates.UpdatesPanel.Update"));     
	    			}
	    		});
	    	}  
	    	//current version is up-to-date with the server's one
	    	else if (type.equals(UpdateEvent.EventType.UP_TO_DATE)) {
	    		SwingUtilities.invokeLater(new Runnable() {
	    			public void run() {
	    				mode = Mode.COMPLETED;
	    				pnlUpdates.pgbProcess.setString(
	    						LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.UpToDate"));
	    				pnlUpdates.pgbProcess.setIndeterminate(false);			
	    				//setting max value is esential to paint the bar completely
	    				pnlUpdates.pgbProcess.setValue(pnlUpdates.pgbProcess.getMaximum());			
	    		    	if (SoftwareUpdateManager.standalone) {
	    		    		pnlUpdates.btnUpdate.setText(LocaleBundle.getText("btn.Default.Close"));
	    		    	}
	    			}	    				
	    		});
	    	}  
	    	//no server notified
	    	else if (type.equals(UpdateEvent.EventType.NO_SERVER)) {
	    		SwingUtilities.invokeLater(new Runnable() {
	    			public void run() {
	    				pnlUpdates.pgbProcess.setString(
	    						LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.NoServer"));
	    				pnlUpdates.pgbProcess.setIndeterminate(false);
	    				//on standalone user has to load the button
	    		    	if (SoftwareUpdateManager.standalone)	    		    		
	    		    		pnlUpdates.btnUpdate.setText(
	    		    				LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Update"));	
	    		    	//set state of update
	    		    	mode = Mode.INITIAL;
	    			}
	    		});
	    	}
	    	//update was canceled
	    	else if (type.equals(UpdateEvent.EventType.CANCELED)) {
	    		pnlUpdates.pgbProcess.setIndeterminate(false);
	    		pnlUpdates.pgbProcess.setString(
	    				LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
	    		// The bar is reset to 0 so a restart after cancel does not add to the old
	    		// progress.
	    		pnlUpdates.pgbProcess.setValue(0);
	    		SoftwareUpdateManager.wipeDownloaded();
	    		if (SoftwareUpdateManager.standalone)
	    			pnlUpdates.btnUpdate.setText(
	    					LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Update"));	    			
	    		mode = Mode.CANCELED;
	    	}
	    	//update was completed
	    	else if (type.equals(UpdateEvent.EventType.COMPLETED)) {
	    		pnlUpdates.updateCompleted((String)evt.getValue());
	    		mode = Mode.COMPLETED;
	    	}
	    	//current thread wants user's confirmation
	    	else if (type.equals(UpdateEvent.EventType.CONFIRM)) {
	    		// This runs on the update thread and blocks it while the permission dialog is
	    		// open. The thread's running state afterwards tells whether the user accepted.
	    		Window window = SwingUtilities.getWindowAncestor(pnlUpdates);
	    		//ask user's permission
    			long size = SoftwareUpdateManager.requestUserPermission(evt, window);
    			//update total number of bits to be downloaded
    			total = SoftwareUpdateManager.formatValue(size); 
	    		UpdateSoftwareThread thread = 
	    			(UpdateSoftwareThread)evt.getSource();
	    		//if user confirmed this action
	    		if (thread.isRunning()) {
	    			if (SoftwareUpdateManager.checkWritePermissions(evt, window)) {
	    				SwingUtilities.invokeLater(new Runnable() {
	    					public void run() {
	    			    		// The long size is passed to an int-valued maximum, so sizes above
	    			    		// Integer.MAX_VALUE do not fit the bar's range.
	    			    		pnlUpdates.pgbProcess.setMaximum(Math.round(size));
	    			    		pnlUpdates.pgbProcess.setIndeterminate(false);
	    					}	    					
	    				});
	    			} else { //there are permission problems - must cancel operation
	    				// Without write access the update is cancelled, and a CANCELED event is
	    				// expected to restore mode and button.
	    				thread.cancelUpdate();
	    	    		SwingUtilities.invokeLater(new Runnable() {
	    	    			public void run() {
	    	    				pnlUpdates.pgbProcess.setString(
	    	    						LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
	    	    			}
	    				});	    				
	    			}
	    		}
	    		else {
	    			SwingUtilities.invokeLater(new Runnable() {
	    				public void run() {
	    					pnlUpdates.pgbProcess.setString(
	    							LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Canceled"));
	    				}
	    			});	
	    		}
	    	}
	    }
}
