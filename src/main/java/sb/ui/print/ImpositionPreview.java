/*
 * Draws a small schematic of one printed sheet: a grid of rows by cols cells with crop marks, trim
 * boxes and page numbers, optionally rotated a quarter turn. The dialog sets rows, cols, rotation,
 * binding and page count through setters and then calls repaint; paint reads those fields on each
 * repaint. Saddle binding draws each cell as a two-page spread, with a blue fold line between the
 * last page and page 1, while other bindings draw one page labelled 1.
 */
package sb.ui.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

import sb.model.Binding;

public class ImpositionPreview extends JPanel {
	private int rows = 1;
	private int cols = 1;
	private double pageWidth = 10;
	private double pageHeight = 10;
	private boolean isRotate = false;
	private boolean isConsequitivePages = false;
	/**
	 * The defaults of 16 pages and SADDLE binding only show until the dialog first pushes real
	 * values.
	 */
	private int pageCount = 16;
	private Binding binding = Binding.SADDLE;


	public ImpositionPreview() {
		super();
		setPreferredSize(new Dimension(150, 150));
	}

	public void paint(Graphics g) {
		super.paint(g);
		final float proportion = 0.67F;
		// The transform is saved so it can be restored after the rotation, leaving later painting
		// on this Graphics unrotated.
		final AffineTransform old = ((Graphics2D)g).getTransform();
		if (isRotate) {
			((Graphics2D)g).rotate(Math.PI / 2, 0, 0);
			((Graphics2D)g).translate(0, -getWidth() + 3);
		}

		// Under saddle binding each cell holds two pages side by side, so the width is divided by
		// twice the column count.
		final int pps = Binding.SADDLE.equals(binding) ? 2 : 1;
		int pageWidth = (getWidth() - 10) / (cols * pps);
		int pageHeight = (getHeight() - 10) / rows;

		// Shrinks whichever side is too long to keep a 0.67 width-to-height ratio. For a 150 by
		// 150 panel with 1 row, 1 column and saddle binding: width 140/2 = 70, height 140; 70 <
		// 93.8, so height becomes 104. The tick size is then 11 and the cell width doubles to 140.
		if (pageWidth < pageHeight * proportion)
			pageHeight = (int) (pageWidth / proportion);
		else
			pageWidth = (int) (pageHeight * proportion);

		// The tick size comes from the single page width, before the saddle doubling, so marks
		// stay the same size under both bindings.
		final int tickSize = pageWidth / 6;
		if (binding.equals(Binding.SADDLE))
			pageWidth *= 2;

		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++) {
				g.setColor(Color.white);
				// Each cell is filled white with a 2 pixel offset; red double lines are then drawn
				// only on inner boundaries, never on the outer edge.
				g.fillRect(pageWidth * col + 2, pageHeight * row + 2, pageWidth, pageHeight);
				paintCell(g, row, col, pageWidth, pageHeight, tickSize);
				g.setColor(Color.red);
				if (col < cols - 1) { // Vertical
					g.drawLine(pageWidth * col + pageWidth, pageHeight * row,
						   pageWidth * col + pageWidth, pageHeight * row + pageHeight);
					g.drawLine(pageWidth * col + pageWidth + 1, pageHeight * row,
						   pageWidth * col + pageWidth + 1, pageHeight * row + pageHeight);
				}
				if (row < rows - 1) { // Horizontal
					g.drawLine(pageWidth * col, pageHeight * row + pageHeight,
						   pageWidth * col + pageWidth, pageHeight * row + pageHeight);
					g.drawLine(pageWidth * col, pageHeight * row + pageHeight + 1,
						   pageWidth * col + pageWidth, pageHeight * row + pageHeight + 1);
				}

			}
		// Section border
		g.setColor(Color.black);
		// Draws the black outline around the whole grid.
		g.drawRect(0, 0, pageWidth * cols + 1, pageHeight * rows + 1);
		((Graphics2D)g).setTransform(old);
	}

	public void paintCell (Graphics g, int row, int col, int cellWidth, int cellHeight, int tickSize) {
		// Draws the gray trim box inset by tickSize and short crop ticks of tickSize/2 at its
		// corners. Under saddle binding the ticks sit on both sides; in the other branch only the
		// right edge gets horizontal ticks.
		if (getBinding().equals(Binding.SADDLE)) {
			g.setColor(Color.gray);
			g.drawRect(cellWidth * col + tickSize, cellHeight * row + tickSize, cellWidth - tickSize * 2,
				   cellHeight - tickSize * 2);

			final int x = cellWidth * col;
			final int y = cellHeight * row;
			g.drawLine(x + tickSize, y, x + tickSize, y + tickSize / 2);
			g.drawLine(x + cellWidth - tickSize, y, x + cellWidth - tickSize, y + tickSize / 2);
			g.drawLine(x + tickSize, y + cellHeight, x + tickSize, y + cellHeight - tickSize / 2);
			g.drawLine(x + cellWidth - tickSize, y + cellHeight, x + cellWidth - tickSize, y + cellHeight - tickSize / 2);

			g.drawLine(x, y + tickSize, x + tickSize / 2, y + tickSize);
			g.drawLine(x, y + cellHeight - tickSize, x + tickSize / 2, y + cellHeight - tickSize);

			g.drawLine(x + cellWidth, y + tickSize, x + cellWidth - tickSize / 2, y + tickSize);
			g.drawLine(x + cellWidth, y + cellHeight - tickSize, x + cellWidth - tickSize / 2, y + cellHeight - tickSize);

			g.setColor(Color.blue);
			g.drawLine(x + cellWidth/ 2, y + tickSize + 3, x + cellWidth / 2, y + cellHeight - tickSize - 3);
			// A minimum of 15 pixels keeps the text baseline inside the cell when a small grid
			// makes tickSize tiny.
			final int vShift = Math.max(tickSize * 3, 15);
			// The outer spread of a saddle-stitched sheet shows the last page on the left and page
			// 1 on the right.
			g.drawString("" + pageCount, x + tickSize * 2, y + vShift);
			g.drawString("1", x + cellWidth / 2 + tickSize * 2, y + vShift);

		} else {
			g.setColor(Color.gray);
			g.drawRect(cellWidth * col + tickSize, cellHeight * row + tickSize, cellWidth - tickSize * 2,
				   cellHeight - tickSize * 2);

			final int x = cellWidth * col;
			final int y = cellHeight * row;
			g.drawLine(x + tickSize, y, x + tickSize, y + tickSize / 2);
			g.drawLine(x + cellWidth - tickSize, y, x + cellWidth - tickSize, y + tickSize / 2);
			g.drawLine(x + tickSize, y + cellHeight, x + tickSize, y + cellHeight - tickSize / 2);
			g.drawLine(x + cellWidth - tickSize, y + cellHeight, x + cellWidth - tickSize, y + cellHeight - tickSize / 2);

			g.drawLine(x + cellWidth, y + tickSize, x + cellWidth - tickSize / 2, y + tickSize);
			g.drawLine(x + cellWidth, y + cellHeight - tickSize, x + cellWidth - tickSize / 2, y + cellHeight - tickSize);

			g.setColor(Color.blue);
			g.drawString("1", x + tickSize * 2, y + tickSize * 3);
		}
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public double getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(double pageWidth) {
		this.pageWidth = pageWidth;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(double pageHeight) {
		this.pageHeight = pageHeight;
	}

	public boolean isRotate() {
		return isRotate;
	}

	public void setRotate(boolean rotate) {
		isRotate = rotate;
	}

	public boolean isConsequitivePages() {
		return isConsequitivePages;
	}

	public void setConsequitivePages(boolean consequitivePages) {
		isConsequitivePages = consequitivePages;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public Binding getBinding() {
		return binding;
	}

	public void setBinding(Binding binding) {
		this.binding = binding;
	}
}
