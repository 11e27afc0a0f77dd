/*
 * Lays out one printed sheet at a time as a Swing panel and serves it to the java.awt.print API as
 * both the Pageable and the Printable. The constructor derives the page grid, the pixel sizes and
 * a single PageFormat from the book layout and the dialog's paper. setSheets must then supply the
 * map from sheet index to book pages, since sheets starts null and every page count reads it. For
 * each sheet, print or printPreview clears the children and builds one PrintableSurface per book
 * page inside a holder at its grid cell. It then paints the panel through a transformed graphics
 * context. Progress text goes to listeners kept in a static list, so they are shared by every
 * instance.
 */
package sb.ui.print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import sb.model.Binding;
import sb.model.Layout;
import sb.model.Page;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.Renderer;
import sb.util.FloatDimension;
import sb.util.FontConverter;
import sb.util.ProgressListener;
import sb.util.bundle.LocaleBundle;

public class PrintSurface extends JPanel implements Pageable, Printable {
	/**
	 * Points per inch, used to turn inch sizes into the points that Paper and PageFormat expect.
	 */
	private static final double POINTS = 72.0;
	
	private static final List<ProgressListener> listeners = new LinkedList<ProgressListener>();
	private static final Logger LOGGER = Logger.getLogger(PrintSurface.class);
	private final Editor editor;
	private Paper paper = new Paper();
	private PageFormat pageformat = new PageFormat();
	/**
	 * Keys are the sheet indexes passed to print and printPreview. Each value lists the book pages
	 * on that sheet in grid order, and a null entry leaves its cell empty.
	 */
	private Map<Integer, List<Page>> sheets;
	
	private int pageZoom = 100;
	private int pageRows = 1;
	private int pageColumns = 1;
	// analogues of FloatDimension- only in pixels
	private int pageWidth;
	private int pageHeight;
	private int originalBookPageWidth;
	private int originalBookPageHeight;
	private double originalPxWidth;
	private double originalPxHeight;
	
	private int paperPxWidth;
	private int paperPxHeight;		
	/**
	 * Scale applied by paintComponent before the children paint. It is separate from pageZoom,
	 * which goes to each page surface.
	 */
	private double zoom = 1.0;
	/**
	 * flip rotates every sheet by 180 degrees, while autoflip rotates only even sheet indexes; the
	 * setters keep at most one of the two on.
	 */
	private boolean flip;
	private boolean autoflip;
	protected int pageIndex;
	private PrintDialog parentDlg;
	private boolean pdfPrintEven = true;
	private boolean magazineBinding;
	private FloatDimension sheetSize;
	
