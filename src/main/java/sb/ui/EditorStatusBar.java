/*
 * A Swing status bar that shows the current page pair, the page count, a position and a size in
 * ruler units, and a memory-usage button, all packed against the right edge. Mouse moves over a
 * surface, or over a component on one, are turned into surface coordinates and shown as a position
 * when nothing is selected. Drags go through updateCoords, which reads the surface's rubber-band
 * mode and shows a new size, a new position or both, measured from the point stored by
 * setPressedPoint. setSelectionBounds writes a selection's bounds directly. Every value is
 * formatted through one shared MessageFormat, argument array and buffer, so calls must not
 * interleave.
 */
package sb.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;
import sb.editor.comp.TextboxPane;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Units;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * As a MouseMotionListener, plain moves only refresh the location label, while drags go to
 * updateCoords.
 */
@SuppressWarnings("serial")
public class EditorStatusBar extends JPanel implements MouseMotionListener {
    
    /**
     * Source of the active book, the rulers, the selection model and the surface manager.
     */
    private final Editor editor;

    private JLabel pageIcon;
    private JLabel numberOfPagesIcon;
    /**
     * westPage and eastPage show the two page numbers of the spread on either side of the book
     * icon.
     */
    private JLabel westPage;
    private JLabel eastPage;
    private JLabel numberOfPages;
    
    private JLabel locationIcon;
    /**
     * Holds back revalidation while setInDragMode(true) is in effect.
     */
    private LocationLabel lblLocation;

    private JLabel objectDimensionIcon;
    private JLabel lblDimension;

    private JLabel lblCentiMeteres;
    private JLabel lblInches;

    /**
     * Always prints two decimals and no leading zero below one, for example 3.14159 gives "3.14"
     * and 0.5 gives ".50".
     */
    private DecimalFormat nf;

    /**
     * Starts at (0, 0) so that drag code has a point to measure from before any press is recorded.
     */
    protected Point pressedPoint;

    private MemoryLabel btnRubGC;

    /**
     * Produces text such as "3.14 x 2.00 " followed by the unit label's text, from args filled in
     * by setValues.
     */
    protected MessageFormat formater;
    protected String[] args;

    /**
     * Reused for every format call so that no new buffer is allocated on each mouse event.
     */
    protected StringBuffer buffer;

    /**
     * Required by the MessageFormat.format signature; its result is not read.
     */
    protected FieldPosition pos;

    public EditorStatusBar(Editor editor) {
        this.editor = editor;

        pageIcon = WidgetManager.getIconLabel("icn.OpenBook.Book");
        numberOfPagesIcon = WidgetManager.getLabel();
        westPage = WidgetManager.getLabel();
        eastPage = WidgetManager.getLabel();
        numberOfPages = WidgetManager.getIconLabel("icn.OpenBook.Book");
        
        locationIcon = WidgetManager.getIconLabel("icn.StatusBar.Location");
        lblLocation = new LocationLabel();

        objectDimensionIcon = WidgetManager.getIconLabel("icn.StatusBar.Dimension");
        lblDimension = WidgetManager.getLabel();

        lblCentiMeteres = WidgetManager.getTextLabel("lbl.StatusBar.Cms");
        lblInches = WidgetManager.getTextLabel("lbl.StatusBar.Inches");

        nf = new DecimalFormat(".00");

        pressedPoint = new Point(0, 0);
        btnRubGC = new MemoryLabel();

        formater = new MessageFormat("{0} x {1} {2}");
        args = new String[3];
        buffer = new StringBuffer();
        pos = new FieldPosition(0);

        WidgetManager.localize(this);
        // Trailing alignment with zero gaps packs the components against the right edge, in the
        // order they are added, with no spacing.
        setLayout(new FlowLayout(FlowLayout.TRAILING, 0, 0));

        // pages
        westPage.setPreferredSize(new Dimension(20, 21));
        // The fixed 20-pixel width keeps the bar from shifting as page numbers change length;
        // trailing alignment pulls the west number up against the book icon.
        westPage.setText(""); // NON-NLS
        westPage.setHorizontalAlignment(SwingConstants.TRAILING);
        add(westPage);

        add(pageIcon);

        eastPage.setText(""); // NON-NLS
        eastPage.setPreferredSize(new Dimension(20, 21));
        // Leading alignment keeps the east number up against the other side of the book icon.
        eastPage.setHorizontalAlignment(SwingConstants.LEADING);
        add(eastPage);

        add(numberOfPagesIcon);
        numberOfPages.setText(""); // NON-NLS
        numberOfPages.setPreferredSize(new Dimension(40, 21));
        add(numberOfPages);

        // location        
        FontMetrics fm = lblLocation.getFontMetrics(lblLocation.getFont());
        // The width of this sample text becomes the fixed width of both the location and the
        // dimension labels, so the bar does not resize as their text changes.
        int maxWidth = fm.stringWidth("00.00 x 00.00 WWW"); // NON-NLS
        add(locationIcon);

        lblLocation.setPreferredSize(new Dimension(maxWidth, 21));
        add(lblLocation);

        // dimension
        add(objectDimensionIcon);

        add(lblDimension);
        lblDimension.setPreferredSize(new Dimension(maxWidth, 21));
        
        // rubbish collection
        Dimension size = new Dimension(80, 21);
        // Setting the preferred, minimum and maximum size to 80x21 replaces the font-based
        // preferred size that MemoryLabel sets for itself.
        btnRubGC.setPreferredSize(size);
        btnRubGC.setMinimumSize(size);
        btnRubGC.setMaximumSize(size);
    }

