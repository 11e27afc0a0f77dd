package sb.ui.login;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import sb.util.bundle.LocaleBundle;

/**
 * Background of the login and wizard windows: the background colour with the program logo in the
 * free band left of the controls, which callers place from x = 200 on.
 */
public class UserLoginPainter extends JPanel {

    private final ImageIcon logo = LocaleBundle.loadImageIcon("dlg.Login.spslogo");

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (logo != null) {
            int x = Math.max(0, (200 - logo.getIconWidth()) / 2);
            logo.paintIcon(this, g, x, 30);
        }
    }
}
