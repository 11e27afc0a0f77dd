package sb.editor.comp.border;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;

import sb.editor.comp.PageItemComponent;

/**
 * Border of a surface component; the band between the component's edge and the inner rectangle
 * is the grab area for moving it.
 */
public abstract class SBBorder extends AbstractBorder {

	protected Component borderComponent;

	protected SBBorder(PageItemComponent borderComponent) {
		// Stored as a Component for its size; an argument that is not a Component fails this cast.
		this.borderComponent = (Component) borderComponent;
	}

	/**
	 * The area inside the border, in the component's own coordinates.
	 */
	public Rectangle getInnerRectangle() {
		Insets in = getBorderInsets(borderComponent);
		// Clamped at zero: a component 6 pixels wide with insets of 4 and 4 gives width 0, not -2.
		return new Rectangle(in.left, in.top,
				Math.max(0, borderComponent.getWidth() - in.left - in.right),
				Math.max(0, borderComponent.getHeight() - in.top - in.bottom));
	}

	/**
	 * True for a point of the component that lies in the border band.
	 */
	public boolean isBorderPoint(Point p) {
		Rectangle outer = new Rectangle(0, 0, borderComponent.getWidth(), borderComponent.getHeight());
		// A point outside the component is never a border point.
		return outer.contains(p) && !getInnerRectangle().contains(p);
	}
}