	public PrintSurface(Editor editor, Selnovik book, PrintDialog dialog) {
		if (book == null) throw new IllegalArgumentException("BookWrapper cannot be null");
		this.editor = editor;
		this.parentDlg = dialog;

		Layout layout = book.getBookMetadata().getLayout();
		// parentDlg is assigned before this call because calculateRowCols falls back to a 1x1 grid
		// when it is null.
		calculateRowCols(layout);
		pageWidth = Ruler.inchToPixel((float) layout.getWidth());
		pageHeight = Ruler.inchToPixel((float) layout.getHeight());		
		originalPxWidth = pageWidth;
		originalPxHeight = pageHeight;
		// Each book page is the layout size split across the grid, so a width of 1000 px with two
		// columns gives 500.
		originalBookPageWidth = (int) Math.round(originalPxWidth / pageColumns);
		originalBookPageHeight = (int) Math.round(originalPxHeight / pageRows);
		
		double width = dialog == null ? layout.getWidth() : dialog.getSelectedPaper().getWidth();
		double height = dialog == null ? layout.getHeight() : dialog.getSelectedPaper().getHeight();
		
		boolean twoSided = dialog != null && dialog.getBinding() == Binding.SADDLE;
		
		if (twoSided) {
			// the sheet holds several book pages side by side
			width *= pageColumns;
			height *= pageRows;
		}
				
		this.sheetSize = new FloatDimension((float) width, (float) height);
				
		paperPxWidth = Ruler.inchToPixel((float) width);
		paperPxHeight = Ruler.inchToPixel((float) height);
		
		double paperPtWidth = width * POINTS;
		double paperPtHeight = height * POINTS;
		
		// single pages are printed at the book's page size
		if (BookPrinter.isSinglePages()) {
			paperPtWidth = layout.getWidth() * POINTS;
			paperPtHeight = layout.getHeight() * POINTS;
		}
		
		// Paper is always set portrait-shaped, so a sheet wider than it is tall is swapped and
		// marked LANDSCAPE; printing to file keeps the given shape. For an 11 x 8.5 inch sheet,
		// 792 x 612 points becomes paper of 612 x 792 points in landscape.
		if (paperPtWidth < paperPtHeight || isPrintToFile()) {
			paper.setSize(paperPtWidth, paperPtHeight);
			paper.setImageableArea(0, 0, paperPtWidth, paperPtHeight);
			pageformat.setOrientation(PageFormat.PORTRAIT);
		} else {
			paper.setSize(paperPtHeight, paperPtWidth);
			paper.setImageableArea(0, 0, paperPtHeight, paperPtWidth);
			pageformat.setOrientation(PageFormat.LANDSCAPE);
		}
		pageformat.setPaper(paper);

		LOGGER.debug(layout);
		LOGGER.debug("size in inches: " + sheetSize);				
		LOGGER.debug("orientation: " + (pageformat.getOrientation() == PageFormat.LANDSCAPE ? "LANDSCAPE" : "PORTRAIT"));

		// With a null layout manager, children are placed only by the explicit bounds that
		// layoutSheet gives them.
		setLayout(null);
		setOpaque(false);
	}
	
