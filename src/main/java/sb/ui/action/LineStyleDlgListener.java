/*
 * Toggles a line style popup from a toolbar button. If the popup is shown, the button's selected
 * state is cleared; otherwise the popup is placed directly below the button and shown. The dialog
 * is created once at 150 by 300 and reused.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

import sb.ui.LineStyleDialog;
import sb.ui.editor.Editor;

public class LineStyleDlgListener implements ActionListener {

    private LineStyleDialog dlgLineStyle;
    private AbstractButton  btnLineStyle;

    public LineStyleDlgListener(Editor editor, AbstractButton btnLineStyle) {
        this.btnLineStyle = btnLineStyle;
        dlgLineStyle = new LineStyleDialog(editor);
        dlgLineStyle.setSize(150, 300);
    }

    public void actionPerformed(ActionEvent e) {

        if (dlgLineStyle.isDialogShown()) {
            btnLineStyle.setSelected(false);
        } else {
            int lx = btnLineStyle.getLocationOnScreen().x;
            // Adding the button height puts the dialog's top at the button's bottom edge, e.g. a
            // button at y=40 with height 24 gives y=64.
            int ly = btnLineStyle.getLocationOnScreen().y + btnLineStyle.getHeight();
            dlgLineStyle.setFocusableWindowState(true);
            dlgLineStyle.setLocation(lx, ly);
            dlgLineStyle.setVisible(true);
        }
    }

}
