/*
 * Draws one print sheet as a small thumbnail: a bordered white card split into a rows-by-columns
 * grid of page cells, each filled with its colour and labelled with its page number. The grid
 * shape and orientation come from the owning PreviewThumbnails. Page numbers, types and colours
 * live in parallel arrays indexed row * columns + column, which callers fill through the getters.
 * Clicking the thumbnail makes its sheet current, renders that sheet's preview and updates the
 * parent dialog's toolbar and scroll pane.
 */
package sb.ui.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sb.util.bundle.LocaleBundle;

public class ThumbData extends JPanel {

    /**
     * Sheet this thumbnail stands for, passed to the print surface and the dialog on click.
     */
    private int sheetNumber;
    /**
     * Codes read by drawPn: 0 for an empty cell, -1 to -4 for the four covers, and positive values
     * for ordinary page numbers.
     */
    private int[] pageNumbers;
    private int[] pageTypes;
    private Color[] pageColors;
    private PreviewThumbnails thumbnails;

    public ThumbData(PreviewThumbnails previewThumbnails, int sn) {
        super();
        thumbnails = previewThumbnails;
        sheetNumber = sn;
        // TODO make array of pn dynamic
        pageNumbers = new int[previewThumbnails.getPageRowCount() * previewThumbnails.getPageColCount()];
        pageTypes = new int[previewThumbnails.getPageRowCount() * previewThumbnails.getPageColCount()];
        pageColors = new Color[previewThumbnails.getPageRowCount() * previewThumbnails.getPageColCount()];

        addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                thumbnails.setCurrentSheetNumber(sheetNumber);
                thumbnails.repaint();
                thumbnails.getPrintSurface().printPreview(sheetNumber);
                if (thumbnails.getParentDlg() != null) {
                    thumbnails.getParentDlg().setToolbarState(sheetNumber);
                    // Invalidate then validate forces the scroll pane to lay out again after the
                    // preview changes, and the dialog repaint is queued to run after this event
                    // has finished.
                    thumbnails.getParentDlg().getScroll().invalidate();
                    thumbnails.getParentDlg().getScroll().validate();
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            thumbnails.getParentDlg().repaint();
                        }
                    });
                }
            }
        });
    }


    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        render(g, new Rectangle(getWidth(), getHeight()));
    }

    public void render(Graphics g, Rectangle alloc) {
        //paint border

        g.setColor(Color.white);
        // The card is inset 2 pixels on the right and bottom to leave room for the double shadow
        // lines drawn along those edges.
        g.fillRect(alloc.x, alloc.y, alloc.width - 2, alloc.height - 2);
        g.setColor(Color.black);
        g.drawRect(alloc.x, alloc.y, alloc.width - 2, alloc.height - 2);
        g.drawLine(alloc.x + 2, alloc.y + alloc.height - 1, alloc.x + alloc.width, alloc.y + alloc.height - 1);
        g.drawLine(alloc.x + 2, alloc.y + alloc.height, alloc.x + alloc.width, alloc.y + alloc.height);
        g.drawLine(alloc.x + alloc.width - 1, alloc.y + 2, alloc.x + alloc.width - 1, alloc.y + alloc.height);
        g.drawLine(alloc.x + alloc.width, alloc.y + 2, alloc.x + alloc.width, alloc.y + alloc.height);

        // paint grid lines between pages
        g.setColor(Color.gray);

        int loopLimit = thumbnails.getPageColCount();
        // Cell width is the inner width divided with integer division. For example, a
        // 58-pixel-wide card with 2 columns gives 28-pixel cells, and any leftover pixels stay on
        // the right.
        int shiftH = (alloc.width - 2) / loopLimit;
        for (int i = 1; i < loopLimit; i++) {
            // Divider lines stop short of the card edges, 4 pixels in from the top and 7 from the
            // bottom.
            g.drawLine(alloc.x + shiftH * i, alloc.y + 4, alloc.x + shiftH * i, alloc.y + alloc.height - 7);
        }

        loopLimit = thumbnails.getPageRowCount();
        int shiftV = (alloc.height - 2) / loopLimit;
        for (int i = 1; i < loopLimit; i++) {
            g.drawLine(alloc.x + 4, alloc.y + shiftV * i, alloc.x + alloc.width - 7, alloc.y + shiftV * i);
        }

        // paint page numbers
        g.setColor(Color.black);

        // fill page cells and draw their page numbers
        int outerLimit = thumbnails.getPageRowCount();
        int innerLimit = thumbnails.getPageColCount();
        for (int i = 0; i < outerLimit; i++) {
            for (int j = 0; j < innerLimit; j++) {
                // strange test, need to check further
                if ((i * innerLimit + j) < pageNumbers.length) {
                    int pn = pageNumbers[i * innerLimit + j];
                    int pt = pageTypes[i * innerLimit + j];
                    Color fill = getFillColor(i, j);
                    g.setColor(fill);
                    // The fill is inset 2 pixels from the cell corner and 3 pixels smaller than
                    // the cell, so the grid lines remain visible. The label baseline sits 14
                    // pixels below the cell top.
                    g.fillRect(alloc.x + shiftH * j + 2, alloc.y + shiftV * i + 2, shiftH - 3, shiftV - 3);
                    g.setColor(Color.black);
                    drawPn(g, pn, pt, alloc.x + shiftH * j + 4, alloc.y + shiftV * i + 14);
                }
            }
        }
    }

    protected Color getFillColor(int row, int col) {
        Color res = Color.white;
        res = pageColors[row * thumbnails.getPageColCount() + col];
        return res;
    }

    /**
     * Labels covers with their localized abbreviations and ordinary pages with their number, and
     * returns before drawing anything for an empty cell.
     */
    protected static void drawPn(Graphics g, int pn, int pt, int x, int y) {
        String s = null;
        switch (pn) {
            // unused page
            case 0:
                return;
            // covers
            case -1:
                s = LocaleBundle.loadText("sb.Publisher.FrontCoverAbbr");
                break;
            case -2:
                s = LocaleBundle.loadText("sb.Publisher.BackCoverAbbr");
                break;
            case -3:
                s = LocaleBundle.loadText("sb.Publisher.InsideFrontCoverAbbr");
                break;
            case -4:
                s = LocaleBundle.loadText("sb.Publisher.InsideBackCoverAbbr");
                break;

            // usual pages
            default:
                s = Integer.toString(pn);
        }
        g.drawString(s, x, y);
    }


    /**
     * Each cell is 28 by 40 pixels in portrait and 40 by 28 in landscape, so a 2 by 2 portrait
     * grid asks for 56 by 80.
     */
    public Dimension getPreferredSize() {
        int pw;
        int ph;
        boolean p = thumbnails.isPortrait();
        if (p) {
            pw = 28;
            ph = 40;
        } else {
            pw = 40;
            ph = 28;
        }
        return new Dimension(pw * thumbnails.getPageColCount(), ph * thumbnails.getPageRowCount());
    }

    public int getSheetNumber() {
        return sheetNumber;
    }

    /**
     * Returns the live array rather than a copy, so writes by the caller change what render draws.
     */
    public int[] getPageNumbers() {
        return pageNumbers;
    }

    /**
     * Replaces all three arrays with new ones of length pps, discarding any page data already set.
     * Numbers and types start at 0 and colours at null until filled.
     */
    public void setPPS(int pps) {
        pageNumbers = new int[pps];
        pageTypes = new int[pps];
        pageColors = new Color[pps];
    }

    public int[] getPageTypes() {
        return pageTypes;
    }

    public Color[] getPageColors() {
        return pageColors;
    }

    public PreviewThumbnails getThumbnails() {
        return thumbnails;
    }
}
