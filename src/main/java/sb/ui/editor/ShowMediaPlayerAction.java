/*
 * Plays the media clip set through setClip. actionPerformed checks DRM preview permission, shows
 * wait cursors on the surface and on the clip's rendered component, builds a JmfPlayer from the
 * clip's data stream and MIME type, and gives it to a media dialog. Errors are reported with a
 * warning dialog or through ExceptionHandler. The finally block restores both cursors on every
 * path, including the early returns in the catch blocks. The dialog depends on full-screen state:
 * one owned by the full-screen window and created on first use, or else one created with the
 * editor.
 */
package sb.ui.editor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.media.JmfPlayer;
import sb.biz.media.MediaException;
import sb.dialog.EducatingDialog;
import sb.dialog.MediaDialog;
import sb.editor.comp.PageItemComponent;
import sb.model.Level;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;

public class ShowMediaPlayerAction extends SBAction {

    /**
     * Created eagerly in the constructor with the editor as owner; fsDialog stays null until the
     * first full-screen playback.
     */
    private MediaDialog dialog;
    private MediaDialog fsDialog;
    private MediaThingy clip;
    private Editor editor;

    public ShowMediaPlayerAction(Editor editor) {
        this.editor = editor;
        dialog = new MediaDialog(editor);
    }

    public void setClip(MediaThingy clip) {
        this.clip = clip;
    }

    public void actionPerformed(ActionEvent e) {
        if (!previewAllowed()) {
            return;
        }

        if (clip == null) {
            throw new IllegalStateException("clip should be initialized before usage");
        }

        // The wait cursors are set before the try block, so the finally block can undo them
        // whether playback succeeds or fails.
        editor.getSurfaceManager().setNeedWaitCursor(true);
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(clip);

        if (comp != null) {
            ((Component) comp).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        try {
            InputStream dataStream = clip.getThingyData().getDataAsStream();
            MimeType mimeType = clip.getMimeType();
            JmfPlayer mediaPlayer = new JmfPlayer(dataStream, mimeType);

            if (mediaPlayer == null) {
                // QuickTime is not installed
                String message = LocaleBundle.getText("sb.ui.editor.ShowMediaPlayerAction.qtNotFound");
                EducatingDialog.showNoQuickTimeMessage(editor, "sb.ui.editor.ShowMediaPlayerAction.qtNotFoundTitle", message);
            } else {
                getMediaDialog().setMediaPlayer(mediaPlayer);
            }
        } catch (MediaException qte) {
            // A MediaException is treated as an unplayable file: it is logged as a warning and the
            // user sees an invalid-file dialog, not the generic exception handler.
            Logger.getLogger(getClass()).warn("Can't play media file", qte);

            String title = LocaleBundle.getText("sb.ui.MediaFileChooser.invalidTitle"),
                  message = LocaleBundle.getText("sb.ui.MediaFileChooser.InvalidFile");

            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            return;
        } catch (IllegalArgumentException iae) {
            ExceptionHandler.handle("Bad media stream or mime type", iae);
            return;
        } catch (Exception ex) {
            ExceptionHandler.handle("Exception retrieving multimedia data", ex);
            return;
        } finally {
            if (comp != null) {
                ((Component) comp).setCursor(Cursor.getDefaultCursor());
            }

            editor.getSurfaceManager().setNeedWaitCursor(false);
        }
    }

    public String getActionKey() {
        return "action.ShowMediaPlayerAction";
    }

    /**
     * In full-screen mode the dialog is owned by the full-screen window, created once and reused;
     * otherwise the editor-owned dialog from the constructor is returned.
     */
    public MediaDialog getMediaDialog() {
        if (editor.isFullScreen()) {
            if (fsDialog == null) {
                fsDialog = new MediaDialog(editor.getFullScreenWindow());
            }
            return fsDialog;
        }

        return dialog;
    }

    /**
     * Check if user has permission to preview the multimedia file.
     * 
     * @return <tt>true</tt> - if user has permission to preview the multimedia file;
     *         <tt>false - otherwise</tt>.
     */
	protected boolean previewAllowed()
    {
		// A clip with no book, or whose book metadata DrmManager reports as owned, may always be
		// previewed.
		Selnovik selnovik = clip.getBook();
		
		if (selnovik == null || DrmManager.hasOwnership(selnovik.getBookMetadata())) {
			return true;
		}
		
        // Preview is refused only when all four conditions hold: a book state exists, DRM does not
        // grant BOOK_READ, the clip sits on a content-type page, and that page is number 3 or
        // later. For example, a clip on content page 2 is still allowed.
        if (editor.getBookState() != null &&
        	!DrmManager.bookDrmAllows(selnovik.getBookMetadata(), Level.BOOK_READ) &&
            clip.getPage().getPageType().isContentTypePage() &&
            clip.getPage().getPageNumber() >= 3) {

			return false;
		}

        return true;
    }
}
