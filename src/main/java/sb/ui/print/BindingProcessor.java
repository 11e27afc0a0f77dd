/*
 * Lays out the printer's page list on sheets for the different binding styles. A sheet is a list
 * of page slots filled row by row, and each sheet goes to printer.addSheet with a running index.
 * Except for foldBinding and proofBinding, the methods use up printer.getPages() in place until it
 * is empty. getRowsAndColumns maps pages per sheet to a grid, and padToNumberOfPages appends blank
 * pages first where a method needs whole groups. Single-page mode forces a 1 by 1 grid.
 */
package sb.ui.print;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import sb.model.Binding;
import sb.model.Page;
import sb.model.PageType;
import sb.util.IdGen;

class BindingProcessor {

	
	/**
	 * Estimates the sheet count. With 7 pages at 4 per sheet, SADDLE gives ceil(8/4*2) = 4 and
	 * PERFECT gives ceil(8/4) = 2. Any other binding gives 0.
	 */
	public static int getMediaCount(Binding bindingType, BookPrinter printer) {
		if (BookPrinter.isSinglePages()) {
			return printer.getPages().size();
		}
		int mediaCounter = 0;
		if (bindingType.equals(Binding.SADDLE)) {
			mediaCounter = (int) Math.ceil(((printer.getPages().size()+1)/(double)printer.dialog.getPagePerSheet())*2);
		} else if (bindingType.equals(Binding.PERFECT)) {
			mediaCounter = (int) Math.ceil((double)(printer.getPages().size()+1)/(double)printer.dialog.getPagePerSheet());
		}
		return mediaCounter;
	}
	
	/**
	 * Splits the pages in order into groups of pagesPerSheet without removing them from the list.
	 * With 5 pages at 4 per sheet, sheet 0 gets pages 0 to 3 and sheet 1 gets page 4 followed by
	 * three nulls.
	 */
	protected static void foldBinding(BookPrinter printer) {
		
		int i = 0;
		int mediacounter = 0;
		while (i < printer.getPages().size()) {
			List<Page> pages = new ArrayList<Page>(printer.getPagesPerSheet());
			for (int j = 0; j < printer.getPagesPerSheet() && i < printer.getPages().size(); j++, i++) {
				pages.add(printer.getPages().get(i));	
			}
			
			if (pages.size() < printer.getPagesPerSheet()) {
				int diff = printer.getPagesPerSheet() - pages.size();
				
				for (int j = 0; j < diff; j++) {
					pages.add(null);
				}
			}
			
			printer.addSheet(mediacounter, pages);
			mediacounter++;
		}
	}

	protected static void bookBinding(BookPrinter printer) {
		int mediacounter = 0;
		Dimension rowsCols = getRowsAndColumns(printer);
		int rows = rowsCols.height; 
		int cols = rowsCols.width;
		
		// Padding to twice the pages per sheet means each pass has a full front and back to fill.
		padToNumberOfPages(printer, printer.getPagesPerSheet() *2);
		Page emptypage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);

