package sb.ui;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Class for controlling a drop-down menu of a combo box.
 * 
 */
public class DropDownWidthController implements PopupMenuListener {
  private boolean stateCmb;
  private int dropdownWidth, controlWidth;

  public DropDownWidthController(int dropdownWidth, int controlWidth) {
    this.dropdownWidth = dropdownWidth;
    this.controlWidth = controlWidth;
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    // Make sure of the size of the drop down menu.
    JComboBox cmb = (JComboBox)e.getSource();
    cmb.setSize(dropdownWidth, cmb.getHeight());

    // The popup is opened while the combo is temporarily at dropdownWidth so it takes that width,
    // then the combo goes back to controlWidth. Unless a cancel just happened, a cancel is fired,
    // and popupMenuCanceled sets the flag and calls showPopup again; the second pass then keeps
    // the popup open at the wider size.
    if (!stateCmb) cmb.firePopupMenuCanceled();

    stateCmb = false;
    cmb.setSize(controlWidth, cmb.getHeight());
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

  public void popupMenuCanceled(PopupMenuEvent e) {
    JComboBox cmb = (JComboBox)e.getSource();
    // Marks the next popupMenuWillBecomeVisible as the reopen, so it does not cancel again and
    // loop.
    stateCmb = true;
    cmb.showPopup();
  }
}
