/*
 * Draws a scaled preview of a printed sheet: a white rectangle with a drop shadow, its width
 * written above it and its height written to its right in the chosen units. checkPaperSize turns
 * the layout's size in inches into pixel dimensions and formatted labels. paintPreview calls it on
 * every paint, so changes to layout, units or zoom show at the next repaint. A layout must be set
 * with setBookLayout before the panel is painted, because checkPaperSize dereferences it.
 */
package sb.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import sb.model.Layout;
import sb.model.Units;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class PrintedSheetPreview extends JPanel {

    /**
     * Governs only the size labels; the drawing itself always works from inches.
     */
    protected Units units = Units.INCH;

    protected int paperWidth;
    protected int paperHeight;
    /**
     * Upper bound on the scale applied to the layout's size in pixels; the fitted scale never
     * exceeds it.
     */
    protected double zoom = 0.075;

    protected String textPaperWidth = "";
    protected String textPaperHeight = "";

    protected Insets margins = new Insets(5, 60, 5, 5);
    protected Layout layout;
    protected ImageIcon sheetPreviewImg = LocaleBundle.loadImageIcon("dlg.BookSetup.SheetPreview");
    protected boolean isPortrait = true;

    public void setBookLayout(Layout layout) {
        this.layout = layout;
        checkPaperSize();
    }

    /**
     * Only records the units; the labels change at the next checkPaperSize, that is, the next
     * paint or setBookLayout.
     */
    public void convertPreviewModel(Units units) {
        this.units = units;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintPreview(g);
    }

    private void paintPreview(Graphics g) {
        checkPaperSize();

        int sw = g.getFontMetrics().stringWidth(textPaperWidth);
        int sh = g.getFontMetrics().getHeight();

        int x = margins.left;
        int y = margins.top;

        // horizontal alignment
        int shift = (getWidth() - paperWidth - sw - margins.left - margins.right) / 2;
        x += shift;

        // vertical alignment
        shift = (getHeight() - paperHeight - sh) / 2;
        // Places the paper 10 pixels below centre, which gives the width label drawn above it more
        // room.
        y += (shift + 10);

        // draw paper
        g.setColor(Color.white);
        g.fillRect(x, y, paperWidth, paperHeight);
        g.setColor(Color.black);
        g.drawRect(x, y, paperWidth, paperHeight);

        // Two 3-pixel black bars, offset by 3 pixels along the bottom and right edges, form a drop
        // shadow.
        g.fillRect(x + 3, y + paperHeight, paperWidth, 3);
        g.fillRect(x + paperWidth, y + 3, 3, paperHeight);

        // draw paper size
        g.drawString(textPaperWidth, x + ((paperWidth - sw) / 2), y - 3);
        // The height label starts 7 pixels right of the paper, clear of the 3-pixel shadow, at
        // half the paper's height.
        g.drawString(textPaperHeight, x + paperWidth + 7, y - 3 + paperHeight / 2);

        // draw row marks
        g.setColor(Color.blue);
        int rowCount = 1;
        shift = (paperHeight / 1);
        for (int i = 1; i < 1; i++) {
            g.drawLine(x + 3, (i * shift) + y, x + paperWidth - 3, (i * shift) + y);
        }

        g.setColor(Color.red);
        Stroke oldStroke = ((Graphics2D) g).getStroke();
        ((Graphics2D) g).setStroke(new BasicStroke(3));
        ((Graphics2D) g).setStroke(oldStroke);

        // draw column marks
        g.setColor(Color.blue);
        int colCount = 1;
        shift = (paperWidth / 1);
        for (int j = 1; j < 1; j++) {
            g.drawLine(x + (j * shift), y + 3, x + (j * shift), y + paperHeight - 3);
        }

        g.setColor(Color.red);
        ((Graphics2D) g).setStroke(new BasicStroke(3));
        ((Graphics2D) g).setStroke(oldStroke);

    }

    /**
     * Fits the sheet into the panel less 35 pixels each way, capped at zoom; while the panel has
     * no positive size, zoom is used directly. If PIXELS_PER_INCH were 100, a 10 x 8 inch layout
     * in a 435 x 335 panel would give wScale 400 / 1000 = 0.4 and hScale 300 / 800 = 0.375; zoom
     * 0.075 is smaller and wins, so the paper is drawn 75 x 60.
     */
    protected void checkPaperSize() {
        final Layout currentLayout = layout;

        final int cW = getWidth() - 35;
        final int cH = getHeight() - 35;

        double scale = zoom;

        if (cW > 0 && cH > 0) {
            double wScale = cW / (currentLayout.
                    getWidth() * Editor.PIXELS_PER_INCH);
            double hScale = cH / (currentLayout.
                    getHeight() * Editor.PIXELS_PER_INCH);

            scale = Math.min(wScale, hScale);
            scale = Math.min(zoom, scale);
        }

        paperWidth = (int) Math.round(currentLayout.getWidth() * Editor.PIXELS_PER_INCH * scale);
        paperHeight = (int) Math.round(currentLayout.getHeight() * Editor.PIXELS_PER_INCH * scale);

        // The labels show real dimensions converted from inches, independent of the pixel scale.
        float w = (float) Units.INCH.to(units, currentLayout.getWidth());
        float h = (float) Units.INCH.to(units, currentLayout.getHeight());

        NumberFormat format = new DecimalFormat(units.getFormatPattern());
        textPaperWidth = format.format(w);
        textPaperHeight = format.format(h);
    }

    protected void resetPaperSize() {

        // discard the paper size
        paperWidth = 0;
        paperHeight = 0;
    }

    public Dimension getMinimumSize() {
        // Paper plus margins plus 10 spare pixels, using the size from the most recent
        // checkPaperSize.
        return new Dimension(paperWidth + margins.left + margins.right + 10,
                             paperHeight + margins.top + margins.bottom + 10);
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Falls back to the minimum size only when the superclass returns null.
        return dim == null ? getMinimumSize() : dim;
    }

    public void setZoom(double z) {
        // Takes effect at the next paint; nothing is repainted here.
        this.zoom = z;
    }
}
