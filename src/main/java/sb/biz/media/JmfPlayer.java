package sb.biz.media;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;

import sb.model.MimeType;

/**
 * Plays audio or video data through the Java Media Framework.
 */
public class JmfPlayer {
    private final File file;
    private final Player player;

    /**
     * Copies the data to a temporary file of the mime type's extension and
     * realizes a player for it.
     *
     * @throws IllegalArgumentException if the stream or mime type is missing
     * @throws MediaException if the data cannot be played
     */
    public JmfPlayer(InputStream data, MimeType mimeType) throws MediaException {
        if (data == null || mimeType == null) {
            throw new IllegalArgumentException("media data and mime type required");
        }
        try {
            // The file name carries the mime type's extension, from which the framework tells the
            // kind of media.
            file = File.createTempFile("media", "." + mimeType.getPrimaryExtension());
            // This is a fallback for when close is never called.
            file.deleteOnExit();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies until read reports no more bytes. The stream is not closed here, so it
                // stays the caller's to close.
                for (int n; (n = data.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closed before the player opens the file, so every byte is on disk.
                out.close();
            }
        } catch (IOException e) {
            throw new MediaException("cannot store media data", e);
        }
        // If this fails, the temporary file remains until the JVM exits.
        player = createPlayer(file);
    }

    private static Player createPlayer(File file) throws MediaException {
        try {
            // Returns only once the player is realized, so callers can ask for its components at
            // once.
            return Manager.createRealizedPlayer(new MediaLocator(file.toURI().toURL()));
        } catch (Exception e) {
            throw new MediaException("cannot play " + file.getName(), e);
        }
    }

    /**
     * @param audio whether the file must be audio; otherwise it must have a
     *            picture
     * @return true if the framework can play the file as that kind of media
     */
    public static boolean isValidFile(File file, boolean audio) {
        if (!file.isFile()) {
            return false;
        }
        try {
            Player player = createPlayer(file);
            // Any playable file counts as audio. Video also needs a visual component.
            boolean valid = audio || player.getVisualComponent() != null;
            // The player was only a probe, so it is released right away.
            player.close();
            return valid;
        } catch (MediaException e) {
            return false;
        }
    }

    /** @return the picture, or null for audio */
    public Component getVisualComponent() {
        return player.getVisualComponent();
    }

    /**
     * @return the play/pause/position controls; none here, as JMF's panel asks AWT for the
     * component peers Java 9 and later no longer give out, so the clip just plays
     */
    public Component getControlPanelComponent() {
        return null;
    }

    public void start() {
        player.start();
    }

    /** Releases the player and its temporary file. */
    public void close() {
        player.close();
        // Deleted after the player is closed, so the player no longer holds the file.
        file.delete();
    }
}