	public void addPrintListener(ProgressListener l) {
		// A listener is added once, even if it is registered repeatedly.
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	public void removePrintListener(ProgressListener l) {
		listeners.remove(l);
	}
	
	protected void firePrintEvent(int pageNo) {
		String text = MessageFormat.format(LocaleBundle.loadText("sb.ui.print.indicator.printingpage"), String.valueOf(pageNo + 1));
		// Iterating over a copy lets a listener add or remove listeners while it is being
		// notified; the page number is shown 1-based.
		Iterable<ProgressListener> copy = new LinkedList<ProgressListener>(listeners);
		for (ProgressListener progressListener : copy) {
			if (progressListener != null) progressListener.progress(text);
		}
	}
	
	public void printPreview(int index) {
		pageIndex = index;
		removeAll();
		// A sheet index missing from the map leaves the preview empty instead of failing.
		// getPageFormat is called for its side effect of sizing the panel to the paper.
		if (getNumberOfPages() > 0) {
			if (sheets.get(index) != null) {
				getPageFormat(index);
				List<Page> sheetpages = sheets.get(index);
				layoutSheet(sheetpages, true);
			}
		}
		repaint();
	}
	
	/**
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int index) {
		LOGGER.debug("IN PrintSurface.Print()");
		// Clearing the sheets when the dialog reports an interruption makes the page count zero,
		// so this call and every later one return NO_SUCH_PAGE and the job ends. The map given to
		// setSheets is itself emptied.
		if (parentDlg != null && parentDlg.isInterrupted()) sheets.clear();
		
		if (index >= getNumberOfPages()) {
			return Printable.NO_SUCH_PAGE;
		}
		pageIndex = index;
		long time1 = System.currentTimeMillis();
		removeAll();
		firePrintEvent(index);
		long time2 = System.currentTimeMillis();
		LOGGER.debug("time to prepare surface: " + (time2 - time1) + " ms");

		time1 = System.currentTimeMillis();
		List<Page> sheetpages = sheets.get(index);
		// Sheet 0 with no page list still prints as a blank page, while any other missing sheet
		// ends the job.
		if (sheetpages == null) {
			if (index > 0) return Printable.NO_SUCH_PAGE;
		} else {
			layoutSheet(sheetpages);
		}
		time2 = System.currentTimeMillis();
		LOGGER.debug("time to add book pages to sheet: " + (time2 - time1) + " ms");
		
		time1 = System.currentTimeMillis();		
		Graphics2D g2d = (Graphics2D) graphics;
		
		// flip alternate sheets
		if (flip || (autoflip && index % 2 == 0)) {
			// Rotation is about the centre of the imageable area and is applied before the
			// translate, so the turned sheet stays on the paper.
			Point center = new Point((int) (pageFormat.getImageableX() + pageFormat.getImageableWidth() / 2.0), (int) (pageFormat.getImageableY() + pageFormat.getImageableHeight() / 2.0));
			g2d.rotate(Math.PI, center.x, center.y);
		}
		
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// The imageable size in points is converted to inches and then to pixels. Dividing that by
		// the panel size in points gives the scale that fits the panel to the paper.
		double pw = (paper.getImageableWidth() / POINTS);
		double ph = (paper.getImageableHeight() / POINTS);
		pw = Ruler.inchToPixel((float) pw);
		ph = Ruler.inchToPixel((float) ph);
		
		double sx = pw / (Ruler.pixelToInch(getWidth()) * POINTS);
		double sy = ph / (Ruler.pixelToInch(getHeight()) * POINTS);
		
		// Single pages use a fixed DPI-to-points ratio, and with no dialog no scaling is done; the
		// later check wins when both hold.
		if (BookPrinter.isSinglePages()) {
			sx = FontConverter.DPI / 72.0f;
			sy = FontConverter.DPI / 72.0f;
		}
		
		if (parentDlg == null) {
			sx = sy = 1.0;
		}
		
		g2d.scale(sx, sy);
		
		time2 = System.currentTimeMillis();
		LOGGER.debug("time to rotate, center and scale graphics context: " + (time2 - time1) + " ms");
		
		time1 = System.currentTimeMillis();
		// g2d and graphics are the same object, so the rotation, translation and scale set above,
		// plus the zoom scale applied in paintComponent, all carry into print.
		paintComponent(g2d);
		print(graphics); // paints the child components as well
		time2 = System.currentTimeMillis();
		LOGGER.debug("time to paint page to graphics context: " + (time2 - time1) + " ms");
		
		return Printable.PAGE_EXISTS;
	}

	/**
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	public int getNumberOfPages() {
		// print only accepts indexes below the entry count, so a sheet key at or above that count
		// is never printed.
		return sheets.size();
	}

	/**
	 * @see java.awt.print.Pageable#getPageFormat(int)
	 */
	public PageFormat getPageFormat(int index) {
		pageIndex = index;
		
		//FIXME why do we swap pixel-width/pixel-height?
		if (paperPxWidth < paperPxHeight || isPrintToFile()) {
			JComponent component = this;
			component.setBounds(0,0,paperPxWidth,paperPxHeight);
		} else {
			JComponent component = this;
			component.setBounds(0,0,paperPxHeight,paperPxWidth);
		}
		// The same PageFormat instance is returned for every index.
		return pageformat;
	}
	
	private boolean isPrintToFile() {
		// Having no dialog counts as printing to file.
		return parentDlg == null || parentDlg.isPrintToFile();
	}

	
	/**
	 * @see java.awt.print.Pageable#getPrintable(int)
	 */
	public Printable getPrintable(int index) {
		pageIndex = index;
		return this;
	}

	/**
	 * Saddle binding gives two columns in one row. Single-page printing or having no dialog forces
	 * one page per sheet.
	 */
	protected void calculateRowCols(Layout layout) {
		pageRows = 1;
		pageColumns = 1;
		if (layout.getBinding().equals(Binding.SADDLE)) {
			pageColumns = 2;
		}
		if (BookPrinter.isSinglePages()) {
			pageRows = 1;
			pageColumns = 1;
		}
		if (parentDlg == null) {
			pageRows = 1;
			pageColumns = 1;
		}
	}
	
	public void layoutSheet(List<Page> sheetpages) {
		this.layoutSheet(sheetpages, false);
	}
	
	private void layoutSheet(List<Page> sheetpages, boolean preview) {
		Renderer renderer = editor == null? new Renderer(null): editor.getRenderer();
		// Skipped pages still advance i, so each later page keeps its own grid cell.
		for (int i = 0; i < sheetpages.size(); i++) {
			Page page = sheetpages.get(i);
			if (page == null || page.getBooklet() == null) continue;
			
			PrintableSurface surface = new PrintableSurface(editor, page);
			
			// only the first page of a sheet takes the even-page flag
			surface.setPdfPrintEven(pdfPrintEven && i == 0);
			
			surface.setDefaultBinding(!magazineBinding);
			surface.setZoom(pageZoom);
			surface.setOpaque(false);
			
			if (preview) surface.setSurfaceType(5);
			
			renderer.renderPrintSurface(surface, page);
			
			Point pagepoint = getPageLocation(i);
			// The surface fills its holder from the origin, and the holder carries the grid
			// position.
			surface.setBounds(0, 0, pageWidth, pageHeight);
			
			JComponent pageHolder = new BookPageHolder();
			pageHolder.setLayout(null);
			pageHolder.setOpaque(false);
			pageHolder.setBounds(pagepoint.x, pagepoint.y, pageWidth, pageHeight);
			pageHolder.add(surface);
			this.add(pageHolder);
		}
	}
	
	/**
	 * Pages fill the grid row by row: with two columns, index 3 is column 1, row 1, placed at
	 * (pageWidth, pageHeight).
	 */
	private Point getPageLocation(int pageonsheet) {
		Point retPoint = new Point(0, 0);
		int column = (pageonsheet) % pageColumns;
		int row = (pageonsheet) / pageColumns;		
		retPoint.x = column * pageWidth;
		retPoint.y = row * pageHeight;
		return retPoint;
	}
	
	public void setZoom(double z) {
		zoom = z;
	}
	
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		// Preview and sheet selection get a white background, painted before the zoom so it covers
		// the unscaled panel. Printing leaves the panel transparent.
		if (parentDlg != null && (parentDlg.isPreview || parentDlg.isSelectSheets)) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g2d.scale(zoom, zoom);
		super.paintComponent(g);
	}
	