    /**
     * Rounds both values with nf and picks the unit text from the metric flag. For example,
     * 3.14159 and 2 give "3.14 x 2.00" followed by the centimetre label's text.
     */
    protected void setValues(JLabel label, double value1, double value2, boolean metric) {
        args[0] = nf.format(value1);
        args[1] = nf.format(value2);
        args[2] = getUoMText(metric);

        // MessageFormat.format appends to the buffer, so it has to be emptied first or the old
        // text would stay in front.
        buffer.delete(0, buffer.length());
        formater.format(args, buffer, pos);
        label.setText(buffer.toString());
    }

    /**
     * Gets the units of measure label value for the given metric flag.
     * @param metric the metric flag
     * @return the UoM label value
     */
    private String getUoMText(boolean metric) {
        // Reads the labels' current text, so the unit shown follows whatever text those labels
        // hold.
        return metric ? lblCentiMeteres.getText() : lblInches.getText();
    }

    /**
     * Divides screen-scaled values by the zoom to get unscaled values, so x = 10 at zoom 2 shows
     * 5.00. The zoom must be nonzero.
     */
    public void setLocation(float x, float y, boolean metric, float zoom) {
        float xPos = x / zoom;
        float yPos = y / zoom;
        
        setValues(lblLocation, xPos, yPos, metric);
    }

    /**
     * Treats x and y as inches and converts them to centimetres only when metric, so 2 becomes
     * 5.08. Otherwise the values are shown unchanged.
     */
    public void setLocation(float x, float y, boolean metric) {
        float xPos = x;
        float yPos = y;
        if (metric) {
            xPos *= 2.54F;
            yPos *= 2.54F;
        }

        setValues(lblLocation, xPos, yPos, metric);
    }

    /**
     * Same as the zoomed setLocation but for the size label. Neither setDimension variant converts
     * units.
     */
    private void setDimension(float w, float h, boolean metric, float zoom) {
        float width = w / zoom;
        float height = h / zoom;
        setValues(lblDimension, width, height, metric);
    }

    private void setDimension(float w, float h, boolean metric) {
        setValues(lblDimension, w, h, metric);
    }

    /**
     * Index 0 or below clears both numbers, and index 1 shows "0" and "1". For higher indexes, the
     * page count of the content or of the study guide decides the result. With 10 pages, index 4
     * shows 3 and 4, index 8 (within 3 of the end) shows 6 and 0, and index 9 or more clears both.
     * An index of 2 or more needs an active book.
     */
    public void setPages(int index, boolean studyGuide) {
        Selnovik selnovik = editor.getActiveBook();
        
        if (index <= 0) {
            westPage.setText(""); // NON-NLS
            eastPage.setText(""); // NON-NLS
        } else if (index == 1) {
            westPage.setText("0"); // NON-NLS
            eastPage.setText("1"); // NON-NLS
        } else {
            int pageCount = studyGuide 
                    ? selnovik.getStudyGuide().getPages().size() : selnovik.getContent().getPages().size();
            
            if (pageCount - index <= 1) {
                westPage.setText(""); // NON-NLS
                eastPage.setText(""); // NON-NLS
            } else if (pageCount - index <= 3) {
                westPage.setText(String.valueOf(pageCount - 4)); 
                eastPage.setText("0"); // NON-NLS
            } else {
                westPage.setText(String.valueOf(index - 1)); 
                eastPage.setText(String.valueOf(index));
            }
        }
    }
    
    /**
     * Shown exactly as given, with no formatting.
     */
    public void setNrOfPages(String nr) {
        numberOfPages.setText(nr);
    }

