package sb.ui.print;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

import org.apache.log4j.Logger;

import sb.model.Binding;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.util.IdGen;
import sb.util.ProgressIndicator;

/**
 * Class to print a book with imposition and booklet flag.
 *
 */
public class ImpositionPrinter {

    private final sb.ui.editor.Editor editor;

    protected Map<Integer, List<Page>> map = new HashMap<Integer, List<Page>>();

    protected List<Page> pages = new ArrayList<Page>();

    private List<Page> sgpages = new ArrayList<Page>();

    private double scale = 1.0d;

    private PrintSurface printSurface;

    private JFrame jftemp = new JFrame();

    /**
     * 1 inch = 72 points
     */
    private static final int POINTS_PER_INCH = 72;

    private static double printScaleFactor;

    private boolean isGenerateCover = true;

    private boolean isIncludeInsideCover = false;

    private boolean isHideBleed = false;

    private Binding binding = Binding.SADDLE;

    private boolean isBook = true;

    private boolean isSG = true;

    private boolean isRotate = false;

    private String fileName;

    private ProgressIndicator indicator;

    private int rows = 1;

    private int cols = 1;

    private static final String COVER = "-cover";

    private static final String SG = "-SG";

    public ImpositionPrinter(Editor editor, boolean isGenerateCover, boolean isIncludeInsideCover, 
            Binding binding, boolean isBook, boolean isSG, String fileName, 
            int rows, int cols, boolean isRotate, boolean isHideBleed) {
        this.editor = editor;
        this.fileName = fileName;
        this.isGenerateCover = isGenerateCover;
        this.isIncludeInsideCover = isIncludeInsideCover;
        this.rows = rows;
        this.cols = cols;
        this.binding = binding;
        this.isBook = isBook;
        this.isSG = isSG;
        this.isRotate = isRotate;
        this.isHideBleed = isHideBleed;
        init();
    }

    private void init() {
        scale = getScaling();
        reset();
    }

    /**
     * This always returns 1, so scale stays 1.0.
     */
    private static double getScaling() {
        double scale = 1d;
        return scale;
    }

    private void reset() {
        map.clear();
        pages.clear();
        sgpages.clear();
    }

    //////////////////////// Main Print Job /////////////////////////////////////
    /** setup the content pages in "book" order */
    private boolean setupPages(Selnovik selnovik) {

        selnovik.refreshPageNumbers();

        // Book pages are copied before iterating so the selnovik's own list is never changed
        // here; covers are left out when they are printed to a separate covers file.
        if (isBook) {
            Iterable<Page> bookpages = new ArrayList<Page>(selnovik.getContent().getPages());

            // for covers ...
            for (Page contentpage : bookpages) {
                PageType type = contentpage.getPageType();

                if (type.isCover() && isGenerateCover) {
                    // is cover & will generate separate cover pages, so skip
                    continue;
                } else {
                    pages.add(contentpage);
                }
            }
        }

        if (isSG && selnovik.getStudyGuide() != null) {
            // for covers ...
            for (Page p : selnovik.getStudyGuide().getPages()) {
                PageType type = p.getPageType();

                if (type.isCover() && isGenerateCover) {
                    // is cover & will generate separate cover pages, so skip
                    continue;
                } else {
                    sgpages.add(p);
                }

            }
        }

        // Add study guide pages to original and package pages
        int index = pages.size() - 2;
        for (int i = pages.size() - 1; i >= 0; i--) {
            Page page = pages.get(i);
            // find first content page from the end of original list and add
            // extension pages after last original page
            if (PageType.CONTENT_PAGE.equals(page.getPageType())) {
                index = i + 1;
                break;
            }
        }

        if (index < 0) {
            index = 0;
        }

        pages.addAll(index, sgpages);

        return true;
    }

