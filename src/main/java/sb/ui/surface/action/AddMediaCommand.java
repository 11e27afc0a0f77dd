/*
 * Adds an audio or video item whose kind comes from the constructor's type. createThingy names the
 * new media item from that kind, the base flow sets it up and inserts it, and postAdd frames the
 * placed component with a raised bevel border.
 */
package sb.ui.surface.action;

import java.awt.Point;

import javax.swing.BorderFactory;

import sb.editor.comp.PageItemComponent;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class AddMediaCommand extends AddCommand {

    private final int type;

    public AddMediaCommand(Editor editor, Surface surface, Point point, int type) {
        this(editor, surface, null, point, type);
    }

    public AddMediaCommand(Editor editor, Surface surface, Page page,
                                                      Point point, int type) {
        super(editor, surface, page, point);
        this.type = type;
    }

    public void postAdd(PageItemComponent pic) {
        pic.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    protected Thingy createThingy() {
        MediaThingy media = new MediaThingy(IdGen.thingy(), type);
        media.setName(getDefaultName(media));
        return media;
    }

    /**
     * Any media that does not report itself as audio gets the video label, so there is no separate
     * fallback name.
     */
    protected String getDefaultName(MediaThingy media) {
        String mediaName;
        if (media.isAudio()) {
            mediaName = LocaleBundle.loadText("lbl.InteractiveCompName.Audio");
        }
        else {
            mediaName = LocaleBundle.loadText("lbl.InteractiveCompName.Video");
        }
        return mediaName;
    }
}
