/*
 * Supplies the video-specific parts a MediaFileChooser asks for: a localized title and size-limit
 * text, a video icon, a fixed list of MIME types, and an extension lookup under the "video"
 * category.
 */
package sb.ui;

import javax.swing.ImageIcon;

import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * Class providing a convenient video file chooser extended from the <code>MediaFileChooser</code> class.
 */

public class VideoFileChooser extends MediaFileChooser
{

    /**
     * Static and returned as is by getMimeTypes, so changing an element changes the list every
     * instance of this class returns.
     */
    protected static final MimeType[] mimeTypes = new MimeType[] { MimeType.MPEG, MimeType.MP4, MimeType.MOV,
            MimeType.QT, MimeType.AVI, MimeType.GPP, MimeType.SWF, MimeType.OGG, MimeType.OGV };

    /**
     * Class constructor.
     */
    public VideoFileChooser(Editor editor)
    {
        super(editor);
    }

    @Override
    protected String getTitle()
    {
        return LocaleBundle.loadText("sb.ui.VideoFileChooser.title");
    }

    @Override
    protected ImageIcon getMediaIcon()
    {
        return LocaleBundle.loadImageIcon("video16");
    }

    @Override
    protected MimeType[] getMimeTypes()
    {
        return mimeTypes;
    }

    @Override
    public String getFileSizeLimitText()
    {
        return LocaleBundle.loadText("Video.FileSize.Limit");
    }

    @Override
    protected MimeType getMimeType(String extn)
    {
        // The extension is passed unchanged, paired with the fixed category "video".
        return MimeType.get(extn, "video");
    }
}