		while (printer.getPages().size() > 0) {
			List<Page>front = new ArrayList<Page>(printer.getPagesPerSheet());
			List<Page>back = new ArrayList<Page>(printer.getPagesPerSheet());
			for (int ii = 0; ii < printer.getPagesPerSheet(); ii++) {
				front.add(ii, emptypage);
				back.add(ii, emptypage);
			}

			// for each row, take two cols sets and alternate sides
			int count = 0;
			for (int ii = 0; ii < rows; ii++) {
				for (int jj = 0; jj < cols; jj++) {
					// Each pair of columns in a row forms a group of four pages. For jj even, posF
					// = group*4+3; for jj odd, posF = group*4. A single column takes the first remaining
					// page.
					int group = (int)((double)(ii * cols) / 2) + (int) Math.floor(((double) jj) / 2);
					int posF = (cols == 1) ? 0 : (group * 4)+ (3 - (jj % 2)*3 );

					// front
					if (posF < printer.getPages().size()) {
						front.set(count, printer.getPages().get(posF));
					}

					int posB;
					// Back pages alternate between one before and one after the front page,
					// depending on the running cell count; a single column always takes the next page.
					if ((count % 2) == 0 && cols > 1) {
						posB = posF - 1;
					} else {
						posB = posF + 1;
					}

					if (posB < printer.getPages().size()) {
						back.set(ii * cols + (cols - jj - 1), printer.getPages().get(posB));
					}
					count++;
				}
			}

			// The placed pages are removed by equality, so the next pass indexes from 0 again over
			// the pages that remain.
			printer.getPages().removeAll(front);
			printer.getPages().removeAll(back);
			printer.addSheet(mediacounter, front);
			printer.addSheet(mediacounter + 1, back);

			mediacounter = mediacounter + 2;
		}
	}

	/**
	 * Builds saddle-stitched sheets by taking pages alternately from the end and the start of the
	 * list. For 4 pages on a 1 by 2 grid, front is p3,p0 and back is p1,p2. Returns the number of
	 * sheets added, two per pass.
	 */
	protected static int magazineBinding (BookPrinter printer) {
		int mediacounter = 0;
		Dimension rowsCols = getRowsAndColumns(printer);
		int rowCount = rowsCols.height;
		int colCount = rowsCols.width;
		
		padToNumberOfPages(printer, 4);
		Page emptypage = new Page(IdGen.page(), PageType.CONTENT_PAGE, 0);
		while (printer.getPages().size() > 0) {
			List <Page>front = new ArrayList <Page>(printer.getPagesPerSheet());
			List <Page>back = new ArrayList <Page>(printer.getPagesPerSheet());
			for (int ii = 0; ii < printer.getPagesPerSheet(); ii++) {
				front.add(ii, emptypage);
				back.add(ii, emptypage);
			}

			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					int posF = row * colCount + col;
					int posB = (row + 1) * colCount - col - 1;
					if (printer.getPages().size() > 0) {
						front.set(posF, printer.getPages().remove(printer.getPages().size() - 1));
						if (printer.getPages().size() > 0) {
							back.set(posB, printer.getPages().remove(printer.getPages().size() - 1));
						}
						// This skips to the next column so the same cell pair gets the page taken
						// from the start of the list; the loop's own increment then moves past it.
						col++;
					}

					if (col < colCount && printer.getPages().size() > 0) {
						posF = row * colCount + col;
						posB = (row + 1) * colCount - col - 1;
						front.set(posF, printer.getPages().remove(0));
						if (printer.getPages().size() > 0) {
							back.set(posB, printer.getPages().remove(0));
						}
					}
				}
			}
			printer.addSheet(mediacounter, front);
			printer.addSheet(mediacounter + 1, back);
			mediacounter = mediacounter + 2;
		}
		return mediacounter;
	}
	
	
	/**
	 * Keeps only pages whose booklet is a book or a study guide and fills one-sided sheets in
	 * reading order. The sheet index grows by one per sheet, and the printer's own list is left
	 * unchanged.
	 */
	protected static void proofBinding(BookPrinter printer) {
		Dimension rowsCols = getRowsAndColumns(printer);
		int rows = rowsCols.height; 
		int cols = rowsCols.width;
		
		if(BookPrinter.isSinglePages()) {
			rows = 1;
			cols = 1;
		}
		
		
		Page emptyPage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
		Page temp = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);

		int sheetNumber = 0;
		List<Page> bookPages = new ArrayList<Page>();
		List<Page> sgPages = new ArrayList<Page>();
		
		for(Page page : printer.getPages()) {
			if((page.getBooklet() != null && page.getBooklet().isBook())) {
				bookPages.add(page);
			}else if((page.getBooklet() != null && page.getBooklet().isStudyGuide())) {
				sgPages.add(page);
			}
		}
		
		// Study-guide pages go before the first inside-back-cover book page. If there is none,
		// they go before the last two book pages; for example, with 10 book pages they are
		// inserted at index 8.
		int bookMatterIndex = Math.max(0, bookPages.size() - 2);
		for (int i = 0; i < bookPages.size(); i++) {
			Page p = bookPages.get(i);
			if (PageType.INSIDE_BACK_COVER.equals(p.getPageType())) {
				bookMatterIndex = i;
				break;
			}
		}
		bookPages.addAll(bookMatterIndex, sgPages);
		
		while (bookPages.size() > 0) {

			List<Page>sheet = new ArrayList<Page>(printer.getPagesPerSheet());

			for (int ii = 0; ii < printer.getPagesPerSheet(); ii++) {
				sheet.add(ii, emptyPage);
			}

			for (int ii = 0; ii < rows; ii++) {
				for (int jj = 0; jj < cols; jj++) {
					if (bookPages.size() > 0) {
						sheet.set((ii * cols) + jj, bookPages.remove(0));
					}
				}
			}

			printer.addSheet(sheetNumber,  sheet);
			sheetNumber = sheetNumber + 1;
		}
	}


	/**
	 * For each row, the next cols pages fill that row on the front and the following cols pages
	 * fill the same row on the back, both left to right. On a 2 by 2 grid, p0,p1 go to the front
	 * and p2,p3 to the back for row 0. The grid size comes from rows times cols, not from
	 * getPagesPerSheet.
	 */
	protected static void perfectBinding (BookPrinter printer) {
		Dimension rowsCols = getRowsAndColumns(printer);
		int rows = rowsCols.height; 
		int cols = rowsCols.width;

		int pps = rows*cols;
		
		Page emptyPage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);

		int sheetNumber = 0;
		while (printer.getPages().size() > 0) {
			List <Page>front = new ArrayList <Page>(pps);
			List <Page>back = new ArrayList <Page>(pps);

			for (int ii = 0; ii < pps; ii++) {
				front.add(ii, emptyPage);
				back.add(ii, emptyPage);
			}

			for (int ii = 0; ii < rows; ii++) {
				for (int jj = 0; jj < cols; jj++) {
					if (printer.getPages().size() > 0) {
						front.set(ii*cols+jj, printer.getPages().remove(0));
					}
				}

				for (int jj = 0; jj < cols; jj++) {
					if (printer.getPages().size() > 0) {
						back.set(ii*cols+jj,  printer.getPages().remove(0));
					}
				}
			}

			printer.addSheet(sheetNumber, front);
			printer.addSheet(sheetNumber + 1, back);

			sheetNumber = sheetNumber + 2;
		}
	}

	
	private static Dimension getRowsAndColumns(BookPrinter printer) {
		Dimension dim = new Dimension();
		if(BookPrinter.isSinglePages()) {
			dim.height = 1;
			dim.width = 1;
			return dim;
		}
		
		// Any other pages-per-sheet value leaves both rows and columns at zero.
		switch (printer.getPagesPerSheet()) {
		case 1: 
			dim.height = 1; dim.width = 1;
			break;
		case 2: 
			dim.height = 1; dim.width = 2;
			break;
		case 4: 
			dim.height = 2; dim.width = 2;
			break;
		case 8: 
			dim.height = 2; dim.width = 4;
			break;
		}
		return dim;
	}
	
	/**
	 * Adds a new blank content page until the count is a multiple of padToPages; a count that is
	 * already a multiple gets nothing.
	 */
	private static void padToNumberOfPages(BookPrinter printer, int padToPages) {
		int numberofpages = printer.getPages().size();
		while ((numberofpages % padToPages) != 0) {
			Page emptypage = new Page(IdGen.page(), PageType.CONTENT_PAGE, 0);
			numberofpages++;

			// With covers, each blank is inserted just ahead of the last two pages so those stay
			// at the end. For example, 6 pages padded to 8 places blanks at indexes 4 and 5.
			if (printer.printcovers) {
				if (numberofpages - 3 >= 0) {
					printer.getPages().add(numberofpages - 3, emptypage);
				} else {
					printer.getPages().add(emptypage);
				}
			} else {
				printer.getPages().add(emptypage);
			}
		}
	}
	
	/**
	 * Pairs consecutive pages: the even one goes on the front and the odd one goes on the back,
	 * mirrored horizontally. On a 2 by 2 grid, the front is p0,p2,p4,p6 and the back is
	 * p3,p1,p7,p5.
	 */
	protected static void coverBinding(BookPrinter printer) {
		int mediacounter = 0;

		Dimension rowsCols = getRowsAndColumns(printer);
		int rows = rowsCols.height;
		int cols = rowsCols.width;

		Page emptypage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);

		List <Page>front = new ArrayList <Page>(printer.getPagesPerSheet());
		List <Page>back = new ArrayList <Page>(printer.getPagesPerSheet());
		while (printer.getPages().size() > 0) {

			// front and back are emptied at the end of every pass, so add fills them again from
			// index 0.
			for (int ii = 0; ii < printer.getPagesPerSheet(); ii++) {
				front.add(ii, emptypage);
				back.add(ii, emptypage);
			}

			// for each row, take two cols sets and alternate sides
			int count = 0;
			for (int ii = 0; ii < rows; ii++) {
				for (int jj = 0; jj < cols; jj++) {
					int posF = ((ii*cols)+jj)*2;
					// front
					if (posF < printer.getPages().size()) {
						front.set(count, printer.getPages().get(posF));
					}
					
					int posB = posF+1;
					if (posB < printer.getPages().size()) {
						back.set(ii*cols+cols-jj-1, printer.getPages().get(posB) );
					}
					count++;
				}
			}

			// Clear the pages
			for (int ii = 0; ii < rows*cols*2; ii++) {
				if (printer.getPages().size() > 0) {
					printer.getPages().remove(0);
				}
			}
			
			// Add the pages
			printer.addSheet(mediacounter, new ArrayList <Page>(front));
			printer.addSheet(mediacounter + 1, new ArrayList <Page>(back));
		
			// clear the front and back
			front.clear();
			back.clear();

			mediacounter = mediacounter + 2;
		}
	}
	
}
