package sb.ui.print;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import sb.model.Page;
import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.SwingSurface;

/**
 * Surface a page is rendered on for printing and print preview: nothing on it reacts to the
 * mouse or can be edited, no margins or handles are drawn, and linked text boxes are chained
 * through its own link manager.
 */
public class PrintableSurface extends SwingSurface {

	private final DefaultLinkManager linkManager;

	private int surfaceType;

	private boolean pdfPrintEven;

	private boolean defaultBinding = true;

	public PrintableSurface(Editor editor, Page page) {
		super(null, null);
		setPage(page);
		setMarginsVisible(false);
		interactionEnabled = false;
		linkManager = new DefaultLinkManager(this, editor);
	}

	/**
	 * Zoom in percent.
	 */
	public void setZoom(int percent) {
		setZoomFactor(percent / 100.0);
	}

	public int getSurfaceType() {
		return surfaceType;
	}

	public void setSurfaceType(int surfaceType) {
		this.surfaceType = surfaceType;
	}

	/**
	 * Whether the page prints as an even page of its sheet.
	 */
	public boolean isPdfPrintEven() {
		return pdfPrintEven;
	}

	public void setPdfPrintEven(boolean pdfPrintEven) {
		this.pdfPrintEven = pdfPrintEven;
	}

	/**
	 * False for magazine binding.
	 */
	public boolean isDefaultBinding() {
		return defaultBinding;
	}

	public void setDefaultBinding(boolean defaultBinding) {
		this.defaultBinding = defaultBinding;
	}

	/**
	 * Pages print at their own size: no bleed band.
	 */
	public boolean isShowBleed() {
		return false;
	}

	@Override
	public DefaultLinkManager getLinkManager() {
		return linkManager;
	}

	@Override
	public Rectangle getMarginsRect() {
		return null;
	}

	public boolean isRestricted() {
		return true;
	}

	public boolean isUndoable() {
		return false;
	}

	@Override
	protected boolean isPageItemEditable(PageItem pageItem) {
		return false;
	}

	@Override
	protected void mouseLeftPressed(MouseEvent event, Point pointOnSurface) {
	}
}
