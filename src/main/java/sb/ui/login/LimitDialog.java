package sb.ui.login;

import javax.swing.JDialog;

import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.widget.SDialog;

/**
 * This dialog represents the Retricted Access Panel
 * 
 * @see LimitPanel
 */
public class LimitDialog extends SDialog {
  
  protected LimitPanel lp;
  /**
   * Shared by every dialog instance, since the field is static.
   */
  static String[] filesToImport;
  
  /**
   * Create a new dialog with the specified parent.
   * 
   * @param owner
   */
  public LimitDialog(Editor owner, boolean reader) {
    // Modal, so showing the dialog blocks input to the owner until it closes.
    super(owner, "sb.ui.login.LimitDialog.Title", true);
    lp = new LimitPanel(this, owner, reader);

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    getContentPane().add(lp);
    // Mac and Unix get a larger size, 750x470 against 670x420 elsewhere.
    if (Platform.isMac()|| Platform.isUnix()) {
    	  setSize(750, 470);
    } else {
    	  setSize(670, 420);
    }

    setLocationRelativeTo(getParent());
  }

  /**
   * If user is not logged-in and a valid registration key is found prompt
   * for user details.
   */
  public void resetAsRegister() {
    lp.resetAsRegister();
    repaint();
  }
  
  public LimitPanel getLimitPanel(){
	  return lp;
  }
  
  public static String[] getFilesToImport() {
	return filesToImport;
}

public static void setFilesToImport(String[] filesToImport) {
	LimitDialog.filesToImport = filesToImport;
}
}
