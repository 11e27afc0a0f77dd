/*
 * Draws an idea as a strip across the page: its title in a zoomed off-screen HTML editor pane, a
 * dashed grey underline, and a lock icon when anchored. The strip's geometry is derived rather
 * than set. x follows the page's inside or outside margin, width follows the surface or layout
 * minus the margins, and height follows the title text laid out at that width. setSize and
 * setPosition ignore the given width, height and x, and store only the y. Several caches avoid
 * repeated work: the height (-1 means stale), x with the margins it was computed for, and the lock
 * icon scaled to the last zoom.
 */
package sb.editor.comp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Layout;
import sb.model.LineStyle;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.UIException;
import sb.ui.action.IdeaMouseListener;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.editor.patternview.PatternViewSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.util.SBDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Represents an instance for the box created on the page depicting the
 * Idea on Page.
 */
public class IdeaComponent extends AbstractPageItemComponent  {
    protected final Editor editor;
    protected int x;
    protected int height = -1;
    private boolean anchored; // is the Idea anchored.

    /**
     * Thirty-two points converted to pixels with integer division. Example: at 96 DPI, 3072/72
     * gives 42.
     */
    public static final int IDEA_HEIGHT = (32 * FontConverter.DPI) / 72;
    
    /**
     * Holds the idea title. It is used both to measure the strip height and, in render, to paint
     * the text with the current selection.
     */
    private HtmlEditorPane tmpTa;
    private static final ImageIcon icon =
            LocaleBundle.loadImageIcon("lock16");
    private BufferedImage scaledImage;
    /**
     * Zoom at which scaledImage was built; a different zoom rebuilds the image.
     */
    private double oldZoom;

    protected SimpleAttributeSet ideaTextAttrs = new SimpleAttributeSet();
    /**
     * Preferred text height before zoom and borders, as last measured by calculateHeight.
     */
    protected int originalHeight = IDEA_HEIGHT;

    protected int selStart;
    protected int selEnd;

    /**
     * Created for each instance from that instance's own editor.
     */
    private IdeaMouseListener listener;

    /**
     * Margins seen when x was last computed; -1 makes the first getX always compute.
     */
    float oldOutsideMargin = -1;
    float oldInsideMargin = -1;
    
    /**
     * @param idea -
     *            The Idea object to set this component to.
     */
    public IdeaComponent(Editor editor, boolean anchored, Idea idea) {
        super(idea);
        this.editor = editor;

        if(listener == null) {
            listener = new IdeaMouseListener(editor);
        }
        addMouseListener(listener);        

        tmpTa = new HtmlEditorPane();
        setOpaque(true);
        setBorder(null);
        
        WidgetManager.localize(this);

        setOpaque(false);
        setLayout(null);

        this.anchored = anchored;
        // The component counts as anchored if either the constructor flag or the model says so.
        if (getIdea().isAnchored()) {
           this.anchored = true;
        }
        initTempTextArea();
    }

    public Idea getIdea() {
        return (Idea) getPageItem();
    }

