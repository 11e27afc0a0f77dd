/*
 * Handles a click on a swatch in the colour dialog. The colour is read from the button's
 * ColorButtonIcon and stored as the dialog's selected colour. The dialog is then hidden and the
 * event is passed on to the delegate.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

import sb.ui.ColorDialog;
import sb.widget.ColorButtonIcon;

/**
 * A SBAction of color button in {@link sb.ui.ColorDialog}.
 */
public class ColorButtonAction extends SBAction {

    protected ColorDialog colorDialog;
    protected String name;
    private ActionListener delegate;

    public ColorButtonAction(final ColorDialog colorDialog) {
        this.colorDialog = colorDialog;
    }

    public void actionPerformed(final ActionEvent e) {
        Color currColor =
                ((ColorButtonIcon) ((AbstractButton) e.getSource()).getIcon()).getColor();

        colorDialog.setSelectedColor(currColor);
        colorDialog.setVisible(false);

        // setDelegate must have been called before the first click, since the delegate is used
        // here without a null check.
        delegate.actionPerformed(e);
    }

    public void setDelegate(final ActionListener delegate) {
        this.delegate = delegate;
    }
}