    /**
     * Shows or hides the statusbar
     * @param b <code>true</code> show
     *          <code>false</code> hide
     */
    public void showStatusBar(boolean b) {
        // Showing recomputes the page pair from the editor's east page index, using content pages.
        // Hiding only blanks the west number, so that label keeps its slot while every other
        // component is hidden.
        if (b) {
            setPages(editor.getEastPageIndex(), false);
        } else {
            westPage.setText(""); // NON-NLS
        }
        eastPage.setVisible(b);
        lblLocation.setVisible(b);
        locationIcon.setVisible(b);
        numberOfPages.setVisible(b);
        numberOfPagesIcon.setVisible(b);
        lblDimension.setVisible(b);
        objectDimensionIcon.setVisible(b);
        pageIcon.setVisible(b);
        btnRubGC.setVisible(b);
        // Visibility changes alter the flow layout, so the panel has to lay itself out again.
        revalidate();
    }

    public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        Component comp = e.getComponent();

        // Events without a source component are ignored.
        if (comp == null) {
            return;
        }

        Surface surface;
        // Only a surface, or a component that belongs to one, updates the bar; any other source is
        // ignored.
        if (comp instanceof Surface) {
            surface = (Surface) comp;
        } else if (comp instanceof SurfaceComponent) {
            surface = ((SurfaceComponent) comp).getSurface();
        } else {
            return;
        }
        
        // Converts p in place to surface coordinates. Each kind of component has its own
        // translation, and a SurfaceComponent of any other kind raises an AssertionError.
        if (comp instanceof PageItemComponent) {
            ((PageItemComponent) comp).translateICPoint(p);
        } else if (comp instanceof TextboxPane) {
            PageItemComponent textbox = ((TextboxPane) comp).getTextbox();
            textbox.translateICPoint(p);
        } else if (comp instanceof Surface) {
            ((Surface) comp).translateSurfacePoint(p);
        } else {
            throw new AssertionError("invalid component");
        }

        // The ruler's unit setting is the default, and the active book's content setting overrides
        // it whenever a book is open.
        boolean isMetric = editor.getHorizontalRuler().isMetric();
        if (editor.getActiveBook() != null) {
            isMetric = editor.getActiveBook().getContent().isMetric();
        }

