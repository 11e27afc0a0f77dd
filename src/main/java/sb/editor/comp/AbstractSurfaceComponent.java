package sb.editor.comp;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;

import sb.editor.comp.border.SBBorder;
import sb.ui.surface.Surface;
import sb.ui.surface.rubberband.ShapeUtil;

/**
 * Abstract superclass of SurfaceComponent implementations.
 *
 */
public abstract class AbstractSurfaceComponent extends JComponent
		implements SurfaceComponent {

	/**
	 * is this component presently selected?
	 */
	protected boolean selected;

	/**
	 * Reused and reshaped in place by getOutline, so callers holding the returned shape see it
	 * change.
	 */
	protected Shape outline = new Rectangle();

	protected SBBorder border;


        protected AbstractSurfaceComponent(){
            
        }

	/**
	 * Refreshes the outline to the current bounds on every call, keeping it in step with zoom and
	 * bleed shift.
	 */
	public Shape getOutline() {
		ShapeUtil factory = ShapeUtil.get( outline );
               
		Rectangle bounds = new Rectangle(getX(), getY(), getWidth(), getHeight());
		factory.set(outline, bounds);
                
		return outline;
	}

	public boolean isSelected() {
		return selected;
	}

	public void select() {
		this.selected = true;
	}

	public void deselect() {
		this.selected = false;
		// The repaint area is padded by 10 pixels each side so selection decoration drawn outside
		// the bounds is cleared.
		if (getParent() != null)
			getParent().repaint(getX() - 10, getY() - 10, getWidth() + 20, getHeight() + 20);
	}

	public SBBorder getBorder() {
		return border;
	}

	public void setBorder(SBBorder b) {
		this.border = b;
	}

	public void setOutline(Shape outline) {
		this.outline = outline;
	}

	/**
	 * Walks up the ancestor chain, so a component nested inside intermediate containers still
	 * finds its surface; null when detached.
	 */
	public Surface getSurface() {
		Component component = getParent();
		while (component != null) {
			if (component instanceof Surface)
				return (Surface) component;
			component = component.getParent();
		}
		return null;
	}

	/**
	 * Get the zoom factor. We look for the first component on the
	 * component tree that defines a zoom factor to the ancestor. This must be a
	 * component that implements Surface; without one the factor is 1.
	 */
	public float getZoomFactor() {
		Surface surface = getSurface();
		// A detached component uses zoom 1, so inch and pixel conversions then use unscaled ruler
		// values.
		if (surface == null)
			return 1;
		return (float) surface.getZoomFactor();
	}
}
