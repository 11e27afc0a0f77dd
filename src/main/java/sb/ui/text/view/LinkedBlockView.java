package sb.ui.text.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

import sb.model.LineStyle;
import sb.util.FontConverter;
import sb.util.SEditorPane;

/**
 * The view of a whole text: its paragraphs one under the other. A scalable view lays the text
 * out at 72 units an inch and paints it scaled by the pane's zoom * DPI / 72. For linked text
 * boxes the text is cut into sections (one per box, each with its own width and height, set by
 * {@link #initSections}): a line that would cross the end of a section starts the next one.
 */
public class LinkedBlockView extends BoxView {

    protected float[] fixedWidths;
    protected float[] fixedHeights;
    protected boolean scalable;
    private int innerWidth;

    public LinkedBlockView(Element elem, boolean scalable, int leftInset, int rightInset) {
        super(elem, Y_AXIS);
        this.scalable = scalable;
        setInsets((short) 0, (short) leftInset, (short) 0, (short) rightInset);
    }

    /** The scale the text is painted at. */
    public double getZoom() {
        if (!scalable) {
            return 1;
        }
        Container c = getContainer();
        double zoom = c instanceof SEditorPane ? ((SEditorPane) c).getZoom() : 1;
        // With a DPI of 96, a pane zoom of 1.5 paints at 1.5 * 96 / 72 = 2.0.
        return zoom * FontConverter.DPI / 72.0;
    }

    /**
     * Cuts the text into sections of the given sizes (in layout units).
     */
    public void initSections(float[] widths, float[] heights) {
        fixedWidths = widths;
        fixedHeights = heights;
        // Line breaks depend on the section widths, so every paragraph is laid out again before
        // the block is.
        for (int i = 0; i < getViewCount(); i++) {
            View v = getView(i);
            if (v instanceof SectionParagraphView) {
                ((SectionParagraphView) v).reflow();
            }
        }
        preferenceChanged(null, true, true);
        // Applies the new layout at the container's current size.
        doLayout();
    }

    public float[] getFixedWidths() {
        return fixedWidths;
    }

    public float[] getFixedHeights() {
        return fixedHeights;
    }

    /** The top of a section, in layout units. */
    public float getSectionStart(int index) {
        float y = 0;
        if (fixedHeights != null) {
            // Sums the earlier sections: with heights {100, 120, 80}, section 2 starts at 220, and
            // any index of 3 or more gives 300.
            for (int i = 0; i < index && i < fixedHeights.length; i++) {
                y += fixedHeights[i];
            }
        }
        return y;
    }

    /** The section holding the layout height y. */
    public int getOrder(int y) {
        if (fixedHeights == null) {
            return 0;
        }
        float end = 0;
        for (int i = 0; i < fixedHeights.length; i++) {
            end += fixedHeights[i];
            // A y exactly on a boundary belongs to the next section; a y below every section
            // belongs to the last.
            if (y < end) {
                return i;
            }
        }
        return fixedHeights.length - 1;
    }

    /**
     * Where a line of height h wanted at y goes: the start of the next section if it would
     * cross the end of the section holding y (unless it already starts that section).
     */
    float fit(float y, float h) {
        if (fixedHeights == null) {
            return y;
        }
        float start = 0;
        // The last section never pushes a line on, so text past its end runs over.
        for (int i = 0; i < fixedHeights.length - 1; i++) {
            float end = start + fixedHeights[i];
            if (y < end) {
                // With heights {100, 120}, fit(90, 20) gives 100; a line taller than its section
                // at that section's start stays put, so it cannot be pushed on forever.
                return y + h > end && y > start ? end : y;
            }
            start = end;
        }
        return y;
    }

    /** How much narrower than the view the section holding y is (0 without sections). */
    float getNarrowing(float y) {
        if (fixedWidths == null || fixedWidths.length == 0) {
            return 0;
        }
        // Clamped for when there are fewer widths than heights.
        int order = Math.min(getOrder((int) y), fixedWidths.length - 1);
        // innerWidth 300, insets 10 and 10, section width 250: the narrowing is 300 - 230 = 70.
        return innerWidth - (fixedWidths[order] - getLeftInset() - getRightInset());
    }

    /** Lays the text out again at the pane's size. */
    public void doLayout() {
        Container c = getContainer();
        if (c != null) {
            java.awt.Insets in = c.getInsets();
            // setSize takes the pane's pixel size and divides it by the zoom itself.
            setSize(c.getWidth() - in.left - in.right, c.getHeight() - in.top - in.bottom);
        }
    }

    protected void layout(int width, int height) {
        // Kept in layout units, since setSize has already divided by the zoom.
        innerWidth = width;
        super.layout(width, height);
    }

