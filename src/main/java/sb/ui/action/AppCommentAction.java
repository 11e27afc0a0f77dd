/*
 * Collects user feedback in a dialog and posts it as form data to a configured URL on a background
 * thread. actionPerformed shows the dialog and, on a modal result of 0, starts a thread that calls
 * send. send builds the encoded body, calls connect to open the connection and writer, writes the
 * body, and then calls handleResponse to read the reply. The connection and stream fields are
 * shared by these calls, so connect must run before handleResponse, and send closes and nulls the
 * streams when it finishes.
 */
package sb.ui.action;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

import sb.biz.UserManager;
import sb.dialog.CommentFormDialog;
import sb.ui.editor.Editor;
import sb.util.ExceptionHandler;
import sb.util.RevisionHandler;
import sb.util.SelnovikConstants;

/**
 * Handle Comments/Feedback.
 */
public class AppCommentAction extends SBAction{
	
    private final Editor editor;
    protected HttpURLConnection connection;
    protected URL address;
    protected BufferedWriter out;
    protected BufferedReader in;


	@Override
	public String getActionKey() {
		return "mit.Editor.Help.Comment";
	}
	

    	
    public AppCommentAction(Editor editor){
        this.editor = editor;
		setEnabled(true);
    }
    
    public void actionPerformed(ActionEvent e) {

        //first bring up the dialog
        final CommentFormDialog commentDialog = new CommentFormDialog(editor);
        commentDialog.setVisible(true);
        
        if(commentDialog.getModalResult() == 0){
            // The network round trip runs on its own thread rather than the caller's;
            // commentDialog is final so the anonymous thread can capture it.
            Thread thread = new Thread(){
				@Override
				public void run() {
	                send(commentDialog);
				}
            };
            thread.start();
        }
    }
    
    /**
	 * Send the comments to the server.
	 */
    protected void send(CommentFormDialog commentDialog){
		try {
		    //build name/value string
		    StringBuffer content = new StringBuffer();
		    // Each value is URL-encoded as UTF-8, so characters such as & or = in the user's text
		    // cannot split the name/value pairs.
		    content.append("email=").append(URLEncoder.encode(commentDialog.getEmail(), "UTF-8"));
		    content.append("&name=").append(URLEncoder.encode(UserManager.getActiveUser().getEmail(), "UTF-8"));
		    content.append("&message=").append(URLEncoder.encode(commentDialog.getComments(), "UTF-8"));
		    content.append("&trace=").append(URLEncoder.encode("Comment Form", "UTF-8"));
		    content.append("&count=").append(URLEncoder.encode("0", "UTF-8"));
		    content.append("&version=").append(URLEncoder.encode("3.0", "UTF-8"));
		    content.append("&revision=").append(URLEncoder.encode(RevisionHandler.getRevision(), "UTF-8"));
		    content.append("&os=").append(URLEncoder.encode(System.getProperty("os.name"), "UTF-8"));
		    
		    //show a wait cursor
		    editor.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    editor.getSurfaceManager().setNeedWaitCursor(true);

			// The body must be fully written and flushed before handleResponse asks for the input
			// stream, because reading the reply completes the request.
			connect();
	        out.write(content.toString());
	        out.flush();
		    handleResponse();
		} catch (IOException ioEx){
	        JOptionPane.showMessageDialog(editor, "<html>Unable to send your comments to Selnovik.<br>" + ioEx.getMessage() +"</html>", commentDialog.getTitle(), JOptionPane.ERROR_MESSAGE);
		    LogLog.debug("Unable to send your comments to Selnovik", ioEx);
		} finally{
            // Runs whether sending succeeded or not, restoring the default cursors and clearing
            // the wait-cursor flag set above.
            editor.getContentPane().setCursor(null);
            editor.getRootPane().setCursor(null);
            editor.getSurfaceManager().setNeedWaitCursor(false);

            try {
	            if(this.in != null){
	            	this.in.close();
	            	this.in = null;
	            }
	            // Nulling out matters because connect opens a new connection only when out is
	            // null, so a stale writer would otherwise be reused on the next send.
	            if(this.out != null){
	            	this.out.close();
	            	this.out = null;
	            }
            } catch (IOException ioEx) {
                ExceptionHandler.handle(ioEx);
            }
		}
    }
    
	/**
	 * Initializes the commenting service and sets up the connection.
	 */
	protected void connect() throws IOException {
		// Only open a connection / our out stream if there isn't one already open
		if (out == null) {
			// The endpoint is read from the url.errors entry of the settings.
			address = new URL(SelnovikConstants.SETTINGS.getString("url.errors"));
			connection = (HttpURLConnection) address.openConnection();
			connection.setDoOutput(true); // POST
			connection.setUseCaches(false); // No Cache
			connection.connect();
			out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
		}
	}

	/**
	 * Checks the server response to our request.
	 */
	protected void handleResponse() throws IOException {
		in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line = null;
		StringBuffer buffer = new StringBuffer();
		// Reads the whole reply and adds back the newline that readLine strips, so the logged text
		// keeps its line breaks.
		while ((line = in.readLine()) != null) {
			buffer.append(line);
			buffer.append('\n');
		}
		/*
		 * An HTML response means the server sent a web page instead of
		 * command responses. Write it out to a file for inspection.
		 */
		if (buffer.indexOf("<html>") > -1) {
			FileWriter response = null;
			try {
				// FileWriter with a plain name writes to the working directory and overwrites any
				// earlier response.html.
				response = new FileWriter("response.html");
				response.write(buffer.toString());
			} finally {
				try {
					if (response != null) {
						response.close();
					}
				} catch (IOException e) {
					// A failure to close is only logged, so it does not replace an exception
					// already thrown by the write.
					LogLog.debug("", e); 
				}
			}
			Logger.getRootLogger().info("Error is not sent, see 'response.html' for details");
		} else {
			// A reply with no <html> tag is logged in full at info level.
			Logger.getRootLogger().info(buffer.toString());
		}
	}
}