        if (surface instanceof BookletPageSurface) {
            // The update is skipped while something is selected, so the selection's position shown
            // by setSelectionBounds is not overwritten by plain mouse moves.
            if (editor.getSelectionModel().size() == 0) {
                // only no drawing object selected!
                setLocation(editor.getHorizontalRuler().interpretPoint(p.x),
                        editor.getVerticalRuler().interpretPoint(p.y), isMetric,
                        (float) surface.getZoomFactor());
            }
        } else if (surface instanceof StudyGuideSurface && editor.getSelectionModel().size() == 0) {

            // Study guide surfaces use the study guide panel's own rulers instead of the editor's.
            // Moves over any other surface type change nothing.
            setLocation(editor.getStudyGuidePanel().getHorizontalRuler().interpretPoint(p.x), 
                    editor.getStudyGuidePanel().getVerticalRuler().interpretPoint(p.y), isMetric,
                    (float) surface.getZoomFactor());
        }
    }

    /**
     * The event's point is passed on and gets translated in place by updateCoords.
     */
    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        Component comp = e.getComponent();

        updateCoords(p, comp);
    }

    public void updateCoords(Point componentPoint, Component comp) {
        // A copy taken before translation, because resizing measures in the component's own
        // coordinates.
        Point original = componentPoint.getLocation();
        Surface surface;

        if (comp != null && comp instanceof PageItemComponent) {
            PageItemComponent pageItemComponent = (PageItemComponent) comp;
            surface = pageItemComponent.getSurface();
            // translateICPoint and translateSurfacePoint change the caller's point object itself.
            pageItemComponent.translateICPoint(componentPoint);
        } else {
            surface = SwingSurface.getSurfaceForComponent(comp);
            if (surface != null) {
                surface.translateSurfacePoint(componentPoint);
            }
        }
        // The surface-space point is saved here because the resize branch replaces componentPoint
        // with the untranslated copy.
        Point translated = (Point) componentPoint.clone();

        if (surface == null) {
            return;
        }

        // rubber band mode 2 is resizing, mode 1 is moving
        boolean resize = (surface.getRubberBandManager().getMode() == 2);
        boolean move = (surface.getRubberBandManager().getMode() == 1);
        boolean isMetric = editor.getHorizontalRuler().isMetric();
        if (editor.getActiveBook() != null) {
            isMetric = editor.getActiveBook().getContent().isMetric();
        }

        // diff is the recorded press point minus the component's origin and the current point. A
        // press at (110, 60), a component at (100, 50) and a pointer at (30, 20) give diffX = -20
        // and diffY = -10.
        if (resize) {
            componentPoint = original;

            int diffX = pressedPoint.x - comp.getX() - componentPoint.x;
            int diffY = pressedPoint.y - comp.getY() - componentPoint.y;

            // the control point being dragged decides which edges change
            switch (surface.getControlPoint()) {
                case 1:
                    diffX = 0;
                    move = true;
                    break;
                case 2:
                    move = true;
                    break;
                case 3:
                    diffY = 0;
                    break;
                case 5:
                    diffX = 0;
                    break;
                case 6:
                    move = true;
                    break;
                case 7:
                    diffY = 0;
                    move = true;
                    break;
                case 8:
                    move = true;
                    break;
                default:
                    break;
            }

            // Without move, width is the old width minus diffX, so diffX = -20 widens a 100-pixel
            // component to 120. With move, diffX is added, so the same drag gives 80.
            int width = move ? comp.getWidth() + diffX : comp.getWidth() - diffX;
            int height = move ? comp.getHeight() + diffY : comp.getHeight() - diffY;

            // The pixel size divided by ruler units is the fallback. For a page item, the model's
            // size plus the pixel shift, converted to inches and divided by the zoom, is used
            // instead, so no further zoom division happens.
            if (surface instanceof BookletPageSurface
                    || surface instanceof TableTopSurface) {
                float w = width / editor.getHorizontalRuler().getUnits();
                float h = height / editor.getHorizontalRuler().getUnits();
                if (comp instanceof PageItemComponent) {
                    w = ((PageItemComponent)comp).getPageItem().getWidth();
                    h = ((PageItemComponent)comp).getPageItem().getHeight();

                    float xShift = (float) (Ruler.pixelToInch(diffX) / surface.getZoomFactor());
                    float yShift = (float) (Ruler.pixelToInch(diffY) / surface.getZoomFactor());
                    if (move) {
                        w += xShift;
                        h += yShift;
                    } else {
                        w -= xShift;
                        h -= yShift;
                    }
                }

                setDimension(w, h, isMetric);
            } else if (surface instanceof StudyGuideSurface) {
                // Study guide sizes come only from pixels divided by the panel's ruler units, and
                // are then divided by the zoom.
                float w = width / editor.getStudyGuidePanel().getHorizontalRuler().getUnits();
                float h = height / editor.getStudyGuidePanel().getHorizontalRuler().getUnits();
                setDimension(w, h, isMetric, (float) surface.getZoomFactor());
            }
        }

        if (move) {
            // The saved surface point is shifted back by the press offset from the component's
            // origin, which turns the pointer position into the component's own position.
            componentPoint = translated;
            if (pressedPoint == null) {
                return;
            }

            int diffX = pressedPoint.x - comp.getX();
            int diffY = pressedPoint.y - comp.getY();

            componentPoint.translate(-diffX, -diffY);

            if (surface instanceof BookletPageSurface) {
                setLocation(editor.getHorizontalRuler().interpretPoint(componentPoint.x),
                        editor.getVerticalRuler().interpretPoint(componentPoint.y), isMetric, 
                        (float) surface.getZoomFactor());
            } else if (surface instanceof StudyGuideSurface) {
                setLocation(editor.getStudyGuidePanel().getHorizontalRuler().interpretPoint(componentPoint.x),
                        editor.getStudyGuidePanel().getVerticalRuler().interpretPoint(componentPoint.y), isMetric,
                        (float) surface.getZoomFactor());
            }
        }
    }
    
    /**
     * Returns the stored object itself, so changes made by callers affect later drag calculations.
     */
    public Point getPressedPoint() {
        return pressedPoint;
    }

    public void setPressedPoint(Point pressedPoint) {
        // Stores a copy so the caller's later changes to its own point do not move the reference
        // point.
        this.pressedPoint = new Point(pressedPoint);
    }

    /**
     * Bounds are taken in inches, like the paper width. For an item on the west book page, x is
     * mirrored across the paper width, so x = 1 on paper 8.5 wide shows 7.50. Both position and
     * size are scaled by the inch-to-centimetre factor when metric. comp must be non-null.
     */
    public void setSelectionBounds(Rectangle2D bounds, PageItem comp) {
        editor.getVerticalRuler();
        Selnovik selnovik = editor.getActiveBook();
        double paperWidth = (selnovik == null) ? 0 : selnovik.getActualArea().getWidth(); // inches!
        boolean translate = comp.getPage() != null
                && comp.getPage().equals(editor.getSurfaceManager().getWestBookPageSurface().getPage());

        double multiply = 1.0d;
        boolean isMetric = editor.getHorizontalRuler().isMetric();
        if (editor.getActiveBook() != null) {
            isMetric = editor.getActiveBook().getContent().isMetric();
        }

        if (isMetric) {
            multiply = Units.getConversionFactor(Units.INCH, Units.CM);
        }

        double x = translate ? paperWidth - bounds.getX() : bounds.getX();
        x *= multiply;

        double y = bounds.getY();
        y *= multiply;

        setValues(lblLocation, x, y, isMetric);

        double w = bounds.getWidth() * multiply;
        double h = bounds.getHeight() * multiply;

        setValues(lblDimension, w, h, isMetric);
    }

    /**
     * This functionality prevents autoupdate of location label
     * while Dragging or moving rubberbands.
     */
    public void setInDragMode(boolean dragged) {
        // Only stops revalidation of the location label; its text still changes.
        lblLocation.setDragged(dragged);
    }

    public MemoryLabel getRubGCButton() {
        return btnRubGC;
    }

    public JLabel getLblDimension() {
        return lblDimension;
    }

    /**
     * Blanks the texts but leaves visibility as it is, unlike showStatusBar.
     */
    public void clearView() {
        lblDimension.setText(""); // NON-NLS
        lblLocation.setText(""); // NON-NLS
        westPage.setText(""); // NON-NLS
        eastPage.setText(""); // NON-NLS
        numberOfPages.setText(""); // NON-NLS
    }

    /**
     * The Memory Label is at the statusbar, 'a button like', To perform a memory
     * cleanup by calling the gc().
     * Every 4 seconds the value of the label is changed to represent the current
     * used and total memory.
     */
    public static class MemoryLabel extends JButton {
        /**
         * A timer on the event thread refreshes the text every four seconds from the moment the
         * button is created.
         */
        protected Timer memoryCalculator;
        protected MessageFormat formatter;
        protected String[] memoryValues;

        protected MemoryLabel() {
            // Placeholder text shown until the first timer tick or click.
            super("000 / 000 MiB"); // NON-NLS
            // The localized pattern receives the used size as argument 0 and the total size as
            // argument 1, both in MiB.
            formatter = new MessageFormat(LocaleBundle.loadText("sb.ui.EditorStatusBar.MemoryLabel.MemoryUsage"), // NON-NLS
                    LocaleManager.getLocale());
            memoryValues = new String[2];
            FontMetrics fm = getFontMetrics(getFont());
            // The initial preferred width comes from the placeholder text; the status bar replaces
            // it with a fixed 80x21.
            setPreferredSize(new Dimension(fm.stringWidth("000 / 000 MiB"), // NON-NLS
                    21));
            setHorizontalAlignment(SwingConstants.CENTER);
            setToolTipText(LocaleBundle.loadText("sb.ui.EditorStatusBar.MemoryLabel.MemoryUsage.tooltip")); // NON-NLS
            setFocusPainted(false);
            setMargin(new Insets(0, 1, 0, 1));
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runGC();
                }
            });
            memoryCalculator = new Timer(4 * 1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateMemory();
                }
            });
            memoryCalculator.start();
        }

        @Override
        public void revalidate() {
            // intentionally does nothing
        }

        /**
         * A click requests a collection and refreshes the text at once instead of waiting for the
         * next tick.
         */
        protected void runGC() {
            System.gc();
            updateMemory();
        }

        protected void updateMemory() {
            // Integer division truncates each figure on its own, so a total of 255.9 MiB and 100.9
            // MiB free show as 255 and 155 used.
            long free = Runtime.getRuntime().freeMemory() / (1024L * 1024L);
            long total = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
            long used = total - free;

            memoryValues[0] = Long.toString(used);
            memoryValues[1] = Long.toString(total);
            setText(formatter.format(memoryValues));
        }
    }

    /**
     * A label whose layout requests are skipped while a drag is in progress.
     */
    private static class LocationLabel extends JLabel {

        protected boolean dragged;

        protected LocationLabel() {
        }

        @Override
        public void revalidate() {
            // During a drag the text changes on every mouse event, and the fixed width set by the
            // status bar makes relayout unneeded.
            if (!isDragged()) {
                super.revalidate();
            }
        }

        public boolean isDragged() {
            return dragged;
        }

        public void setDragged(boolean dragged) {
            this.dragged = dragged;
        }
    }
}