    /**
     * Stacks the children at their preferred heights and ignores targetSpan.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        float y = 0;
        for (int i = 0; i < getViewCount(); i++) {
            View v = getView(i);
            if (v instanceof SectionParagraphView) {
                ((SectionParagraphView) v).setTop(y);
            }
            offsets[i] = (int) y;
            spans[i] = (int) v.getPreferredSpan(axis);
            y += spans[i];
        }
    }

    private float contentHeight() {
        float y = getTopInset() + getBottomInset();
        for (int i = 0; i < getViewCount(); i++) {
            // Truncated per child to match the offsets made by layoutMajorAxis.
            y += (int) getView(i).getPreferredSpan(Y_AXIS);
        }
        // Never less than all sections together, so a short text still spans every box.
        return Math.max(y, getSectionStart(fixedHeights == null ? 0 : fixedHeights.length));
    }

    public float getPreferredSpan(int axis) {
        float span = axis == Y_AXIS ? contentHeight() : super.getPreferredSpan(axis);
        return (float) (span * getZoom());
    }

    public float getMinimumSpan(int axis) {
        return (float) (super.getMinimumSpan(axis) * getZoom());
    }

    public float getMaximumSpan(int axis) {
        return (float) (super.getMaximumSpan(axis) * getZoom());
    }

    public void setSize(float width, float height) {
        double zoom = getZoom();
        super.setSize((float) (width / zoom), (float) (height / zoom));
    }

    /* allocations and coordinates: scaled outside, layout units inside */

    private Rectangle unscale(Shape a) {
        Rectangle r = a.getBounds();
        double zoom = getZoom();
        // Keeps the origin and scales only the size; rounding up keeps the last partial pixel.
        return new Rectangle(r.x, r.y, (int) Math.ceil(r.width / zoom), (int) Math.ceil(r.height / zoom));
    }

    private Shape scale(Shape s, Shape a) {
        double zoom = getZoom();
        if (zoom == 1 || s == null) {
            return s;
        }
        Rectangle r = s.getBounds();
        Rectangle o = a.getBounds();
        // Scales the offset from the allocation's origin, the point that paint scales about.
        return new Rectangle(o.x + (int) Math.round((r.x - o.x) * zoom), o.y + (int) Math.round((r.y - o.y) * zoom),
                (int) Math.ceil(r.width * zoom), (int) Math.ceil(r.height * zoom));
    }

    public void paint(Graphics g, Shape a) {
        double zoom = getZoom();
        if (zoom == 1) {
            super.paint(g, a);
            return;
        }
        Rectangle r = a.getBounds();
        Graphics2D g2 = (Graphics2D) g.create();
        // Scales about the allocation's origin: at zoom 2, a layout point 10 units right of r.x
        // paints 20 pixels right of it.
        g2.translate(r.x, r.y);
        g2.scale(zoom, zoom);
        g2.translate(-r.x, -r.y);
        super.paint(g2, unscale(a));
        g2.dispose();
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        return scale(super.modelToView(pos, unscale(a), b), a);
    }

