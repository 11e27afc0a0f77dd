package sb.editor.comp;

import java.awt.Graphics;

import javax.swing.ImageIcon;

import sb.model.MediaThingy;
import sb.ui.editor.Editor;

/**
 * Box of an audio or video clip: it shows the clip kind's icon in the middle; a double click
 * plays the clip, or on an empty box opens the chooser.
 */
public abstract class MultimediaComponentBox extends ThingyComponentImpl {

	protected MultimediaComponentBox(Editor editor, MediaThingy thingy) {
		super(editor, thingy);
		// Not opaque; the icon is painted over what lies beneath.
		setOpaque(false);
		// the rubber band never sizes a media box, so a new one starts at its default size
		if (thingy != null && thingy.getWidth() == 0) {
			thingy.setWidth(getDefaultSize().width);
			thingy.setHeight(getDefaultSize().height);
		}
		// members of a group are handled by the group's click redirection
		if (thingy != null && thingy.getGroupThingy() == null) {
			addMouseListener(getListener(editor));
		}
	}

	public static MediaClipMouseListener getListener(Editor editor) {
		// A new listener on every call, so no two boxes share one.
		return new MediaClipMouseListener(editor);
	}

	public MediaThingy getMediaThingy() {
		return (MediaThingy) getThingy();
	}

	protected abstract ImageIcon getIcon();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		ImageIcon icon = getIcon();
		// Centred: a 40 pixel box with a 16 pixel icon draws it at 12. A box smaller than the icon
		// gives negative offsets and clips it on both sides.
		g.drawImage(icon.getImage(), (getWidth() - icon.getIconWidth()) / 2,
				(getHeight() - icon.getIconHeight()) / 2, null);
	}
}
