package sb.ui.print;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import sb.editor.comp.ChainEditorPane;
import sb.editor.comp.ThingyComponent;
import sb.editor.comp.border.SBBorder;
import sb.editor.comp.border.StyledSelectBorder;
import sb.model.LineStyle;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.text.view.PrintableChain;
import sb.util.FloatDimension;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SEditorPane;

/**
 * Read-only text box for printing and print preview: the pane itself is the page item
 * component, placed from the thingy's inches at its zoom, with the thingy's border and fill; a
 * linked box paints its section of the printable chain's pane.
 */
public class PrintableTextbox extends SEditorPane implements ThingyComponent {

	/**
	 * The editor passed in at construction; this class only hands it out.
	 */
	private final Editor editor;

	private final StyledSelectBorder sbBorder;

	private TextThingy thingy;

	private PrintableChain chain;

	private int order;

	private boolean selected;

	private float verticalBleedShift;

	private float horizontalBleedShift;

	public PrintableTextbox(Editor editor, TextThingy thingy) {
		this.editor = editor;
		this.thingy = thingy;
		setEditorKit(new SBEditorKit(true));
		setEditable(false);
		setOpaque(false);
		sbBorder = new StyledSelectBorder(this);
		// The border is set once here; getBorder returns this same instance, and its insets bound
		// the fill.
		super.setBorder(sbBorder);
	}

	public Editor getEditor() {
		return editor;
	}

	public Thingy getThingy() {
		return thingy;
	}

	public PageItem getPageItem() {
		return thingy;
	}

	/**
	 * Loads the thingy's text; a linked box's text is set on its chain's pane.
	 */
	public void refreshText() {
		if (chain == null) {
			// A box in a chain shows text held by the chain's pane, so its own text stays unset.
			setText(thingy.getDataAsString());
		}
	}

	/**
	 * Writes the numbers of the page the box prints on into its page number fields.
	 */
	public void processPageNumber() {
		SBDocument doc = (SBDocument) getDocument();
		// Only documents holding page number fields are updated.
		if (doc.hasPageNumber(0, doc.getLength())) {
			doc.updatePageNumbers(thingy, getSurface());
		}
	}

	public PrintableChain getChain() {
		return chain;
	}

	public void setChain(PrintableChain chain) {
		this.chain = chain;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Insets in = sbBorder.getBorderInsets(this);
		if (thingy.getBackgroundColor() != null) {
			g.setColor(thingy.getBackgroundColor());
			g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		}
		if (chain == null) {
			super.paintComponent(g);
			return;
		}
		ChainEditorPane pane = chain.getEditorPane();
		// Assumes the root view's first child is a LinkedBlockView, which Factory makes for the
		// section element.
		LinkedBlockView view = (LinkedBlockView) pane.getUI().getRootView(pane).getView(0);
		Rectangle inner = sbBorder.getInnerRectangle();
		Graphics g2 = g.create(inner.x, inner.y, inner.width, inner.height);
		// the box is taller than its section: the next section's first line must not show
		if (view.getFixedHeights() != null && order < view.getFixedHeights().length) {
			// The section height is in layout units; at a view zoom of 1.5 a section of 144 clips
			// to 216 pixels.
			g2.clipRect(0, 0, inner.width, Math.round(view.getFixedHeights()[order] * (float) view.getZoom()));
		}
		// Shifts the pane up by the heights of the earlier sections: heights 100 and 120 at zoom 2
		// put section 2's top 440 pixels up.
		g2.translate(0, -Math.round(view.getSectionStart(order) * (float) view.getZoom()));
		// the section is cut out by this box's clip: the pane's own section clip needs an active
		// editor text box, which a printed chain has not
		int visible = pane.getVisibleSection();
		pane.setVisibleSection(-1);
		pane.paint(g2);
		// Restored so the pane keeps its own section for any other painting.
		pane.setVisibleSection(visible);
		g2.dispose();
	}

	/* page item component */

	public Surface getSurface() {
		Component c = getParent();
		while (c != null && !(c instanceof Surface)) {
			c = c.getParent();
		}
		// Null when the box is not inside a Surface.
		return (Surface) c;
	}

	public float getZoomFactor() {
		return (float) getZoom();
	}

	private int toPixel(float inch) {
		// The thingy keeps inches; pixels are inches times the zoom, and toInch undoes it.
		return Ruler.inchToPixel(inch * getZoomFactor());
	}

	private float toInch(int pixel) {
		return Ruler.pixelToInch(pixel) / getZoomFactor();
	}

	/**
	 * Bounds come from the thingy's inches plus the bleed shift, not from the component's stored
	 * bounds.
	 */
	@Override
	public int getX() {
		// null while the pane is being built
		return thingy == null ? super.getX() : toPixel(thingy.getX() + horizontalBleedShift);
	}

	@Override
	public int getY() {
		return thingy == null ? super.getY() : toPixel(thingy.getY() + verticalBleedShift);
	}

	@Override
	public int getWidth() {
		return thingy == null ? super.getWidth() : toPixel(thingy.getWidth());
	}

	@Override
	public int getHeight() {
		return thingy == null ? super.getHeight() : toPixel(thingy.getHeight());
	}

	public void setPosition(int x, int y) {
		thingy.setX(toInch(x));
		thingy.setY(toInch(y));
		setLocation(x, y);
	}

	public void setWidth(int width) {
		thingy.setWidth(toInch(width));
		// super.getHeight is the stored height, since getHeight is worked out from the thingy.
		super.setSize(width, super.getHeight());
	}

	public void setHeight(int height) {
		thingy.setHeight(toInch(height));
		super.setSize(super.getWidth(), height);
	}

	@Override
	public SBBorder getBorder() {
		return sbBorder;
	}

	public LineStyle getLineStyle() {
		return thingy.getLineStyle();
	}

	public void setLineStyle(LineStyle lineStyle) {
		thingy.setLineStyle(lineStyle);
		repaint();
	}

	public Shape getOutline() {
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	public boolean isSelected() {
		return selected;
	}

	public void select() {
		selected = true;
	}

	public void deselect() {
		selected = false;
	}

	public float getMinHeight() {
		return thingy.getMinHeight();
	}

	public float getMinWidth() {
		return thingy.getMinWidth();
	}

	public FloatDimension getDefaultSize() {
		return new FloatDimension(getMinWidth(), getMinHeight());
	}

	public boolean isMovePoint(Point point) {
		return false;
	}

	public boolean isEditState() {
		return false;
	}

	public void setEditState(boolean editState) {
	}

	public void translateICPoint(Point point) {
		point.translate(getX(), getY());
	}

	public float getVerticalBleedShift() {
		return verticalBleedShift;
	}

	public void setVerticalBleedShift(float verticalBleedShift) {
		this.verticalBleedShift = verticalBleedShift;
	}

	public float getHorizontalBleedShift() {
		return horizontalBleedShift;
	}

	public void setHorizontalBleedShift(float horizontalBleedShift) {
		this.horizontalBleedShift = horizontalBleedShift;
	}
}