    public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a)
            throws BadLocationException {
        return scale(super.modelToView(p0, b0, p1, b1, unscale(a)), a);
    }

    /** modelToView in layout units, not scaled. */
    public Shape superModelToView(int pos, Shape a) throws BadLocationException {
        return super.modelToView(pos, unscale(a), Position.Bias.Forward);
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle r = a.getBounds();
        double zoom = getZoom();
        // Undoes the scale about the origin, as paint applies it.
        return super.viewToModel((float) (r.x + (x - r.x) / zoom), (float) (r.y + (y - r.y) / zoom),
                unscale(a), bias);
    }

    public int viewToModel(int x, int y, Rectangle a) {
        return viewToModel(x, y, a, new Position.Bias[1]);
    }

    /**
     * A paragraph that keeps its lines out of the gaps between sections and wraps each line at
     * the width of its section.
     */
    public static class SectionParagraphView extends ParagraphView {
        private float top;

        public SectionParagraphView(Element elem) {
            super(elem);
        }

        private LinkedBlockView block() {
            View p = getParent();
            return p instanceof LinkedBlockView ? (LinkedBlockView) p : null;
        }

        private boolean sectioned() {
            LinkedBlockView b = block();
            return b != null && b.fixedHeights != null;
        }

        void setTop(float top) {
            // Reflows only on a real change, since the block calls this during its own layout;
            // otherwise every layout would mark the paragraph invalid again.
            if (this.top != top) {
                this.top = top;
                if (sectioned()) {
                    reflow();
                }
            }
        }

        void reflow() {
            layoutChanged(X_AXIS);
            layoutChanged(Y_AXIS);
        }

        /** The layout heights of the lines, gaps included, from the first line. */
        private float[] lineTops() {
            LinkedBlockView b = block();
            int n = getViewCount();
            float[] tops = new float[n + 1];
            // Tops are in block layout units, starting at the paragraph's top plus its inset.
            float y = top + getTopInset();
            for (int i = 0; i < n; i++) {
                float h = getView(i).getPreferredSpan(Y_AXIS);
                y = b.fit(y, h);
                tops[i] = y;
                y += h;
            }
            // The extra entry is the bottom of the last line.
            tops[n] = y;
            return tops;
        }

        public int getFlowSpan(int index) {
            int span = super.getFlowSpan(index);
            if (!sectioned()) {
                return span;
            }
            LinkedBlockView b = block();
            float y = top + getTopInset();
            // Same walk as lineTops, over the rows already made.
            for (int i = 0; i < index && i < getViewCount(); i++) {
                float h = getView(i).getPreferredSpan(Y_AXIS);
                y = b.fit(y, h) + h;
            }
            // the row goes where a line as high as the one before it (or as the first run) fits
            View line = index > 0 ? getView(index - 1) : layoutPool.getView(0);
            // At least 1 so that even a heavily narrowed row can still take some text.
            return Math.max(1, span - (int) b.getNarrowing(b.fit(y, line.getPreferredSpan(Y_AXIS))));
        }

        protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
            if (!sectioned()) {
                super.layoutMajorAxis(targetSpan, axis, offsets, spans);
                return;
            }
            float[] tops = lineTops();
            for (int i = 0; i < offsets.length; i++) {
                // Offsets are relative to the paragraph's inner top, so the gaps added by fit stay
                // in them.
                offsets[i] = (int) (tops[i] - top - getTopInset());
                spans[i] = (int) getView(i).getPreferredSpan(axis);
            }
        }

        /** Each row is sized and aligned within the width of its own section. */
        protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
            super.layoutMinorAxis(targetSpan, axis, offsets, spans);
            if (!sectioned()) {
                return;
            }
            float[] tops = lineTops();
            for (int i = 0; i < offsets.length; i++) {
                View row = getView(i);
                int target = targetSpan - (int) block().getNarrowing(tops[i]);
                // A row is no wider than its section, yet never narrower than its own minimum.
                spans[i] = Math.min(spans[i], Math.max(target, (int) row.getMinimumSpan(axis)));
                // Aligned within its section's width and never placed left of 0.
                offsets[i] = Math.max(0, (int) ((target - spans[i]) * row.getAlignment(axis)));
            }
        }

        public float getPreferredSpan(int axis) {
            if (axis != Y_AXIS || !sectioned()) {
                return super.getPreferredSpan(axis);
            }
            // The height includes the gaps that fit added before lines pushed to a new section.
            return lineTops()[getViewCount()] - top + getBottomInset();
        }
    }

    /**
     * A run of text that also paints the program's underline styles (a line of the
     * thickness of its {@link LineStyle}, in its colour).
     */
    public static class TextRunView extends LabelView {

        public TextRunView(Element elem) {
            super(elem);
        }

        public void paint(Graphics g, Shape a) {
            super.paint(g, a);
            AttributeSet attrs = getAttributes();
            Object style = attrs.getAttribute("UnderlineLineStyle");
            // Skipped when the plain underline is also set, so the text is not underlined twice.
            if (style instanceof LineStyle && ((LineStyle) style).getSize() > 0 && !isUnderline()) {
                Rectangle r = a.getBounds();
                Color c = (Color) attrs.getAttribute("UnderlineLineColor");
                g.setColor(c != null ? c : getForeground());
                // Two units below the baseline.
                int y = r.y + (int) getGlyphPainter().getAscent(this) + 2;
                // A size of 0.4 rounds to 0, so the line is at least 1 thick.
                int thickness = Math.max(1, Math.round(((LineStyle) style).getSize()));
                g.fillRect(r.x, y, r.width, thickness);
            }
            if (Boolean.TRUE.equals(attrs.getAttribute("DoubleStrikeThrough"))) {
                Rectangle r = a.getBounds();
                g.setColor(getForeground());
                // Two lines, 2 apart, around 0.6 of the ascent from the top.
                int y = r.y + (int) (getGlyphPainter().getAscent(this) * 0.6f);
                g.drawLine(r.x, y - 1, r.x + r.width, y - 1);
                g.drawLine(r.x, y + 1, r.x + r.width, y + 1);
            }
        }
    }
}
