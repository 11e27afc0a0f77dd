package sb.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import sb.biz.media.JmfPlayer;
import sb.widget.SDialog;

/**
 * Plays a media clip: the clip's picture above its player controls. Closing the dialog stops and
 * releases the player.
 */
public class MediaDialog extends SDialog {
    private JmfPlayer mediaPlayer;

    public MediaDialog(Frame owner) {
        // Not modal, so the editor stays usable while a clip plays.
        super(owner, "sb.dialog.MediaDialog.Title", false);
        getContentPane().setLayout(new BorderLayout());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // closePlayer does nothing once the player is null, so running it on closing and
                // again on closed is harmless.
                closePlayer();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Escape disposes the dialog.
                closePlayer();
            }
        });
    }

    /**
     * Shows the given player in place of the one playing before, and starts it.
     */
    public void setMediaPlayer(JmfPlayer player) {
        // The old player is closed and its components removed before the new ones take the same
        // layout slots.
        closePlayer();
        mediaPlayer = player;
        Component visual = player.getVisualComponent();
        if (visual != null) {
            getContentPane().add(visual, BorderLayout.CENTER);
        }
        Component controls = player.getControlPanelComponent();
        if (controls != null) {
            getContentPane().add(controls, BorderLayout.SOUTH);
        }
        pack();
        // A pack narrower than 320 pixels is widened to 320; the height stays.
        if (getWidth() < 320) {
            setSize(320, getHeight());
        }
        setLocationRelativeTo(getOwner());
        setVisible(true);
        // The player starts after the dialog is shown.
        player.start();
    }

    private void closePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.close();
            mediaPlayer = null;
            // Components are removed only when a player was open.
            getContentPane().removeAll();
        }
    }
}
