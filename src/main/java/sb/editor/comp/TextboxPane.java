package sb.editor.comp;

import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;

/**
 * A pane standing for a textbox's text: the text pane itself, a chain's pane or a linked panel.
 */
public interface TextboxPane {

	/**
	 * The textbox the pane stands for, whichever of the three kinds it is.
	 */
	Textbox getTextbox();

	Surface getSurface();
}