    /** setup the cover pages in "book" order */
    private boolean setupCoverPages(Selnovik selnovik) {
        // This replaces the list rather than clearing it; the content pass has already emptied the
        // old one in mapContentToMedia.
        pages = new ArrayList<Page>();
        // setup the cover pages into a single list   
        selnovik.refreshPageNumbers();
        List<Page> bookpages;

        if (isBook) {
            bookpages = new ArrayList<Page>(selnovik.getContent().getPages());
        } else if (isSG) {
            bookpages = new ArrayList<Page>(selnovik.getStudyGuide().getPages());
        } else {
            bookpages = new ArrayList<Page>(selnovik.getContent().getPages());
        }

        // for covers ...
        for (Page contentpage : bookpages) {
            PageType type = contentpage.getPageType();

            if (type.isFront() || type.isBack()) {
                if (!type.isInsideCover()) {
                    // insert front & back cover pages before any content pages
                    pages.add(0, contentpage);
                } else if (isIncludeInsideCover) {
                    // append inside cover pages (e.g. guides) to our list
                    pages.add(pages.size(), contentpage);
                }
            }
        }
        return true;
    }

    private void mapContentToMedia() {
        // map pages to the media types (e.g. 1/2 signature pairs for saddle-bound)

        int mediacounter = 0; // assume zero-indexed media...
        // A single blank page instance is shared by every padding slot, so the same object can
        // appear several times in the map.
        Page emptypage = new Page(IdGen.page(), PageType.CONTENT_PAGE, 0);

        // ensure we have a multiple of 4 pages to print two signatures
        // for saddle-binding (NB: we use pad to fill the 4 sides of a 
        // signature)
        // make sure we have an even number
        while (pages.size() % 2 != 0) {
            pages.add(emptypage);
        }

        // make sure we have a multiple of four pages for imposed layouts
        boolean isMagazineBinding = binding.equals(Binding.SADDLE);
        // Saddle binding needs a multiple of four. For example, 10 pages are padded to 12, giving
        // three folded sheets.
        while (isMagazineBinding && pages.size() % 4 != 0) {
            pages.add(emptypage);
        }

        // now start mapping pages to their media or sheet, taking pages from
        // our input list and placing the matching pages (2 for "single" and
        // 4 for "magazine" binding) onto a front/back sheet
        while (pages.size() > 0) {
            List<Page> front = new ArrayList<Page>();
            List<Page> back = new ArrayList<Page>();

            if (isMagazineBinding) {
                // magazine-style (4-up, double-sided pages)...
                // add last and first pages to the front, and add the next
                // first page plus the next last page to the back
                front.add(pages.remove(pages.size() - 1));
                front.add(pages.remove(0));
                back.add(pages.remove(0));
                back.add(pages.remove(pages.size() - 1));
            } else {
                // single pages (2-up, front and back)
                // add first page to the front and second page to the back
                front.add(pages.remove(0));
                back.add(pages.remove(0));
            }

            // add the front and back sheets to our map for printing
            map.put(mediacounter, front);
            // Keys run 0,1,2,3…; even keys are fronts and odd keys are backs of the same sheet.
            map.put(mediacounter + 1, back);
            mediacounter += 2;
        }
    }

    /**
     * This needs at least two pages, or four when inside covers are included; otherwise remove(0)
     * throws, and print reports that as -1.
     */
    private void mapCoverToMedia() {
        int mediacounter = 0; // assume zero-indexed media...

        // place the outer cover pages as a pair onto the first sheet
        List<Page> front = new ArrayList<Page>();
        front.add(pages.remove(0));
        front.add(pages.remove(0));
        map.put(mediacounter, front);

        if (isIncludeInsideCover) {
            mediacounter++;

            front = new ArrayList<Page>();
            // add the next two pages to the same side of the sheet
            front.add(pages.remove(0));
            front.add(pages.remove(0));
            // place the "front" sheet (= page or spread) in our layout map
            map.put(mediacounter, front);
        }
    }

