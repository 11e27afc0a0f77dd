/*
 * Prompts for a password (and an email when activating), posts the login, an MD5 of the password
 * and, outside activation, the active user's stored key signatures to a configured URL, then reads
 * key lines from the reply. In add-user mode one registration key is chosen and reported through
 * an AddUserEvent; otherwise registration and association keys are stored through KeyManager and
 * an UpdateKeysEvent reports the outcome. update() runs the whole exchange on a new thread, and
 * listeners are called on whichever thread runs run(). The connection field is shared by
 * connect(), handleResponse() and closeConnection(), so connect() must come before
 * handleResponse().
 */
package com.selnovik.key;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.biz.publish.OnlinePublisher;
import sb.dao.DaoManager;
import sb.dao.HibernateKeyDao;
import sb.model.Key;
import sb.model.KeyComparator;
import sb.model.User;
import sb.ui.editor.Editor;
import sb.util.ExceptionHandler;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.util.logger.ProxyConfigDialog;
import sb.widget.WidgetManager;

public class KeysUpdater implements Runnable {
	/**
	 * Carries the outcome of a key update to listeners; it is built with id 0 and a null command,
	 * so only getResult() tells the cases apart.
	 */
	public static class UpdateKeysEvent extends ActionEvent{
		public static enum Result{SUCCESS, FAILURE, NO_NEW_KEYS}
		Result result;
		
		public UpdateKeysEvent(Object source, Result result) {
			super(source, 0, null);
			this.result = result;
		}

		public Result getResult() {
			return result;
		}
	}
	
	/**
	 * Carries the single registration key that handleAddUser selected.
	 */
	public static class AddUserEvent extends ActionEvent{
		Key key;
		
		public AddUserEvent(Object source, Key key) {
			super(source, 0, null);
			this.key = key;
		}

		public Key getKey() {
			return key;
		}
	}

	/**
	 * A reply whose first line starts with this prefix is treated as a server error, and the rest
	 * of that line is shown to the user.
	 */
	public final static String errorConst = "ERROR";
	
	/**
	 * The three prefixes build a form body such as login=a%40b.c&password=%E9...&keys=S1:S2; login
	 * has no ampersand because it always comes first.
	 */
	private static final String PARAM_PASSWORD = "&password=";
	private static final String PARAM_LOGIN = "login=";
	private static final String PARAM_KEYS = "&keys=";

	
	protected List<ActionListener> listeners = new LinkedList<ActionListener>();
	
    protected HttpURLConnection connection;
	protected boolean activate;
	protected boolean addUser;
	/**
	 * Holds the entered or active user's email first, then the emails of newly added registration
	 * keys, each added only once; it is cleared at the start of every run.
	 */
	protected List<String> emails = new LinkedList<String>();
	protected JPanel pnlMessage = WidgetManager.getPanel();
	protected JPasswordField txtPassword = new JPasswordField();
	protected JTextField txtEmail = new JTextField();

	protected ProxyConfigDialog dialog;
	protected Window parent;
	
	/**
	 * The panel is built once here, so activate fixes for the object's lifetime whether the email
	 * field is asked for.
	 */
	public KeysUpdater(Window parent, boolean activate) {
		this.activate = activate;
		this.parent = parent;
		initControls();
	}

	/**
	 * Two label and field pairs need four grid rows; the password-only form needs two.
	 */
	protected void initControls() {
		if (activate) {
			pnlMessage.setLayout(new GridLayout(4, 1, 5, 5));
			pnlMessage.add(WidgetManager.getTextLabel("com.selnovik.key.KeysUpdater.email"));
			pnlMessage.add(txtEmail);		
			pnlMessage.add(WidgetManager.getTextLabel("com.selnovik.key.KeysUpdater.password"));
			pnlMessage.add(txtPassword);		
		} else {
			pnlMessage.setLayout(new GridLayout(2, 1, 5, 5));
			pnlMessage.add(WidgetManager.getTextLabel("com.selnovik.key.KeysUpdater.password"));
			pnlMessage.add(txtPassword);		
		}
	}

	public List<String> getEmails() {
		return emails;
	}

	public boolean isAddUser() {
		return addUser;
	}

	public void setAddUser(boolean addUser) {
		this.addUser = addUser;
	}

	/**
	 * The dialogs and the network call run on this new thread, not on the caller's.
	 */
	public void update() {
		Thread invoker = new Thread(this);
		invoker.start();
	}
	
