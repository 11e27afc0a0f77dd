/*
 * Opens a modal color chooser in place of the swatch dialog. When the user confirms, it puts the
 * chosen color into the swatch dialog and forwards the original event to a delegate listener. The
 * chooser and its dialog are each created once on first use and then reused.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import sb.ui.ColorDialog;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class MoreFillColorsListener implements ActionListener {

	private final Editor editor;
    private ColorDialog colorDialog;

    private JDialog dialog;
	private JColorChooser colorChooser;
	/**
	 * Stays CANCEL_OPTION unless okListener runs, which happens only when the chooser's OK button
	 * is pressed.
	 */
	private int closeOption = JOptionPane.CANCEL_OPTION;
	
	private ActionListener okListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
			closeOption = JOptionPane.OK_OPTION;
		}
		
	};

	private ActionListener delegate;

	public MoreFillColorsListener(Editor editor, ColorDialog colorDialog) {
		this.editor = editor;
        this.colorDialog = colorDialog;
	}

	public void actionPerformed(ActionEvent ae) {
        colorDialog.setVisible(false);
		closeOption = JOptionPane.CANCEL_OPTION;
		// The dialog is modal, so this call returns only after it closes, and by then closeOption
		// tells OK apart from cancel.
		getColorChooserDialog().setVisible(true);
		if(closeOption != JOptionPane.OK_OPTION) {
			return;
		}
		Color selectedColor = getColorChooser().getColor();

        colorDialog.setSelectedColor(selectedColor);
		// setDelegate must have been called before a color is confirmed.
		delegate.actionPerformed(ae);
	}

	private JDialog getColorChooserDialog() {
		if(dialog == null) {
			String title = LocaleBundle.loadText("dlg.ModalColorChooser.Title");
			dialog = JColorChooser.createDialog(
                      editor,
                      title,
                      true, // modal
                      getColorChooser(),
                      okListener,
                      null);
		}

		return dialog;
	}

	public JColorChooser getColorChooser() {
		if(colorChooser == null) {
			colorChooser = new JColorChooser();
		}
		return colorChooser;
	}

	public void setDelegate(ActionListener delegate) {
		this.delegate = delegate;
	}

}
