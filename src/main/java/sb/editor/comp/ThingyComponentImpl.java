package sb.editor.comp;

import java.awt.Graphics;
import java.awt.Insets;

import sb.model.LineStyle;
import sb.model.Thingy;
import sb.ui.editor.Editor;

/**
 * Base of the components that show a thingy: colours and line style come from the thingy, the
 * background is filled inside the border and the border is drawn in the thingy's line style.
 */
public abstract class ThingyComponentImpl extends AbstractPageItemComponent implements ThingyComponent {

	protected Editor editor;

	protected ThingyComponentImpl(Editor editor, Thingy thingy) {
		super(thingy);
		this.editor = editor;
		// Null layout: any children are placed by hand.
		setLayout(null);
		if (thingy != null) {
			// A null colour keeps the component's inherited colour.
			if (thingy.getForegroundColor() != null) {
				super.setForeground(thingy.getForegroundColor());
			}
			if (thingy.getBackgroundColor() != null) {
				super.setBackground(thingy.getBackgroundColor());
			}
		}
	}

	public Editor getEditor() {
		return editor;
	}

	public Thingy getThingy() {
		return (Thingy) getPageItem();
	}

	public LineStyle getLineStyle() {
		// Null when there is no thingy, which lets GraphicsBox fall back to its default.
		return getThingy() == null ? null : getThingy().getLineStyle();
	}

	public void setLineStyle(LineStyle lineStyle) {
		getThingy().setLineStyle(lineStyle);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Background first, so the fill lies beneath whatever super paints.
		drawBordersAndFill(g);
		super.paintComponent(g);
	}

	/**
	 * Fills the area inside the border with the thingy's background colour, when it has one.
	 */
	protected void drawBordersAndFill(Graphics g) {
		if (getThingy() == null || getThingy().getBackgroundColor() == null) {
			return;
		}
		// Without a border the whole component is filled.
		Insets in = getBorder() == null ? new Insets(0, 0, 0, 0) : getBorder().getBorderInsets(this);
		g.setColor(getThingy().getBackgroundColor());
		g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}
}