	public void run() {
		// Clearing the fields stops a retry (run() calls itself) or a later update from reusing
		// earlier input.
		emails.clear();
		txtPassword.setText("");
		txtEmail.setText("");
		
		String title = LocaleBundle.loadText("com.selnovik.key.KeysUpdater.Title");
		int result = JOptionPane.showConfirmDialog(parent, pnlMessage, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			return;
		}
		
		// ISO-8859-1 maps each byte to exactly one char from 0 to 255, so prepareParams can encode
		// the string with the same charset and send the original MD5 bytes; the fallback uses the
		// platform charset.
		byte[] md5 = OnlinePublisher.getMD5(txtPassword.getPassword());
		String password;
		try { // storing bytes of MD5 in the string
			password = new String(md5, "ISO-8859-1"); 
		} catch (UnsupportedEncodingException e) {
			password = new String(md5); 
		}
		
		// Outside activation the email comes from the active user, so an active user must exist
		// here.
		String email = activate ? txtEmail.getText() : UserManager.getActiveUser().getEmail();
		emails.add(email);
		
		// In add-user mode an email that already belongs to a stored user is refused before any
		// network call.
		if (addUser) {
			DaoManager.startTransaction();
			User user = DaoManager.getUserDao().findByEmail(email);
			DaoManager.commitTransaction();
			if (user != null) {
				String message = MessageFormat.format(LocaleBundle.getText("com.selnovik.key.KeysUpdater.UserAlreadyInKeychain"), user.getFirstName(), user.getLastName(), user.getEmail());
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
			
		((RootPaneContainer)parent).getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		BufferedWriter out = null; 
		BufferedReader in = null; 
		try {
			String params = prepareParams(password, email);
			out = connect();
			out.write(params);
			out.flush();
			in = handleResponse();
	        } catch (IOException ex) {
			Logger.getLogger(getClass()).error("Unable to get your keys from Selnovik site", ex);
			// Try again is the first option, so it returns YES_OPTION; the connection is closed
			// first because the recursive run() opens a new one into the same field.
			int option = tryAgainConfirmation(ex);
			if (option == JOptionPane.YES_OPTION) {
				closeConnection(in, out);
				
				run();
			}
			return;
		} catch (Exception ex) {
			Logger.getLogger(getClass()).debug("", ex);	
			return;
		} finally {
			((RootPaneContainer)parent).getContentPane().setCursor(null);

			closeConnection(in, out);
		}
	}
	
	/**
	 * URLEncoder with ISO-8859-1 turns each MD5 char back into its byte, e.g. byte 0xE9 becomes
	 * %E9. The keys value is appended as getUsersKeys returns it.
	 */
	protected String prepareParams(String password, String email) throws UnsupportedEncodingException {
		StringBuffer params = new StringBuffer();
		
		params.append(PARAM_LOGIN).append(URLEncoder.encode(email, "UTF-8"));
		params.append(PARAM_PASSWORD).append(URLEncoder.encode(password, "ISO-8859-1"));
		if (!activate) {
			params.append(PARAM_KEYS).append(getUsersKeys(UserManager.getActiveUser()));
		}
		
		return params.toString();
	}
	
	protected BufferedWriter connect() throws IOException {
		// The endpoint comes from the url.keys setting; the 10000 ms connect and read timeouts are
		// 10 seconds each, and the writer uses the platform default charset.
		URL address = new URL(SelnovikConstants.SETTINGS.getString("url.keys"));
		connection = (HttpURLConnection) address.openConnection();
		
       	connection.setDoOutput(true);
       	connection.setDoInput(true);
       	connection.setUseCaches(false);
       			
          	connection.setConnectTimeout(10000);
    		connection.connect();
	        // read timeout:
	        connection.setReadTimeout(10000);

		return new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
	}

	/**
	 * Consumes the first line to detect an empty or error reply; in those cases a dialog is shown
	 * and null is returned, otherwise the reader is returned so run() can close it.
	 */
	protected BufferedReader handleResponse() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		// First check if we got an empty or error response
		String line = in.readLine();
		if (line == null) {
			String title = LocaleBundle.loadText(Editor.getEditorId());
			String message = LocaleBundle.loadText("com.selnovik.key.KeysUpdater.NoKeyForUser");
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		if (line.startsWith(errorConst)) {
			String title = LocaleBundle.loadText("com.selnovik.key.KeysUpdater.UpdateErrorTitle");
			JOptionPane.showMessageDialog(parent, line.substring(errorConst.length()), title, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// ok reporting back
		if (addUser) {
			handleAddUser(in, line);
		} else {
			handleUpdateKeys(in, line);
		}
		
		return in;
	}
	
	/**
	 * prevLine is the first line, already read by handleResponse. Only registration keys with a
	 * valid expiry period are kept.
	 */
	protected void handleAddUser(BufferedReader in, String prevLine) throws IOException {
		List<Key> keys = new LinkedList<Key>();
		
		String line = prevLine;
		while (line != null) {
			Key key = KeyManager.parseKey(line);
			if (key != null && key.getType().isRegistration() && KeyManager.validExpirePeriod(key)) {
				keys.add(key);
			}			
			line = in.readLine();
		}
		
		if (keys.size() > 0) {
			Collections.sort(keys, HibernateKeyDao.COMPARATOR);
			
			// take the highest sorted key; upgrade keys only when a personal key is present
			for (int i = keys.size() - 1; i >= 0; i--) {
				Key key = keys.get(i);
				if (!key.getLevel().isUpgrade() || HibernateKeyDao.hasPersonal(keys)) {
					fireEvent(key);
					return;
				}
			}
		}
		else {
			String title = LocaleBundle.loadText(Editor.getEditorId());
			String message = LocaleBundle.loadText("com.selnovik.key.KeysUpdater.NoRegKeysForUser");
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Called only with a non-null first line, so downloaded becomes true. Any added key yields
	 * SUCCESS even if others failed; otherwise a failure gives FAILURE and no change gives
	 * NO_NEW_KEYS.
	 */
	protected void handleUpdateKeys(BufferedReader in, String prevLine) throws IOException {
		boolean downloaded = false;
		boolean needKeyUpdate = false;
		boolean updateFailed = false;

		List<Key> keys = new LinkedList<Key>();
		
		String line = prevLine;
		while (line != null) {
			downloaded = true;
			
			Key key = KeyManager.parseKey(line);
			if (key != null && KeyManager.validExpirePeriod(key)) {
				keys.add(key);
			}

			line = in.readLine();
		}
		
		// Outside activation txtEmail was cleared in run(), so the sorter compares key emails
		// against an empty string.
		Collections.sort(keys, new KeysSorter(txtEmail.getText().trim()));
		
		for (Key key : keys) {	
			Logger.getLogger(getClass()).error(key.getSignature());
			KeyManager.KeyResult addResult = handleKey(key);
			Logger.getLogger(KeysUpdater.class).error("addResult="+addResult);
			
			switch (addResult) {
			case ADD_RESULT_BOOK:
			case ADD_RESULT_REG:
			case ADD_RESULT_ASSOCIATION:
				needKeyUpdate = true;
				break;				
			case ADD_RESULT_FAILED:
				updateFailed = true;
				break;				
			default:
				break;
			}
		}

		Logger.getLogger(KeysUpdater.class).debug("needKeyUpdate="+needKeyUpdate);
		Logger.getLogger(KeysUpdater.class).debug("downloaded="+downloaded);
		Logger.getLogger(KeysUpdater.class).debug("updateFailed="+updateFailed);
		
		if (needKeyUpdate) {
			fireEvent(UpdateKeysEvent.Result.SUCCESS);
		}
		else if (downloaded) {
			if (updateFailed) {
				fireEvent(UpdateKeysEvent.Result.FAILURE);
			} else {
				fireEvent(UpdateKeysEvent.Result.NO_NEW_KEYS);
			}
		}
	}
	
	/**
	 * Returns ADD_RESULT_NONE for a key that belongs to another user code, unless there is no
	 * active user, the key has no code, or the active user's code is READERCODE. It also returns
	 * ADD_RESULT_NONE for a key that is neither registration nor association. Any exception gives
	 * ADD_RESULT_FAILED.
	 */
	protected KeyManager.KeyResult handleKey(Key key) {
		KeyManager.KeyResult result = KeyManager.KeyResult.ADD_RESULT_NONE;
		try {
			String signature = key.getSignature();

			String userCode = KeyManager.getUserCode(signature);
			Logger.getLogger(KeysUpdater.class).debug("userCode="+userCode);
			if (UserManager.getActiveUser() != null && userCode != null && 
					!"READERCODE".equals(UserManager.getActiveUser().getUserCode()) && 
					!userCode.equals(UserManager.getActiveUser().getUserCode())) {
				return result;
			}
			
			Logger.getLogger(KeysUpdater.class).debug("key="+key);
			if (key.getType().isRegistration()) {
				if (KeyManager.addRegKey(signature)) {					
					String email = KeyManager.getEmail(signature);
					// The email list keeps each address once.
					if (!emails.contains(email)) {
						emails.add(email);
					}
					result = KeyManager.KeyResult.ADD_RESULT_REG;			
				} else {
					result = KeyManager.KeyResult.ADD_RESULT_FAILED;
				}
				return result;
			} else if (key.getType().isAssociation()) {
				if (KeyManager.addAssociationKey(signature)) {
					result  = KeyManager.KeyResult.ADD_RESULT_ASSOCIATION;
				} else {
					result = KeyManager.KeyResult.ADD_RESULT_FAILED;
				}
				return result; 
			}
		} catch (Exception ex) {
			Logger.getLogger(KeysUpdater.class).debug("", ex);	
			return KeyManager.KeyResult.ADD_RESULT_FAILED;			
		}
		
		return result;
	}

	/**
	 * Closes the reader, then the writer, then disconnects; an IOException while closing skips the
	 * later steps and goes to ExceptionHandler. Nulling connection lets a second call skip the
	 * disconnect.
	 */
	protected void closeConnection(BufferedReader in, BufferedWriter out) {
        try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (IOException e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Options are Try again (index 0), the proxy button and Cancel; the return value is the chosen
	 * option's index. The parent must be a Dialog or Frame to supply the title.
	 */
	protected int tryAgainConfirmation(IOException ex) {
		String message = MessageFormat.format(LocaleBundle.getText("sb.ui.KeyChainDialog.GetKeysError"), ex.getMessage());
		
		// button opening the proxy settings
		JButton btnConfigProxy = WidgetManager.getTextButton("sb.util.logger.ErrorReportDialog.ProxyConfig");
		btnConfigProxy.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// The proxy dialog is created once, on first click, and reused; a parent that is
				// not a JFrame is cast to JDialog.
				if (dialog == null) {
					if (parent instanceof JFrame) {
						dialog = new ProxyConfigDialog((JFrame)parent);						
					} else {
						dialog = new ProxyConfigDialog((JDialog)parent);						
					}
				}
				dialog.setVisible(true);								
			}
		});
		
		Object[] options = { LocaleBundle.getText("com.selnovik.key.KeysUpdater.TryAgain"), btnConfigProxy, LocaleBundle.getText("btn.Default.Cancel") };
		String title;
		if (parent instanceof Dialog) {
			title = ((Dialog)parent).getTitle();
		}
		else {
			title = ((Frame)parent).getTitle();
		}
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);
	}

	/**
	 * Joins the user's stored key signatures with colons and drops the trailing one, e.g. two keys
	 * give "S1:S2"; no keys give an empty string.
	 */
	protected static String getUsersKeys(User user) {
		StringBuffer buffer = new StringBuffer();
		DaoManager.startTransaction();
		List<Key> keys = DaoManager.getKeyDao().findByUser(user);
		for (Key key : keys) {
			buffer.append(key.getSignature()).append(':');
		}
		if (buffer.length() > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		DaoManager.commitTransaction();
		return buffer.toString();
	}

	public void addListener(ActionListener l) {
		listeners.add(l);
	}
	
	public void removeListener(ActionListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Listeners are called synchronously, in the order they were added.
	 */
	protected void fireEvent(UpdateKeysEvent.Result result) {
		ActionEvent event = new UpdateKeysEvent(this, result);
		for (ActionListener listener : listeners) {
			listener.actionPerformed(event);
		}
	}
	
	/**
	 * Used only by handleAddUser, once per run at most.
	 */
	protected void fireEvent(Key result) {
		ActionEvent event = new AddUserEvent(this, result);
		for (ActionListener listener : listeners) {
			listener.actionPerformed(event);
		}
	}
	
	/**
	 * Sorts keys whose signature email equals the given email ahead of all others. Ties are broken
	 * by KeyComparator, e.g. two matching keys fall back to its order.
	 */
	public static class KeysSorter extends KeyComparator {
		String email;
				
		public KeysSorter(String email) {
			this.email = email;
		}
		
		@Override
		public int compare(Key key, Key key2) {
			String email1 = KeyManager.getEmail(key.getSignature());
			String email2 = KeyManager.getEmail(key2.getSignature());

			int v1 = 0, v2 = 0;
			// email1 must be non-null here, since equals is called on it.
			if (email1.equals(email)) {
				v1 = 1;
			}
			if (email2.equals(email)) {
				v2 = 1;
			}
			if (v1 > v2) {
				return -1;
			}
			else if (v1 < v2) {
				return 1;
			}
			
			return super.compare(key, key2);
		}
		
	}

	
}
