/*
 * Single shared action that opens the help browser at its main page and supplies the resource keys
 * for its label, tooltip, icon and hot icon.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.util.HelpBrowser;

public class HelpAction extends SBAction {
  static HelpAction helpAction;

  protected HelpAction() {
    super(false, false);
  }

  /**
   * Creates the instance on first call without any locking and returns the same one afterwards.
   */
  public static HelpAction getInstance() {
    if (helpAction == null) {
      helpAction = new HelpAction();
    }
    return helpAction;
  }

  public void actionPerformed(ActionEvent e) {
    HelpBrowser.openToMain();
  }

  @Override
  public String getActionKey() {
    return "mit.Default.Help";
  }

  @Override
  public String getShortDescriptionKey() {
    return "mit.Default.Help";
  }

  @Override
  public String getIconKey() {
    return "tbr.btn.Help";
  }

  public String getHotIconKey() {
    return "tbr.btn.HelpHot";
  }
}
