package sb.dialog;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Small undecorated window with a message and a busy bar, shown while something slow loads.
 */
public class LoadingDialog extends JDialog {

    public LoadingDialog(String message) {
        // Must be set before pack makes the window displayable. The raised bevel stands in for the
        // missing frame.
        setUndecorated(true);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        panel.add(new JLabel(message), BorderLayout.CENTER);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        panel.add(bar, BorderLayout.SOUTH);
        setContentPane(panel);
        // The wait cursor shows while the pointer is over this window.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        pack();
        // Null centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Paints the window now, for callers that keep the event thread busy right after showing it.
     */
    public void paintImmediately() {
        JComponent content = (JComponent) getContentPane();
        // Paints the whole content pane synchronously rather than queueing a repaint.
        content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
    }
}