    public int print(Selnovik selnovik, ProgressIndicator indicator) {

        // Per-page mode and the print scale factor are set on BookPrinter statically, so they
        // affect any other print through that class.
        BookPrinter.setSinglePages(true);
        this.indicator = indicator;
        // generate list of pages into our temporary "pages" list
        setupPages(selnovik);
        // now map the pages of our list into our sheet/media map
        mapContentToMedia();
        // prepare the print buffer
        RepaintManager currentManager = RepaintManager.currentManager(jftemp);
        // Double buffering stays off while the hidden frame renders into PDF graphics, and it is
        // always switched back on in the finally block.
        currentManager.setDoubleBufferingEnabled(false);
        printSurface = new PrintSurface(editor, selnovik, null);
        jftemp.getContentPane().add(printSurface);
        jftemp.pack();
        jftemp.setVisible(false);
        printSurface.setSheets(map);

        // A single stream variable is reused for both files, so the finally block closes whichever
        // was opened last.
        OutputStream outstream = null;

        try {
            outstream = new FileOutputStream(composeBookName());

            if (binding.equals(Binding.SADDLE)) {
                printPagePairToPDF(outstream);
            } else {
                printToPDF(outstream);
            }

            if (isGenerateCover) {
                // The book stream is closed here before the variable is pointed at the covers
                // file; otherwise that stream would never be closed.
                outstream.close();
                // generate list of pages into our temporary "pages" list
                setupCoverPages(selnovik);
                // A fresh map is used so the content sheets are not mixed into the cover layout.
                map = new HashMap<Integer, List<Page>>();
                mapCoverToMedia();
                printSurface.setSheets(map);
                outstream = new FileOutputStream(composeCoversName());
                printPagePairToPDF(outstream);
            }
           
            // 0 means success and -1 means any exception; details go only to the debug log.
            return 0;

        } catch (Exception ex) {
            Logger.getLogger(ImpositionPrinter.class).debug("Exception in printPDF", ex);
            return -1;
        } finally {
            if (outstream != null) {
                try {
                    outstream.close();
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            }

            jftemp.dispose();
            currentManager.setDoubleBufferingEnabled(true);
        }
    }
    
    private String composeBookName() {
        String ext = '.' + MimeType.PDF.getPrimaryExtension();

        // build the book filename (NB: append extension if absent)
        String fn = fileName;
        // The extension is added only when absent. A study-guide-only print gets "-SG" before it.
        if (!fn.endsWith(ext)) {
            if (isBook) {
                fn += ext;
            } else if (isSG) {
                fn += SG + ext;
            }
        } else {
            if (!isBook && isSG) {
                fn = fn.substring(0, fn.length() - ext.length()) + SG + ext;
            }
        }
        return fn;
    }
    
    private String composeCoversName() {
        String ext = '.' + MimeType.PDF.getPrimaryExtension();
        String fn = fileName;

        if (fn.endsWith(ext)) {
            // This strips four characters, which is the dot plus a three-letter extension, before
            // inserting "-cover".
            fn = fn.substring(0, fn.length() - 4) + COVER + ext;
        } else {
            fn += COVER;
            if (isBook) {
                fn += ext;
            } else if (isSG) {
                fn += SG + ext;
            }
        }

        return fn;
    }

    /** prints one page per sheet, repeated over rows x cols, with crop marks */
    protected void printToPDF(OutputStream outstream) {

        try {
            printSurface.setPageColumns(1);
            PageFormat format = printSurface.getPageFormat(0);
            List<Page> sheetpages = printSurface.getSheets().get(0);
            BookPrinter.setPrintScaleFactor(1d);
            printSurface.layoutSheet(sheetpages);
            // The bleed adds 72 points, or one inch, to each dimension, split half on each side.
            // For example, a 612x792 page becomes a 684x864 cell, and a 2x2 grid gives a 1368x1728
            // sheet.
            int shift = isHideBleed ? 0 : POINTS_PER_INCH;
            float sheetWidth = (float) (format.getWidth() + shift);
            float sheetHeight = (float) (format.getHeight() + shift);

            // Every PDF page uses the size computed from page format 0, so all pages are assumed
            // to share that format.
            Rectangle r = new Rectangle(0, 0, sheetWidth * cols, sheetHeight * rows);
            Document document = new Document(r);
            PdfWriter writer = PdfWriter.getInstance(document, outstream);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            FontMapper fm = new DefaultFontMapper();
            for (int i = 0; i < printSurface.getNumberOfPages(); i++) {
                format = printSurface.getPageFormat(i);

                if (i > 0) {
                    document.setPageSize(r);

                    // Let's add a page with the same oriëntation
                    document.newPage();
                } else {
                    sheetpages = printSurface.getSheets().get(i);
                    printSurface.layoutSheet(sheetpages);
                }

                writer.setPageEmpty(false);

                // One Graphics2D covers the whole grid; each cell saves and restores the transform
                // so offsets do not build up between cells.
                Graphics2D g2 = cb.createGraphics(sheetWidth * cols, sheetHeight * rows, fm);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {

                        AffineTransform old = g2.getTransform();

                        int horizontalShift = (int) (col * sheetWidth);
                        int verticalShift = (int) (row * sheetHeight);

                        // Add a half inch
                        g2.translate(shift / 2 + 1, shift / 2 + 1);
                        g2.translate(horizontalShift, verticalShift);

                        if (isRotate) {
                            g2.rotate(Math.PI / 2, 0, 0);
                            // A quarter turn about the origin moves content into negative x; the
                            // translation brings it back into the cell.
                            g2.translate(0, -sheetWidth);
                        }
                        // Page content is drawn at 75% scale.
                        g2.scale(0.75, 0.75);
                        // Index 0 is page one, which is odd, so odd indexes are marked as even
                        // pages.
                        printSurface.setPdfPrintEven(i % 2 != 0);
                        printSurface.print(g2, format, i);

                        g2.setTransform(old);
                        // Crop marks are drawn in a transform without the bleed offset or scale,
                        // because the draw methods add shift/2 themselves.
                        g2.translate(horizontalShift,
                                verticalShift);

                        if (isRotate) {
                            g2.rotate(Math.PI / 2, 0, 0);
                            g2.translate(0, -sheetWidth);
                        }

                        // Now print the selnovik mark.
                        if (i % 2 == 0) {
                            drawOdd(g2, shift, format, false);
                        } else {
                            drawEven(g2, shift, format, false);
                        }
                        g2.setTransform(old);
                    }
                }
                g2.dispose();
                indicator.increment();
                // Stopping ends the loop early, but the document is still closed so the file stays
                // a valid PDF.
                if (indicator.isStopped()) {
                    break;
                }
            }

            document.close();

        } catch (DocumentException ex) {
            Logger.getLogger(ImpositionPrinter.class).debug("", ex);
            throw new IllegalStateException(ex);
        }
    }

