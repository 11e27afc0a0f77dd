package sb.editor.comp;

import java.awt.Color;

import sb.ui.surface.Surface;

/**
 * A component placed on a surface.
 */
public interface SurfaceComponent {

	/**
	 * The other methods match java.awt.Component's, so a Component subclass implements them as
	 * they are.
	 */
	Surface getSurface();

	int getX();

	int getY();

	int getWidth();

	int getHeight();

	Color getForeground();
}
