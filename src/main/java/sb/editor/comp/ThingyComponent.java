package sb.editor.comp;

import sb.model.Thingy;

/**
 * Page item component showing a thingy.
 */
public interface ThingyComponent extends PageItemComponent {

	/**
	 * In ThingyComponentImpl this is the page item itself, cast.
	 */
	Thingy getThingy();
}
