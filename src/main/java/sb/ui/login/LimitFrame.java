package sb.ui.login;

import java.util.Locale;

import javax.swing.JFrame;

import sb.model.User;
import sb.util.Platform;
import sb.widget.SFrame;

/**
 * This frame represents the Retricted Access Panel.
 * 
 * @see LimitPanel
 */
public class LimitFrame extends SFrame {

	private final LimitPanel lp;

	/**
	 * Create a new frame.
	 * 
	 * @param reader
	 *          whether the user failed to log in as an author or as a reader
	 */
	public LimitFrame(boolean reader) {
		super(Locale.getDefault(), "sb.ui.login.LimitDialog.Title");

		// No owning editor exists here, so the panel gets null in its place.
		lp = new LimitPanel(this, null, reader);
		// This frame is top-level, so closing it ends the application, unlike the dialog, which
		// only disposes itself.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		getContentPane().add(lp);
		// Same sizes as LimitDialog, 750x470 on Mac and Unix and 670x420 elsewhere; keep the two
		// in step.
		if (Platform.isMac() || Platform.isUnix()) {
			setSize(750, 470);
		} else {
			setSize(670, 420);
		}

		setLocationRelativeTo(getParent());
	}

	/**
	 * If user is not logged-in and a valid registration key is found prompt for
	 * user details.
	 */
	public void resetAsRegister() {
		lp.resetAsRegister();
	}

	/**
	 * Show the login panel.
	 */
	public void showLoginPanel() {
		lp.showLoginPanel();
	}

	/**
	 * Get the User selected if a user was selected.
	 * 
	 * @return a User object
	 */
	public User getSelectedUser() {
		return lp.getSelectedUser();
	}

	/**
	 * returns whether or not the user trying to log in is a reader or not
	 * 
	 * @return true if reader is logging in; false otherwise
	 */
	public boolean isReader() {
		return lp.isReader();
	}
}
