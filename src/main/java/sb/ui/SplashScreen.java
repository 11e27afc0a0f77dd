package sb.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import sb.util.bundle.LocaleBundle;

/**
 * The window shown while the program starts: the splash image with the version below it.
 */
public class SplashScreen extends JFrame {

    /** Patent notice, also printed by the About dialog. */
    public static final String lblPatentPending = LocaleBundle.getText("sb.ui.SplashScreen.lblPatentPending");

    public SplashScreen() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        panel.add(new JLabel(LocaleBundle.loadImageIcon("icn.SplashScreen")), BorderLayout.CENTER);

        JLabel lblVersion = new JLabel(sb.Selnovik.VERSION_AND_BUILD + "   " + lblPatentPending, SwingConstants.CENTER);
        lblVersion.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        panel.add(lblVersion, BorderLayout.SOUTH);

        setUndecorated(true);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }
}
