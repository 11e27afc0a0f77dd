/*
 * Sets the contract for a component that shows a page item on a surface. It covers selection,
 * border and line style, pixel position and size, zoom, minimum and default sizes, edit state, and
 * vertical and horizontal bleed shifts.
 */
package sb.editor.comp;

import java.awt.Point;
import java.awt.Shape;

import javax.swing.border.Border;

import sb.editor.comp.border.SBBorder;
import sb.model.LineStyle;
import sb.model.PageItem;
import sb.util.FloatDimension;

public interface PageItemComponent extends SurfaceComponent {
     /**
      * Interface fields are implicitly public, static and final, so these act as shared constants
      * for every implementation.
      */
     static final int BORDER_WIDTH = 0;

     static final float MIN_SIZE = 0.28f;

	PageItem getPageItem();

	SBBorder getBorder();

	void select();

	void deselect();

	LineStyle getLineStyle();

	void setLineStyle(LineStyle lineStyle);

	void setPosition(int x, int y);

	float getZoomFactor();

	boolean isSelected();

	Shape getOutline();

	float getMinHeight();

	float getMinWidth();

	FloatDimension getDefaultSize();

	void setWidth(int width);

	void setHeight(int height);

	/**
	 * Tells whether a point counts as a point that moves the component; ImageBox accepts any point
	 * inside its bounds.
	 */
	boolean isMovePoint(Point point);

	boolean isEditState();

	void setEditState(boolean editState);

	void setBorder(Border border);

	void setVisible(boolean editMode);

	void translateICPoint(Point point);

	void setEditable(boolean editable);

	float getVerticalBleedShift();

	void setVerticalBleedShift(float verticalBleedShift);

	float getHorizontalBleedShift();

	void setHorizontalBleedShift(float horizontalBleedShift);

}
