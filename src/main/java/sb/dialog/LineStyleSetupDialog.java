package sb.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Opened by a line style button that carries no style of its own: tells the user that the styles
 * offered in the line style list are the ones available.
 */
public class LineStyleSetupDialog extends SDialog {

    public LineStyleSetupDialog(Frame owner) {
        // Modal, so the caller waits until the dialog closes. The title is given as a key, like
        // the message below.
        super(owner, "dlg.LineStyleSetup.Title", true);
        init();
    }

    public LineStyleSetupDialog(Dialog owner) {
        super(owner, "dlg.LineStyleSetup.Title", true);
        init();
    }

    /**
     * Shared by both constructors; it runs after super, so the content pane exists.
     */
    private void init() {
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(WidgetManager.getTextLabel("dlg.LineStyleSetup.Message"), BorderLayout.CENTER);
        JButton btnOk = WidgetManager.getOkButton();
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(btnOk);
        content.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(content);
        // Enter presses OK, so the dialog also closes from the keyboard.
        getRootPane().setDefaultButton(btnOk);
        // Packed before placing, so centring uses the final size.
        pack();
        setLocationRelativeTo(getOwner());
    }
}