    protected void printPagePairToPDF(OutputStream outstream) {
        try {
            // Progress is incremented only once per call, not once per sheet as in printToPDF.
            indicator.increment();
            if (indicator.isStopped()) {
                return;
            }
            // Printing of pages on one page
            PageFormat format = printSurface.getPageFormat(0);
            List<Page> sheetpages = printSurface.getSheets().get(0);
            BookPrinter.setPrintScaleFactor(1d);
            printSurface.layoutSheet(sheetpages);

            // Increase a half inch, magazines cover.
            int shift = isHideBleed ? 0 : POINTS_PER_INCH;

            // A sheet holds two pages side by side plus the bleed; rotation swaps width and height
            // of the whole spread.
            float sheetWidth = (float) (format.getWidth() * 2 + shift);
            float sheetHeight = (float) (format.getHeight() + shift);
            if (isRotate) {
                float tmp = sheetWidth;
                sheetWidth = sheetHeight;
                sheetHeight = tmp;
            }
            // Create the new page size

            Rectangle size = new Rectangle(0, 0, sheetWidth * cols, sheetHeight * rows);
            Document document = new Document(size);
            PdfWriter writer = PdfWriter.getInstance(document, outstream);
            document.open();

            PdfContentByte content = writer.getDirectContent();

            DefaultFontMapper fm = new DefaultFontMapper();
            for (int i = 0; i < printSurface.getNumberOfPages(); i++) {
                format = printSurface.getPageFormat(i);

                printSurface.setPdfPrintEven(true);
                printSurface.setMagazineBinding(true);
                printSurface.setPageColumns(2);

                if (i > 0) {
                    document.setPageSize(size);
                    // Let's add a page with the same oriëntation
                    document.newPage();
                } else {
                    sheetpages = printSurface.getSheets().get(i);
                    printSurface.setPageRows(1);
                    printSurface.layoutSheet(sheetpages);
                }
                writer.setPageEmpty(false);
                // SBPDFGraphics2D is built with fixed arguments here, unlike printToPDF, which
                // uses the writer's createGraphics.
                Graphics2D g2 = new SBPDFGraphics2D(content, sheetWidth * cols, sheetHeight * rows, fm, false, true, 0.3f);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {

                        int horizontalShift = (int) (col * sheetWidth);
                        int verticalShift = (int) (row * sheetHeight);

                        AffineTransform old = g2.getTransform();
                        g2.translate(shift / 2 + 1, shift / 2 + 1);
                        g2.translate(horizontalShift,
                                verticalShift);

                        if (isRotate) {
                            g2.rotate(Math.PI / 2, 0, 0);
                            g2.translate(0, -sheetWidth);
                        }

                        g2.scale(0.75, 0.75);
                        printSurface.print(g2, format, i);

                        g2.setTransform(old);
                        g2.translate(horizontalShift,
                                verticalShift);

                        if (isRotate) {
                            g2.rotate(Math.PI / 2, 0, 0);
                            g2.translate(0, -sheetWidth);
                        }

                        // Print the Selnovik mark of the even page
                        drawEven(g2, shift, format, true);

                        g2.translate(format.getWidth(), 0);
                        // Now print the Selnovik mark.
                        drawOdd(g2, shift, format, true);
                        g2.setTransform(old);
                    }
                }
                g2.dispose();
            }

            document.close();

        } catch (DocumentException ex) {
            Logger.getLogger(ImpositionPrinter.class).debug("", ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * This is static and shared across all instances.
     */
    public static double getPrintScaleFactor() {
        return printScaleFactor;
    }

    public static void setPrintScaleFactor(double scaleFactor) {
        ImpositionPrinter.printScaleFactor = scaleFactor;
    }

    /**
     * Each mark is shift*3/16 long and ends short of the trim line. With a shift of 72, the
     * vertical ticks run from 0 to 23 and the horizontal ones start 49 points past the page width.
     * With a shift of 0, every line has zero length.
     */
    private static void drawOdd(Graphics g2, int shift, PageFormat pf, boolean isCover) {
        if (!isCover) {
            // left top
            g2.drawLine(shift / 2, 0, shift / 2, shift / 2 - shift * 3 / 16);
        }
        // right top
        g2.drawLine(shift / 2 + (int) pf.getWidth(), 0, shift / 2 + (int) pf.getWidth(), shift / 2 - shift * 3 / 16);

        if (!isCover) {
            // left bottom
            g2.drawLine(shift / 2, (int) pf.getHeight() + shift, shift / 2, (int) pf.getHeight() + shift / 2 + shift * 3 / 16);
        }
        // right bottom
        g2.drawLine(shift / 2 + (int) pf.getWidth(), (int) pf.getHeight() + shift, shift / 2 + (int) pf.getWidth(), (int) pf.getHeight() + shift / 2 + shift * 3 / 16);

        // right top
        g2.drawLine((int) pf.getWidth() + shift / 2 + shift * 3 / 16, shift / 2, (int) pf.getWidth() + shift, shift / 2);

        // right bottom
        g2.drawLine((int) pf.getWidth() + shift / 2 + shift * 3 / 16, shift / 2 + (int) pf.getHeight(), (int) pf.getWidth() + shift, shift / 2 + (int) pf.getHeight());

    }

    private static void drawEven(Graphics g2, int shift, PageFormat pf, boolean isCover) {
        // left top
        g2.drawLine(shift / 2, 0, shift / 2, shift / 2 - shift * 3 / 16);
        if (!isCover) {
            // right top
            g2.drawLine(shift / 2 + (int) pf.getWidth(), 0, shift / 2 + (int) pf.getWidth(), shift / 2 - shift * 3 / 16);
        }
        // left bottom
        g2.drawLine(shift / 2, (int) pf.getHeight() + shift, shift / 2, (int) pf.getHeight() + shift / 2 + shift * 3 / 16);
        if (!isCover) {
            // right bottom
            g2.drawLine(shift / 2 + (int) pf.getWidth(), (int) pf.getHeight() + shift, shift / 2 + (int) pf.getWidth(), (int) pf.getHeight() + shift / 2 + shift * 3 / 16);
        }
        // left top
        g2.drawLine(shift / 2 - shift * 3 / 16, shift / 2, 0, shift / 2);

        // left bottom
        g2.drawLine(shift / 2 - shift * 3 / 16, shift / 2 + (int) pf.getHeight(), 0, shift / 2 + (int) pf.getHeight());
    }
}