	public void setFlip(boolean f) {
		flip = f;
		autoflip = false;
	}
	
	public void setAutoFlip(boolean f) {
		autoflip = f;
		flip = false;
	}
	
	/**
	 * Width of the full grid in pixels, pageWidth times the number of columns.
	 */
	public int getPageWidth() {
		return pageWidth * pageColumns;
	}

	public int getPageHeight() {
		return pageHeight * pageRows;
	}
	
	public int getPageRows() {
		return pageRows;
	}
	
	public int getPageColumns() {
		return pageColumns;
	}
	
	public Map<Integer,List<Page>> getSheets() {
		return sheets;
	}
	
	public void setSheets(Map<Integer,List<Page>> map) {
		sheets = map;
	}
	
	public void setPageRows(int rows) {
		this.pageRows = rows;
	}
	
	public void setPageColumns(int cols) {
		this.pageColumns = cols;
	}

	public boolean isPdfPrintEven() {
		return pdfPrintEven;
	}
	
	public void setPdfPrintEven(boolean pdfPrintEven) {
		this.pdfPrintEven = pdfPrintEven;
	}
	
	public boolean isMagazineBinding() {
		return magazineBinding;
	}
	
	public void setMagazineBinding(boolean magazineBinding) {
		this.magazineBinding = magazineBinding;
	}
	
	public FloatDimension getSheetSize() {
		// A new object is returned, so changes made by callers do not reach the stored size.
		return new FloatDimension(sheetSize.width, sheetSize.height);
	}
	
	/**
	 * Wraps one page surface at its grid position. When the preview flag is set, it paints its
	 * children scaled by hScale and vScale and then restores the previous transform, so siblings
	 * painted after it are unaffected.
	 */
	private static class BookPageHolder extends JPanel {
		private boolean isPreview;
		private double vScale = 1.0;
		private double hScale = 1.0;

		public void paint(Graphics g) {
			if (isPreview) {
				Graphics2D g2d = (Graphics2D) g;
				AffineTransform oldTransform = g2d.getTransform();
				g2d.scale(hScale, vScale);
				super.paint(g);
				g2d.setTransform(oldTransform);
			} else {
				super.paint(g);
			}
		}

		public boolean isPreview() {
			return isPreview;
		}

		public void setPreview(boolean isPreview) {
			this.isPreview = isPreview;
		}
	}
}
