/*
 * Audio clip box: it hands its icon, loaded once and shared, to the media box base, which centres
 * it and handles clicks.
 */
package sb.editor.comp;

import javax.swing.ImageIcon;

import sb.model.MediaThingy;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * Box of an audio clip.
 */
public class AudioBox extends MultimediaComponentBox {

	private static final ImageIcon ICON = LocaleBundle.loadImageIcon("audio16");

	public AudioBox(Editor editor, MediaThingy thingy) {
		super(editor, thingy);
	}

	@Override
	protected ImageIcon getIcon() {
		return ICON;
	}
}