    protected void initTempTextArea() {
        // The idea's own book is used first; the editor's active book is only a fallback when the
        // idea has no book.
        Selnovik activeSelnovik = getIdea().getBook();

        if (editor != null && activeSelnovik == null) {
            activeSelnovik = editor.getActiveBook();
        }

        if (editor != null) {
            // Width follows the east page surface when there is an editor, otherwise the layout
            // width. Integer.MAX_VALUE height keeps the text from ever being clipped vertically.
            tmpTa.setSize(editor.getSurfaceManager().getEastBookPageSurface().
                    getWidth(), Integer.MAX_VALUE);
        } else {
            double w = activeSelnovik.getBookMetadata().getLayout().getWidth();
            tmpTa.setSize(Ruler.inchToPixel((float) w), Integer.MAX_VALUE);
        }

        tmpTa.setOpaque(false);
        tmpTa.setBackground(null);

        // Twelve points converted to pixels at FontConverter.DPI.
        int originalFontSize = 12;
        originalFontSize = (originalFontSize * FontConverter.DPI) / 72;

        StyleConstants.setFontFamily(ideaTextAttrs, "SansSerif");  // NOI18N
        StyleConstants.setFontSize(ideaTextAttrs, originalFontSize);

        try {
            // Replaces any previous content, so the pane holds exactly the idea name.
            tmpTa.getDocument().remove(0, tmpTa.getDocument().getLength());
            tmpTa.getDocument().insertString(0, getIdea().getName(),
                    ideaTextAttrs);
        } catch(BadLocationException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        render(g);
    }

    /**
     * Paints the idea title, the dashed underline and, if anchored, the lock
     * icon.
     * 
     * @param g -
     *            The graphics object to paint the Idea with
     */
    public void render(Graphics g) {
        // Nothing is drawn without an editor or while ideas are hidden.
        if (editor == null || editor.isIdeasShown() == false) {
           return;
        }

        Graphics2D g2 = (Graphics2D) g;
        double zoom = getZoomFactor();

        AffineTransform old = ((Graphics2D) g).getTransform();


        double shift = 0;
        if (getBorder() != null) {
            shift = getBorder().getBorderInsets(this).top;
        }

        g2.scale(zoom, zoom);
        // The translate runs after the scale, so the border shift is scaled by the zoom as well.
        g2.translate(shift, shift);

        tmpTa.setSelectionStart(selStart);
        tmpTa.setSelectionEnd(selEnd);
        tmpTa.getCaret().setSelectionVisible(true);

        tmpTa.paint(g2);

        // Restores the unscaled transform, so the underline and icon are drawn in plain component
        // coordinates.
        g2.setTransform(old);

        float[] dash = new float[] { 5f };
        float strokethickness = 3.5f;

        
        Selnovik activeSelnovik = editor.getActiveBook();
        // Without an active book, only the text is drawn; the underline and icon are skipped.
        if (activeSelnovik == null) {
           return;
        }

        // The stroke only thins when zoomed out and never thickens. Example: zoom 0.5 gives 1.75.
        if (zoom < 1) {
            strokethickness *= zoom;
        }

        // Dashes of 5 on and 5 off, starting 2 units into the pattern.
        BasicStroke bs = new BasicStroke(strokethickness,
                                         BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                                         5f, dash, 2f);
        g2.setColor(Color.gray);
        g2.setStroke(bs);

        int x1 = 1;
        int x2 = getWidth() - 2;
        // The underline runs along the bottom pixel row, inset by one pixel at the left and two at
        // the right.
        int y = getHeight() - 1;

        g2.drawLine(x1, y, x2, y);

        if (anchored) {
            int scaledWidth = (int) (icon.getIconWidth() * zoom);
            int scaledHeight = (int) (icon.getIconHeight() * zoom);
            // Rebuilds the translucent icon only when there is none yet or the zoom has changed.
            if (scaledImage == null || Double.compare(zoom, oldZoom) != 0) {
                scaledImage = GraphicsEnvironment.getLocalGraphicsEnvironment().
                        getDefaultScreenDevice().getDefaultConfiguration().
                        createCompatibleImage(scaledWidth, scaledHeight,
                            Transparency.TRANSLUCENT);

                Graphics2D gc = scaledImage.createGraphics();
                gc.scale(zoom, zoom);
                gc.drawImage(icon.getImage(), 0, 0, null);
                gc.dispose();

                scaledImage.flush();
                oldZoom = zoom;
            }

            y = y - scaledHeight;
            // Centres the icon vertically. Example: height 43 gives y=42, and a 16-pixel icon then
            // sits at (42-16)/2=13.
            y = y / 2;
            // Right-aligned, one and a half icon widths plus the stroke from the edge. Example:
            // width 500 with a 16-pixel icon and stroke 3.5 gives 500-24-3.5, which is 472.
            g2.drawImage(scaledImage,
                (int) (getWidth() - scaledWidth * 1.5 - strokethickness), y,
                null);
        }
    }

    /**
     * Sets this page item to the given Idea and resets the cached height.
     * 
     * @param idea -
     *            Idea object that this UI object is associated with.
     * @see Idea
     */
    public void setIdea(Idea idea) {
        setPageItem(idea);
        // A new idea can have a different title, so the cached height must be remeasured.
        height = -1;
    }

    protected void computeX() {
        Selnovik selnovik = getIdea().getBook();
        Surface surface = getSurface();

        if (surface == null || selnovik == null) {
            // Without a surface or book the offset is 0, and getX will then recompute it on every
            // call.
            x = 0;
            return;
        }

        if (surface instanceof PatternViewSurface) {
            x = Ruler.inchToPixel(0.5f * getZoomFactor());
        } else {
            Idea idea = (Idea) getPageItem();
            Booklet content;
            // A study-guide page is looked up in the study guide, except on a StudyGuideSurface,
            // where the content pages are used.
            if (idea.getPage().isStudyGuidePage() &&
                !(surface instanceof StudyGuideSurface)) {
                content = selnovik.getStudyGuide();
            } else {
                content = selnovik.getContent();
            }
            int index = content.getPages().indexOf(idea.getPage());

            // even page index uses the inside margin, odd the outside margin
            if (index % 2 == 0) {
                x = (int)
                        (selnovik.getContent().getInsideMargin()
                        * Editor.PIXELS_PER_INCH * getZoomFactor());

            } else {
                x = (int) (selnovik.getContent().getOutsideMargin()
                        * Editor.PIXELS_PER_INCH * getZoomFactor());
            }
        }
    }

    public void setSurface(Surface surface) {
    }

    /**
     * Returns the x position for this Idea on the page, recomputed when the
     * book margins change.
     *
     * @return int - left x coordinate component
     */
    @Override
    public int getX() {
        float ins = getPageItem().getBook().getContent().getInsideMargin();
        float out = getPageItem().getBook().getContent().getOutsideMargin();
        // x is recomputed when it is 0 or when either margin differs from the values seen at the
        // last computation.
        if (x == 0 || (oldInsideMargin != ins || oldOutsideMargin != out)) {
            computeX();
            oldInsideMargin = ins;
            oldOutsideMargin = out;
        }


        return x;
    }

    /**
     * @see java.awt.Component#getWidth()
     */
    @Override
    public int getWidth() {
        Selnovik selnovik = getPageItem().getBook();
        // There is no width without a book and a surface.
        if (selnovik == null || getSurface() == null) {
            return 0;
        }

        // Layout
        if (editor != null && editor.isLayoutView()) {
            if (getSurface() instanceof StudyGuideSurface) {
                // On a study guide surface, the outside margin is taken off both sides, scaled by
                // the surface's own zoom.
                return (getSurface().getWidth() - (2 *
                        (int) (selnovik.getContent().getOutsideMargin()
                        * Editor.PIXELS_PER_INCH * getSurface().
                        getZoomFactor())));
            } else {
                return getSurface().getWidth() - (int)
                (selnovik.getContent().getOutsideMargin()
                        * Editor.PIXELS_PER_INCH * getZoomFactor()) -
                        (int) (selnovik.getContent().getInsideMargin()
                        * Editor.PIXELS_PER_INCH * getZoomFactor());
            }
        } else {
            Layout layout = selnovik.getBookMetadata().getLayout();
            // Outside the layout view, the full layout width is used and zoom is not applied.
            return Ruler.inchToPixel((float) layout.getWidth());
        }
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    @Override
    public int getHeight() {
        String text = null;
        try {
            text = tmpTa.getDocument().getText(0,
                    tmpTa.getDocument().getLength());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The height is remeasured when the cache is stale or the pane no longer holds the current
        // title, for example after the name changed. If reading the text fails, text stays null,
        // which also forces a remeasure.
        if (height == -1 || !getIdea().getName().equals(text)) {
            height = calculateHeight();
        }
        return height;
    }

    public int calculateHeight() {
        // Three pixels plus the top border inset are reserved on each side of the text.
        int thickness = 3;
        if (getBorder() != null) {
            thickness += getBorder().getBorderInsets(this).top;
        }

        try {   
            SBDocument doc = new SBDocument();
            // A new document with the current title replaces the pane's document, so the check in
            // getHeight then matches.
            tmpTa.setDocument(doc);
            doc.insertString(0, getIdea().getName(),
                    ideaTextAttrs);
        } catch (BadLocationException ex) {
            throw new UIException(ex);
        }

        Selnovik selnovik = getPageItem().getBook();
        if (selnovik == null) {
            return 0;
        }

        // Text width is the actual page area minus both margins, and minus the lock icon width
        // when anchored.
        int width = Ruler.inchToPixel(
                (float) (selnovik.getActualArea().getWidth()));
        width -= Ruler.inchToPixel(selnovik.getContent().getOutsideMargin());
        width -= Ruler.inchToPixel(selnovik.getContent().getInsideMargin());
        if (anchored) {
            width -= icon.getIconWidth();
        }

        // A height of 10000 lets the preferred height reflect every wrapped line.
        tmpTa.setSize(width - (2 * thickness), 10000);

        double zoom = getZoomFactor();
        originalHeight = (int) tmpTa.getPreferredSize().getHeight();
        // Example: a preferred text height of 19, thickness 3 and zoom 1.5 give (19+6)*1.5=37.5,
        // truncated to 37.
        return (int) (((originalHeight + (thickness * 2))) * zoom);
    }

    /**
     * Overridden setSize method; the given size is ignored and the size is
     * always taken from getWidth() and getHeight().
     * 
     * @see java.awt.Component#setSize(int, int)
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(getWidth(), getHeight());
    }

    /**
     * Overridden setPosition method to handle the position of Idea; only the
     * y coordinate is taken over, x is computed from the page margins.
     */
    @Override
    public void setPosition(int x, int y) {
        // The y is stored in the model in inches, with the zoom divided out, so it stays the same
        // at any zoom.
        getIdea().setY(Ruler.pixelToInch(y) / getZoomFactor());
        computeX();
        // The location comes from getX() and getY(), not from the arguments.
        super.setLocation(getX(), getY());
    }

    public LineStyle getLineStyle() {
        return null;
    }

    public void setLineStyle(LineStyle style) {
    }

    public void setIdeaTitle(String s) {
        getIdea().setName(s);
        // Changing the title invalidates the measured height.
        height = -1;
    }

    public void setAnchor(boolean b) {
        getIdea().setAnchored(b);
        anchored = b;
        // The anchor flag changes the text width through the icon, so the height is remeasured.
        height = -1;
    }

    public String getIdeaTitle() {
        return getIdea().getName();
    }

    /**
     * Reads the model, which can be false while the local flag, set true by the constructor, still
     * draws the lock.
     */
    public boolean isAnchored() {
        return getIdea().isAnchored();
    }

    public JEditorPane getTextPane() {
        return tmpTa;
    }

    /**
     * The selection bounds are applied to the text pane on the next render.
     */
    public void setSelectionEnd(int index) {
        selEnd = index;
    }

    public void setSelectionStart(int index) {
        selStart = index;
    }

    public int getSelectionStart() {
        return selStart;
    }

    public int getSelectionEnd() {
        return selEnd;
    }
    
    public Editor getEditor() {
        return editor;
    }

    @Override
    protected void paintStudyLink(Graphics g) {
        // The study link is painted only while ideas are shown; the surface must be an
        // EditorSurface for the cast to succeed.
        if (((EditorSurface) getSurface()).getEditor().isIdeasShown()) {
            super.paintStudyLink(g);
        }
    }
}
