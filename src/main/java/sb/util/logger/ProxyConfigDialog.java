/*
 * A modal dialog with three radio buttons and host and port fields that edits the proxy settings
 * kept by ProxyConfigurator. Each time it is shown, setVisible reloads the stored settings into
 * the controls, so edits left from a cancelled session do not survive. OK checks a manual host and
 * port, saves the choice, calls ProxyConfigurator.configure so the JVM's proxy properties change
 * at once, and sets modalResult to OK_OPTION. Cancel sets CANCEL_OPTION and only hides the dialog.
 */
package sb.util.logger;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Lets the user choose the proxy of the program's connections: none, the system's, or a host
 * and port. OK stores the choice and applies it ({@link ProxyConfigurator}).
 */
public class ProxyConfigDialog extends SDialog {

    /**
     * initGUI puts the three mode buttons into one ButtonGroup, so at most one of them is
     * selected; setVisible selects the one that matches the stored mode.
     */
    private final JRadioButton rbNone = WidgetManager.getRadioButton("sb.util.logger.ProxyConfigDialog.NoProxy");
    private final JRadioButton rbSystem = WidgetManager.getRadioButton("sb.util.logger.ProxyConfigDialog.SystemProxy");
    private final JRadioButton rbManual = WidgetManager.getRadioButton("sb.util.logger.ProxyConfigDialog.ManualProxy");
    private final JTextField txtHost = WidgetManager.getTextField("tfd.Default");
    private final JTextField txtPort = WidgetManager.getTextField("tfd.Default");

    public ProxyConfigDialog(JFrame owner) {
        super(owner, "sb.util.logger.ProxyConfigDialog.Title", true);
        initGUI();
    }

    public ProxyConfigDialog(JDialog owner) {
        super(owner, "sb.util.logger.ProxyConfigDialog.Title", true);
        initGUI();
    }

    private void initGUI() {
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbNone);
        bg.add(rbSystem);
        bg.add(rbManual);
        // Host and port can be edited only in manual mode. The same listener serves all three
        // buttons, because a click on any of them can change the mode.
        ActionListener modeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                txtHost.setEnabled(rbManual.isSelected());
                txtPort.setEnabled(rbManual.isSelected());
            }
        };
        rbNone.addActionListener(modeListener);
        rbSystem.addActionListener(modeListener);
        rbManual.addActionListener(modeListener);
        txtHost.setColumns(20);
        txtPort.setColumns(5);

        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        // With gridwidth 2, gridx 0 and gridy left RELATIVE, each radio button goes on a row of
        // its own below the previous one and spans both columns; the host and port rows then set
        // gridy to 3 and 4 explicitly so they come after the three buttons.
        c.gridwidth = 2;
        c.gridx = 0;
        pnl.add(rbNone, c);
        pnl.add(rbSystem, c);
        pnl.add(rbManual, c);
        c.gridwidth = 1;
        c.gridy = 3;
        JLabel lblHost = WidgetManager.getTextLabel("sb.util.logger.ProxyConfigDialog.Host");
        pnl.add(lblHost, c);
        c.gridx = 1;
        pnl.add(txtHost, c);
        c.gridx = 0;
        c.gridy = 4;
        JLabel lblPort = WidgetManager.getTextLabel("sb.util.logger.ProxyConfigDialog.Port");
        pnl.add(lblPort, c);
        c.gridx = 1;
        pnl.add(txtPort, c);

        JButton btnOk = WidgetManager.getTextButton("btn.Default.Ok");
        JButton btnCancel = WidgetManager.getTextButton("btn.Default.Cancel");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel touches neither the stored file nor the JVM properties.
                modalResult = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnl, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in a text field triggers OK and its validation.
        getRootPane().setDefaultButton(btnOk);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Shows the stored settings each time the dialog opens. */
    public void setVisible(boolean visible) {
        if (visible) {
            Properties p = ProxyConfigurator.load();
            // A missing mode, as when no settings file exists yet, is read as system, the same
            // default that ProxyConfigurator.configure uses.
            String mode = p.getProperty(ProxyConfigurator.KEY_MODE, ProxyConfigurator.MODE_SYSTEM);
            rbNone.setSelected(ProxyConfigurator.MODE_NONE.equals(mode));
            rbSystem.setSelected(ProxyConfigurator.MODE_SYSTEM.equals(mode));
            rbManual.setSelected(ProxyConfigurator.MODE_MANUAL.equals(mode));
            txtHost.setText(p.getProperty(ProxyConfigurator.KEY_HOST, ""));
            txtPort.setText(p.getProperty(ProxyConfigurator.KEY_PORT, ""));
            // The enabled state is set again here because setSelected does not fire the buttons'
            // action listeners, so modeListener does not run for these changes.
            txtHost.setEnabled(rbManual.isSelected());
            txtPort.setEnabled(rbManual.isSelected());
        }
        super.setVisible(visible);
    }

    private void onOk() {
        // The port is trimmed and later saved in every mode, not only manual, so host and port
        // still show when the user switches back to manual.
        String port = txtPort.getText().trim();
        if (rbManual.isSelected()) {
            try {
                int n = Integer.parseInt(port);
                // An out-of-range port or an empty host is thrown as NumberFormatException so that
                // the one catch shows the single WrongProxy message. A port of "70000" or "abc",
                // or a blank host, all end there; focus moves to the port field and the dialog
                // stays open.
                if (n <= 0 || n > 65535 || txtHost.getText().trim().length() == 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                txtPort.requestFocus();
                JOptionPane.showMessageDialog(this, LocaleBundle.loadText("sb.util.logger.ProxyConfigDialog.WrongProxy"),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // A selection that is neither manual nor none is saved as system.
        String mode = rbManual.isSelected() ? ProxyConfigurator.MODE_MANUAL
                : rbNone.isSelected() ? ProxyConfigurator.MODE_NONE : ProxyConfigurator.MODE_SYSTEM;
        try {
            // The file is written before configure because configure reads the settings back from
            // the file. If writing fails, ExceptionHandler gets the IOException, and the dialog
            // stays open with modalResult unchanged.
            ProxyConfigurator.save(mode, txtHost.getText().trim(), port);
            ProxyConfigurator.configure();
            modalResult = JOptionPane.OK_OPTION;
            setVisible(false);
        } catch (IOException e) {
            ExceptionHandler.handle(e);
        }
    }
}
