/*
 * Hosts page item components on a layered Swing pane and turns raw mouse input into selection,
 * move, resize and margin-drag gestures. Components enter through addComponent or
 * addPageItemComponent, which choose a layer from the item kind and the active user's rights and
 * attach the surface's InteractionListener. A press sets up the RubberBandManager, mouse moves
 * update the shared borderControlPoint and cursor state through the BorderManager, and a release
 * selects every component lying wholly inside the rubber band. Painting draws the children first,
 * then margins, border handles and the rubber band. Conversions between surface pixels and page
 * inches go through Ruler and multiply or divide by zoomFactor.
 */
package sb.ui.surface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.ImageBox;
import sb.editor.comp.LineGraphicsBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;
import sb.editor.comp.TextboxPane;
import sb.editor.comp.ThingyComponent;
import sb.model.GroupThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.PopupManager;
import sb.ui.editor.patternview.PatternViewDividerLine;
import sb.ui.editor.patternview.PatternViewSurface;
import sb.ui.print.PrintableSurface;
import sb.ui.print.PrintableTextbox;
import sb.ui.textbox.Textbox;
import sb.util.FloatDimension;
import sb.util.comparator.ZOrderComparator;
import sb.widget.WidgetManager;

/**
 * Surface base class.
 * The Surface is a JLayeredPane that contains all the {@link sb.model.Page} items.
 */
public abstract class SwingSurface extends JLayeredPane implements Surface, FocusListener {
    /**
     * Dotted one-pixel stroke for the margin rectangle: the dash array draws 1 unit, skips 2 and
     * starts at phase 0.
     */
    protected static final BasicStroke marginsStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL, 0f, new float[]{1f, 2f}, 0f);
    protected static final Color marginsColor = Color.blue;

    /**
     * Ratio of surface pixels to unzoomed page pixels, where 1 means 100%; every pixel and inch
     * conversion below multiplies or divides by it.
     */
    protected double zoomFactor = 1;
    private Page page;
    /**
     * Non-null while a tool is active; isToolInAction reports exactly that.
     */
    private SurfaceTool activeTool;
    /**
     * Set when the mouse is over a move or resize point of a selected item; cleared over link
     * marks, scroll marks or plain area.
     */
    protected boolean mouseOnMovePoint;
    /**
     * Shared handle index: -1 means no handle, 0 means the move border and positive values name a
     * resize handle. mouseMove resets it to -1 on every event before recomputing it.
     */
    private int borderControlPoint = -1;
    /**
     * True only while the cursor rests on the move border of a selected item; each non-rubber-band
     * mouse move clears it first.
     */
    protected boolean mouseOnBorderPoint;
    protected boolean interactionEnabled = true;
    /**
     * Drives repeated textbox scrolling while the mouse is held on a scroll mark; see
     * TextboxScrollListener.
     */
    protected Timer scrollTimer;
    /**
     * Press location in pressedTB's coordinates, read by the scroll timer; mouseReleased nulls it
     * so that later timer ticks do nothing.
     */
    protected Point pressedPoint;
    protected Textbox pressedTB;

    protected SelectionModel selectionModel;
    private RubberBandManager rubberbandManager;
    private BorderManager borderManager;
    protected final PopupManager rightClickPopup;
    /**
     * Paste location in page inches at zoom 1, so it stays valid across zoom changes; null until
     * setPastePoint is first called.
     */
    protected Point2D.Float pastePoint;

    /**
     * Static, so a single focus object is shared by every surface; surfaceLeftPressed stores the
     * pressed surface here.
     */
    private static Object focusobject;
    /**
     * When true, mouseMove shows the wait cursor instead of any component-specific cursor.
     */
    protected boolean needWaitCursor;

    /**
     * Whether page boundaries are shown.
     */
    private boolean showBoundaries = true;

    /**
     * This flag specifies whether to display margins on a surface.
     */
    protected boolean marginsVisible = true;

    /**
     * @param popup     a context menu manager
     * @param selectionModel a selection model instance
     */
    protected SwingSurface(PopupManager popup, SelectionModel selectionModel) {
        rightClickPopup = popup;
        this.selectionModel = selectionModel;

        WidgetManager.localize(this);

        // A null layout leaves each child at the bounds it sets itself, so item positions come
        // only from their own geometry.
        setLayout(null);
        setOpaque(true);
        addFocusListener(this);

        // Once started, the timer fires every 60 ms, with the first tick 300 ms after the start.
        scrollTimer = new Timer(60, new TextboxScrollListener());
        scrollTimer.setInitialDelay(300);
    }

    public Collection<PageItemComponent> getPageItemComponents() {
        // Only direct children are examined, in container order.
        List<PageItemComponent> pics = new ArrayList<PageItemComponent>();

        for (Component component : Arrays.asList(getComponents()))
            if (component instanceof PageItemComponent)
                pics.add((PageItemComponent) component);
        return pics;
    }

    public boolean isComponentRestricted(PageItem pageItem) {
        // A restricted surface overrides item rights; only on an unrestricted surface is the item
        // checked against the active user.
        if (isRestricted()) {
            //everything is restricted on restricted surface
            return true;
        } else {
            // check restrictions on item itself
            return pageItem.isRestricted(UserManager.getActiveUser());
        }
    }

    public Collection<PageItemComponent> getPageItemComponentsInLayer(int layer) {
        // Same filter as getPageItemComponents but limited to one layer, in the order JLayeredPane
        // reports for that layer.
        Component[] comps = getComponentsInLayer(layer);
        List<PageItemComponent> list = new ArrayList<PageItemComponent>();
        for (Component comp : comps) {
            if (comp instanceof PageItemComponent)
                list.add((PageItemComponent) comp);
        }
        return list;
    }

    /**
     * Adds a {@link SurfaceComponent surface component}.
     * Page item components are passed on to {@link #addPageItemComponent(PageItemComponent)}.
     *
     * @param component a jcomponent
     */
    public void addComponent(SurfaceComponent component) {
        Component comp = (Component) component;

        // Page item components get layer choice, listener wiring and page-number handling;
        // anything else goes to the default layer at position 0, the front of that layer.
        if (comp instanceof PageItemComponent) {
            PageItemComponent pic = (PageItemComponent) comp;
            addPageItemComponent(pic);
        } else {
            add(comp, DEFAULT_LAYER, new Integer(0));
            comp.setBounds(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
        }
    }

    /**
     * Adds an ordinary {@link sb.editor.comp.PageItemComponent page item component} to a surface.
     * The component is put on the drag layer if it is a {@link sb.editor.comp.IdeaComponent};
     * otherwise on the default layer when editable by the active user, else on the popup layer.
     *
     * @param pic a component instance to be added
     */
    public void addPageItemComponent(PageItemComponent pic) {
        Component comp = (Component) pic;
        // The component is rewired to this surface's listener first, so it no longer reacts
        // through a listener it carried from elsewhere.
        setComponentListener(pic, getInteractionListener());

        // Idea components always sit on DRAG_LAYER and skip both editability and page-number
        // handling.
        if (pic instanceof IdeaComponent) {
            add(comp, DRAG_LAYER, new Integer(0));
        } else {
            // Every non-idea component's item is cast to Thingy; its z value becomes the position
            // within the layer, and JLayeredPane draws lower positions in front of higher ones.
            final Thingy thingy = (Thingy) pic.getPageItem();
            // Unrestricted items go to DEFAULT_LAYER only on surfaces with an editor; restricted
            // items, and every item on a surface whose hasEditor returns false as in this class,
            // go to POPUP_LAYER.
            if (hasEditor() && !thingy.isRestricted(UserManager.getActiveUser())) {
                add(comp, DEFAULT_LAYER, new Integer(thingy.getZ()));
            } else {
                add(comp, POPUP_LAYER, new Integer(thingy.getZ()));
            }

            // Combines the surface restriction, the subclass rule and the book's published flag;
            // see isEditable.
            pic.setEditable(isEditable(pic));

            // The three textbox-like kinds refresh their page-number content once they are placed
            // on a surface; other kinds skip this.
            if (pic instanceof Textbox) {
                Textbox textbox = (Textbox) pic;
                textbox.processPageNumber();
            } else if (pic instanceof PrintableTextbox) {
                PrintableTextbox ptb = (PrintableTextbox) pic;
                ptb.processPageNumber();
            } else if (pic instanceof GroupBox) {
                GroupBox gb = (GroupBox) pic;
                gb.processPageNumber();
            }
        }

        comp.setBounds(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
    }

    /**
     * Subclasses that return true let unrestricted items land on DEFAULT_LAYER instead of
     * POPUP_LAYER.
     */
    protected boolean hasEditor() {
        return false;
    }

    /**
     * @param pic the component to check
     * @return false if the component's surface is restricted, the page item is not editable
     *         or the book is published; true otherwise
     */
    public boolean isEditable(PageItemComponent pic) {
        // A null component is reported as editable rather than failing.
        if (pic == null) {
            return true;
        }
        final Selnovik selnovik = pic.getPageItem().getBook();

        // Checks run in order: the component's own surface restriction, then isPageItemEditable,
        // then the book, where an item without a book counts as unpublished and stays editable.
        if (pic.getSurface() != null && pic.getSurface().isRestricted()) {
            return false;
        }

        if (!isPageItemEditable(pic.getPageItem())) {
            return false;
        }

        return selnovik == null || !selnovik.isPublished();
    }

    protected abstract boolean isPageItemEditable(PageItem pageItem);

    /**
     * Removes a page item component from a surface.
     * Removed from selection too.
     *
     * @param comp a component containing pageItem to be removed
     */
    public void removePageItemComponent(PageItemComponent comp) {
        // Deselecting after removal keeps the selection model from holding an item that no longer
        // has a component on this surface.
        remove((Component) comp);
        selectionModel.deselect(comp.getPageItem());
    }

    /**
     * Drops component to point
     *
     * @param comp a component to be dropped
     * @param p    a dropping point
     */
    public void addPageItemComponent(PageItemComponent comp, Point p) {
        // Adds the component with the usual layer and listener handling, then moves it to the drop
        // point in surface pixels and reapplies its bounds.
        addPageItemComponent(comp);
        comp.setPosition(p.x, p.y);
        ((Component) comp).setBounds(comp.getX(), comp.getY(),
                comp.getWidth(), comp.getHeight());
    }

    protected void componentClicked(PageItemComponent pageItemComponent, boolean cntrl,
            boolean shift, Point p) {
        Logger.getLogger("surface").debug("ENTER: SwingSurface.componentClicked");
        // Only thingy components take part in linking; getLinkManager returns null in this class,
        // so a subclass has to supply the link manager used here.
        if (pageItemComponent instanceof ThingyComponent) {
            getLinkManager().handleLinking((ThingyComponent) pageItemComponent, p);
        }
    }

    public void setPastePoint(Point p) {
        // Creates the point lazily once and reuses it afterwards.
        if (pastePoint == null) {
            pastePoint = new Point2D.Float();
        }
        // Converts surface pixels to inches and divides out the zoom, storing the location at zoom
        // 1; getPastePoint reverses this with the zoom current at read time, so a point set at
        // zoom 2 and read at zoom 1 maps to the same page spot on the smaller view.
        pastePoint.setLocation(
                new Point2D.Float(
                        (float) Ruler.pixelToInch(p.x) / (float) zoomFactor,
                        (float) Ruler.pixelToInch(p.y) / (float) zoomFactor)
        );
    }

    public Point getPastePoint() {
        // Returns a new Point on each call, or null if no paste point was ever set.
        return pastePoint == null ? null :
                new Point(
                        Ruler.inchToPixel(pastePoint.x * (float) zoomFactor),
                        Ruler.inchToPixel(pastePoint.y * (float) zoomFactor)
                );
    }

    /**
     * Finds the interaction listener registered on this surface.
     *
     * @return a surface mouse listener or null
     */
    protected InteractionListener getInteractionListener() {
        // Returns the first InteractionListener among the surface's mouse listeners, normally the
        // one registered by addMouseHandler, or null if there is none.
        MouseListener[] surfaceListeners = getMouseListeners();
        for (MouseListener surfaceListener : surfaceListeners)
            if (surfaceListener instanceof InteractionListener)
                return (InteractionListener) surfaceListener;
        return null;
    }

    protected static void setComponentListener(PageItemComponent component,
            InteractionListener listener) {
        Component comp = (Component) component;
        // Removes every InteractionListener already on the component from both the mouse and
        // motion lists, so a component moved between surfaces does not handle each event twice.
        MouseListener[] compListeners = comp.getMouseListeners();
        for (MouseListener compListener : compListeners)
            if (compListener instanceof InteractionListener) {
                comp.removeMouseListener(compListener);
                comp.removeMouseMotionListener((MouseMotionListener) compListener);
            }

        // AWT ignores a null listener, so when the surface has no interaction listener the
        // component ends up with none.
        comp.addMouseListener(listener);
        comp.addMouseMotionListener(listener);
    }

    /**
     * Method called from surface listener on mousePressed event.
     * Decides which input will be handled: rubber band or control point.
     *
     * @param source         an event source
     * @param pressedPoint a point where mouse is pressed
     */
    protected void surfaceLeftPressed(Component source, Point pressedPoint) {
        Logger.getLogger("surface.click").debug(getClass() + ".surfaceClicked" + pressedPoint);
        // Marks this surface as the shared focus object before the press is classified.
        setFocusObject(this);

        // Rubber-band selection is the default; it is switched off when the press hits an item
        // handle, a margin edge or a book-drag area, or when it comes from any other kind of
        // component.
        boolean multipleSelection = true;

        if (source instanceof SwingSurface || source instanceof PageItemComponent) {
            SwingSurface ss = (SwingSurface) this;
            // A border point owner means the press lies on some item's border area; a control
            // point of 0 or more there starts a move or resize instead of a rubber band.
            PageItem pi = ss.getBorderManager().getPointOwner(pressedPoint);
            if (pi != null) {
                if (ss.getBorderManager().getControlPoint(pi, pressedPoint) >= 0
                        && (!(source instanceof LineGraphicsBox) ||
                        ((LineGraphicsBox) source).isOnLine(pressedPoint))) {
                    // for a LineGraphicsBox multiple selection is disabled only
                    // if we press on the line of the box, and not on its insets
                    multipleSelection = false;
                }
            } else {
                // getMarginPoint numbers margin handles 1 to 8; a hit starts a margin drag only on
                // unrestricted surfaces, but it turns off rubber-band selection in either case.
                int mp = getMarginPoint(pressedPoint);
                if (mp > 0 && !isRestricted()) {
                    //займемся разрешенными отступами
                    getRubberBandManager().setMarginControlPoint(mp);
                }

                multipleSelection = (mp == -1);

                // The book-drag flag is passed to the rubber band manager on every such press;
                // this class always reports false, so only subclasses enable it.
                boolean isBookDrag = isBookDragArea(source, pressedPoint);
                getRubberBandManager().setBookDrag(isBookDrag);
                if (isBookDrag) {
                    multipleSelection = false;
                }
            }
        } else {
            multipleSelection = false;
        }

        // Clears the cancel flag and starts both points at the press location, so a release
        // without movement yields an empty rectangle.
        getRubberBandManager().setMultipleSelection(multipleSelection);
        getRubberBandManager().canceling = false;
        getRubberBandManager().setOriginalPoint(new Point(pressedPoint));
        getRubberBandManager().setCurrentPoint(new Point(pressedPoint));
    }

    public void mouseReleased(MouseEvent event) {
        Logger.getLogger("surface").debug("ENTER: SwingSurface.mouseReleased");
        // Clearing the press point stops any further scroll-timer ticks from acting.
        pressedPoint = null;
        event.getComponent().setCursor(Cursor.getDefaultCursor());

        // Ends any margin drag that was in progress.
        getRubberBandManager().setMarginControlPoint(-1);

        //здесь переставляем курсор после изменения границ
        //не сразу, а через 0 мс, чтобы джава дорисовала этот компонент
        final MouseEvent me = event;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mouseMove(me);
            }
        });

        // On a rubber-band release the band is reset, every component lying wholly inside the
        // rectangle is selected, and the method returns early.
        if (getRubberBandManager().getMultipleSelection()) {
            getRubberBandManager().setMultipleSelection(false);
            getRubberBandManager().setOriginalPoint(new Point(0, 0));
            getRubberBandManager().setCurrentPoint(new Point(0, 0));

            if (!getRubberBandManager().getMultipleSelectionRectangle().isEmpty()) {
                groupSelectedComponents(getRubberBandManager().getMultipleSelectionRectangle());
            }

            return;
        }
        if (scrollTimer != null) {
            scrollTimer.stop();
        }
    }

    /**
     * @param event a received event to be analyzed
     */
    public void mouseMove(MouseEvent event) {

        JComponent comp = (JComponent) event.getComponent();

        // With interaction off, only the default cursor is shown; no control point or rubber band
        // state changes.
        if (!interactionEnabled) {
            comp.setCursor(Cursor.getDefaultCursor());
            return;
        }

        Point point = event.getPoint();
        // Starts from no handle; each branch below sets the value that applies at this position.
        setControlPoint(-1);

        // For events on the surface itself, the method finds the item whose border holds the
        // point, takes its handle index and retargets comp to the component under the mouse, so
        // the cursor is set on that component.
        if (comp instanceof SwingSurface) {
            PageItem pi = ((SwingSurface) comp).getBorderManager().getPointOwner(event.getPoint());
            if (pi != null) {
                JComponent pic = (JComponent) InteractionListener.getPageItemUnderMouseComponent(
                        event, this);

                setControlPoint(((SwingSurface) comp).getBorderManager()
                        .getControlPoint(pi, point));

                if (pic != null)
                    comp = pic;
            }
        } else if (comp instanceof PageItemComponent || comp instanceof BaseTextboxEditorPane) {
            // Child events arrive in child coordinates; converting them to surface coordinates
            // lets the border manager test them against item borders.
            point = SwingUtilities.convertPoint(comp, point, this);

            PageItem pi = getBorderManager().getPointOwner(point);
            if (pi != null) {
                JComponent pic = (JComponent) getPageItemComponent(pi);
                int cp = getBorderManager().getControlPoint(pi, point);

                // For a group item, handles are not exposed while the mouse is over a textbox or
                // its pane, so text inside a group keeps its own interaction.
                if (!(pi instanceof GroupThingy) || (!(comp instanceof TextboxPane) &&
                        !(comp instanceof Textbox)))
                    setControlPoint(cp);

                if (pic != null)
                    comp = pic;
            }
        } else {
            // Any other source is treated as being on the move border (index 0).
            setControlPoint(0);
        }

        // While rubber-banding or dragging a margin (index above 0), moves only extend the band
        // and repaint; a set canceling flag ends the rubber band instead.
        if (getRubberBandManager().getMultipleSelection() ||
                getRubberBandManager().getMarginControlPoint() > 0) {
            if (getRubberBandManager().canceling) {
                getRubberBandManager().setMultipleSelection(false);
                return;
            }
            getRubberBandManager().setCurrentPoint(new Point(point));
            repaint();
        } else {
            mouseOnBorderPoint = false;

            // Pattern view surfaces always get the plain cursor reset and skip wait, component and
            // surface handling.
            if (this instanceof PatternViewSurface) {
                mouseMovedElse(comp);
                return;
            }

            // Cursor precedence: the wait cursor first, then page item components, then surfaces,
            // then anything else.
            if (needWaitCursor) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            } else if (comp instanceof PageItemComponent) {
                mouseMovedComponent(comp, point, event);
            } else if (comp instanceof Surface) {
                mouseMovedSurface(comp, point);
            } else {
                mouseMovedElse(comp);
            }
        }
    }

    /**
     * Clears all hover state; a Textbox keeps whatever cursor it has.
     */
    private void mouseMovedElse(JComponent comp) {
        setControlPoint(-1);
        mouseOnBorderPoint = false;
        mouseOnMovePoint = false;

        if (!(comp instanceof Textbox))
            comp.setCursor(Cursor.getDefaultCursor());
    }

    protected void mouseMovedSurface(JComponent comp, Point p) {
        comp.setCursor(Cursor.getDefaultCursor());
        mouseOnMovePoint = false;
    }

    /**
     * Is called when mouse is moving over a component.
     *
     * @param comp     the component under the mouse
     * @param point the mouse point
     * @param originalEvent an original mouse event
     */
    protected void mouseMovedComponent(JComponent comp, Point point, MouseEvent originalEvent) {
        // On a restricted surface, cursors are left untouched.
        if (isRestricted()) return;

        // A null cursor makes the component inherit its parent's cursor until one is set below.
        comp.setCursor(null);

        PageItemComponent pic = (PageItemComponent) comp;

        // Unselected items only show the study-link hand cursor, on both the item and the surface;
        // move and resize handles apply only to selected items.
        if (!pic.isSelected()) {
            if (getBorderManager().isStudyLinkPoint(point, pic.getPageItem())) {
                SurfaceCursor.setHandCursor(comp);
                SurfaceCursor.setHandCursor(this);
            } else {
                comp.setCursor(Cursor.getDefaultCursor());
                setCursor(Cursor.getDefaultCursor());
            }

            return;
        }

        // Stays -1 when no item border owns the point.
        int controlPoint = -1;
        PageItem pi = getBorderManager().getPointOwner(point);
        if (pi != null) {
            controlPoint = getBorderManager().getControlPoint(pi, point);
        }

        // Index 0 is the move border and goes to mouseMovedOntoBorderPoint; positive indices are
        // resize handles, so for example an index of 3 sets borderControlPoint to 3 and goes to
        // mouseMovedOntoBorderControlPoint.
        if (controlPoint >= 0) {
            setControlPoint(controlPoint);
            mouseOnMovePoint = true;

            if (borderControlPoint > 0) {
                mouseMovedOntoBorderControlPoint(comp, originalEvent);
            } else {
                mouseMovedOntoBorderPoint(comp, point, originalEvent);
            }
        } else {
            comp.setCursor(Cursor.getDefaultCursor());
            mouseOnMovePoint = false;
        }
    }

    private void mouseMovedOntoBorderControlPoint(JComponent c, MouseEvent me) {
        mouseOnBorderPoint = false;

        // Line boxes get cursors keyed to their line handles; all other components get rectangle
        // resize cursors.
        if (c instanceof LineGraphicsBox) {
            SurfaceCursor.setLineResizeCursors(borderControlPoint, c);
        } else {
            // re-enable every enclosing split pane
            Component c1 = c.getParent();
            // Enables every JSplitPane ancestor, all the way up the hierarchy.
            while (c1 != null) {
                if (c1 instanceof JSplitPane) {
                    c1.setEnabled(true);
                }
                c1 = c1.getParent();
            }

            // The resize cursor is set on the surface, on the event source and on the child at the
            // event point, so it shows whichever of them is under the mouse.
            SurfaceCursor.setRectangleResizeCursors(borderControlPoint, this);
            SurfaceCursor.setRectangleResizeCursors(borderControlPoint, me.getComponent());

            Component cc = getComponentAt(me.getPoint());
            if (cc != null) {
                SurfaceCursor.setRectangleResizeCursors(borderControlPoint, cc);
            }
        }
    }

    private void mouseMovedOntoBorderPoint(JComponent c, Point p, MouseEvent me) {
        // Move cursors are set first; the checks below may replace them for scroll marks and link
        // marks, and in those cases mouseOnMovePoint is cleared.
        setControlPoint(0);
        mouseOnBorderPoint = true;

        SurfaceCursor.setMoveCursor(this);
        SurfaceCursor.setMoveCursor(me.getComponent());

        if (c instanceof Textbox) {
            Textbox tb = (Textbox) c;
            // A positive direction means the point is on a scroll mark, which gets the default
            // cursor instead of the move cursor.
            int direction = tb.checkMousePressForScrollMark(p);
            if (direction > 0) {
                setCursor(Cursor.getDefaultCursor());
                mouseOnMovePoint = false;
            } else if (getBorderManager().isPreLinkPoint(p, tb.getTextThingy()) ||
                    getBorderManager().isNextLinkPoint(p, tb.getTextThingy())
                    ) {
                // Previous or next link marks of the text thingy show the hand cursor on the
                // surface only.
                SurfaceCursor.setHandCursor(this);
                mouseOnMovePoint = false;
            } else if (getBorderManager().isStudyLinkPoint(p, tb.getPageItem())) {
                SurfaceCursor.setHandCursor(c);
                SurfaceCursor.setHandCursor(this);
                mouseOnMovePoint = false;
            }
        } else if (c instanceof PageItemComponent) {
            PageItemComponent pic = (PageItemComponent) c;

            // Non-text items only check for the study-link mark.
            if (getBorderManager().isStudyLinkPoint(p, pic.getPageItem())) {
                SurfaceCursor.setHandCursor(c);
                SurfaceCursor.setHandCursor(this);
                mouseOnMovePoint = false;
            }
        }
    }

    /**
     * Subclasses handle a left press, receiving the point already converted to surface
     * coordinates.
     */
    protected abstract void mouseLeftPressed(MouseEvent event, Point pointOnSurface);

    private void groupSelectedComponents(Rectangle rubberband) {
        List<Component> allComponents = new LinkedList<Component>();

        // Scans layers from the lowest up to, but not including, the highest, then adds DRAG_LAYER
        // and DEFAULT_LAYER explicitly; pattern view divider lines are skipped throughout.
        int highest = highestLayer();
        int lowest = lowestLayer();

        for (int i = lowest; i < highest; i++) {
            if (getComponentCountInLayer(i) > 0) {
                for (Component comp : getComponentsInLayer(i))
                    if (!(comp instanceof PatternViewDividerLine))
                        allComponents.add(comp);
            }
        }

        addComponentsInLayer(allComponents, DRAG_LAYER);
        addComponentsInLayer(allComponents, DEFAULT_LAYER);

        // Selection events are muted during the bulk select and turned back on after the loop, so
        // listeners are not notified once per item.
        getSelectionModel().setDisableEvents(true);
        // Orders the components by the component sorter, reversed.
        Collections.sort(allComponents, Collections.reverseOrder(ZOrderComparator.getComponentSorter()));

        // A single rectangle is reused for every component's bounds.
        Rectangle componentRect = new Rectangle();
        Point componentPoint = new Point();

        for (Component comp : allComponents) {
            PageItemComponent pic = (PageItemComponent) comp;

            componentRect.x = pic.getX();
            componentRect.y = pic.getY();
            componentRect.width = pic.getWidth();
            componentRect.height = pic.getHeight();

            componentPoint.x = pic.getX() + 1;
            componentPoint.y = pic.getY() + 1;

            // Only components wholly inside the band are selected, not ones that merely overlap
            // it. Example: a band at (10,10) sized 100×100 selects a 20×20 box at (30,30), but not
            // one at (100,30), whose right edge at 120 passes the band's edge at 110.
            if (rubberband.contains(componentRect)) {
                PageItem item = pic.getPageItem();
                // Without a page, nothing is selected.
                if (getPage() != null)
                    getSelectionModel().select(item, getPage());
            }
        }
        getSelectionModel().setDisableEvents(false);
    }

    /**
     * Appends a layer's components except divider lines; empty layers are skipped.
     */
    private void addComponentsInLayer(List<Component> allComponents, int layer) {
        if (getComponentCountInLayer(layer) > 0) {
            Component[] dragComponents = getComponentsInLayer(layer);
            for (Component comp : dragComponents) {
                if (!(comp instanceof PatternViewDividerLine))
                    allComponents.add(comp);
            }
        }
    }

    /**
     * Adds to this surface event handling
     *
     * @param listener an interaction listener
     */
    public void addMouseHandler(InteractionListener listener) {
        // Registers the listener for both clicks and motion; getInteractionListener later finds it
        // among the mouse listeners.
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    /**
     * Clears the content for a surface. Removes every added
     * {@link SurfaceComponent}; image boxes are marked dirty.
     */
    public void clear() {
        // getComponents returns an array, so removing children during the loop does not disturb
        // the iteration; children that are not SurfaceComponents stay.
        for (Component comp : getComponents())
            if (comp instanceof SurfaceComponent) {
                remove(comp);
                // Removed image boxes are marked dirty.
                if (comp instanceof ImageBox)
                    ((ImageBox) comp).dirty();
            }
    }

    /**
     * @param enabled a boolean turns mouse interaction ON and OFF
     */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    /**
     * @return interaction states
     */
    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /**
     * Paints the children first, then margins, borders and the rubber band.
     *
     * @param g the <code>Graphics</code> object to paint with
     */
    @Override
    public void paint(Graphics g) {
        try {
            // Children are painted first so that margins, handles and the rubber band are drawn
            // over them.
            super.paint(g);

            // An ArrayIndexOutOfBoundsException from child painting or the overlays is swallowed,
            // and the rest of that paint pass is skipped.
            render(g);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }
    }

    protected void render(Graphics graphics) {
        // Overlay order is margins, then border handles (never on printable surfaces), then the
        // rubber band on top.
        if (isMarginsVisible()) {
            paintMargins(graphics);
        }
        if (getBorderManager() != null &&
                !(this instanceof PrintableSurface))
            getBorderManager().render(graphics);

        if (getRubberBandManager() != null)
            getRubberBandManager().render(graphics);
    }

    public abstract Rectangle getMarginsRect();

    /**
     * Paints margins for surface.
     *
     * @param g a Graphics2D instance reference
     */
    protected void paintMargins(Graphics g) {
        // Null margins draw nothing.
        Rectangle margins = getMarginsRect();
        if (margins != null) {
            // The previous stroke is restored after drawing so later painting is not dotted; the
            // color stays blue.
            Stroke oldStroke = ((Graphics2D) g).getStroke();
            g.setColor(marginsColor);
            ((Graphics2D) g).setStroke(marginsStroke);
            ((Graphics2D) g).draw(margins);
            ((Graphics2D) g).setStroke(oldStroke);
        }
    }

    /**
     * Reports whether the last mouse move ended on a selected item's move border.
     */
    public boolean getBorderPoint() {
        return mouseOnBorderPoint;
    }

    /**
     * Returns the current border control point; a negative value means none.
     *
     * @return borderControlPoint
     */
    public int getControlPoint() {
        return borderControlPoint;
    }

    public void setControlPoint(int cp) {
        borderControlPoint = cp;
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Walks up the component hierarchy to find the surface the component belongs to.
     * If it does not belong to any, method returns null.
     *
     * @param comp a component which will be analyzed
     * @return a proper Surface for component if any
     */
    public static SwingSurface getSurfaceForComponent(Component comp) {
        // Returns the nearest enclosing surface, or the component itself if it is a surface; null
        // when the parent chain ends without one.
        while (comp != null) {
            if (comp instanceof SwingSurface) {
                return (SwingSurface) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Delegates to getLinkManager, which returns null in this class.
     */
    public DefaultLinkManager getSurfaceLinkManager() {
        return getLinkManager();
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Finds the component that shows the given page item.
     *
     * @param pageItem to search a component for
     * @return a component or null
     */
    public PageItemComponent getPageItemComponent(PageItem pageItem) {
        // Scans direct children in container order and returns the first whose item equals the
        // argument; a GroupBox met earlier returns its member component for a matching Thingy
        // instead.
        if (pageItem == null) {
            return null;
        }
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            Component comp = getComponent(i);
            if (comp instanceof PageItemComponent) {
                PageItemComponent pageItemComponent = (PageItemComponent) comp;
                PageItem curPageItem = pageItemComponent.getPageItem();
                if (pageItem.equals(curPageItem)) {
                    return pageItemComponent;
                } else if (pageItem instanceof Thingy && pageItemComponent instanceof GroupBox) {
                    PageItemComponent member = ((GroupBox) pageItemComponent).getComponentByMember((Thingy) pageItem);
                    if (member != null)
                        return member;
                }
            }
        }
        return null;
    }

    public static void setFocusObject(Object o) {
        focusobject = o;
    }

    public static Object getFocusObject() {
        return focusobject;
    }

    public void setZoomFactor(double zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public RubberBandManager getRubberBandManager() {
        return rubberbandManager;
    }

    public void setRubberBandManager(RubberBandManager rubberbandManager) {
        this.rubberbandManager = rubberbandManager;
    }

    public BorderManager getBorderManager() {
        return borderManager;
    }

    public void setBorderManager(BorderManager borderManager) {
        this.borderManager = borderManager;
    }

    /**
     * This class has no link manager; subclasses override this and setLinkManager, which here
     * ignores its argument.
     */
    public DefaultLinkManager getLinkManager() {
        return null;
    }

    public void setLinkManager(DefaultLinkManager linkManager) {
    }

    public SurfaceTool getActiveTool() {
        return activeTool;
    }

    public void setActiveTool(SurfaceTool activeTool) {
        this.activeTool = activeTool;
    }

    public boolean isShowBoundaries() {
        return showBoundaries;
    }

    public void setShowBoundaries(boolean showBoundaries) {
        this.showBoundaries = showBoundaries;
    }

    public boolean isMarginsVisible() {
        return marginsVisible;
    }

    public void setMarginsVisible(boolean value) {
        marginsVisible = value;
    }

    public Rectangle2D.Float getActualArea() {
        // Without a page or a book, the area is unbounded from the origin, using Float.MAX_VALUE
        // for both width and height.
        if (page == null) {
            return new Rectangle2D.Float(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);
        }
        final Selnovik selnovik = page.getBook();
        if (selnovik == null) {
            return new Rectangle2D.Float(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);
        }
        return selnovik.getActualArea();
    }

    public String getId() {
        if (getPage() != null) {
            // Book pages are checked before study-guide pages; every other page is "TableTop", and
            // the result is null when there is no page.
            if (getPage().isBookPage())
                return "BookPage";
            else
            if (getPage().isStudyGuidePage())
                return "SGPage";
            else
                return "TableTop";
        }
        return null;
    }

    public boolean isToolInAction() {
        return activeTool != null;
    }

    public boolean toolPermitted() {
        return true;
    }

    public boolean isNeedWaitCursor() {
        return needWaitCursor;
    }

    public void setNeedWaitCursor(boolean needWaitCursor) {
        this.needWaitCursor = needWaitCursor;
    }

    public void translateSurfacePoint(Point p) {
        // Moves the point in place by the parent's offset, giving its position in the coordinates
        // of the parent's own parent; the parent has to be a JComponent.
        JComponent surfaceholder = (JComponent) getParent();
        p.translate(surfaceholder.getX(), surfaceholder.getY());
    }

    protected class TextboxScrollListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ticks do nothing after release because mouseReleased nulls pressedPoint.
            if (pressedPoint != null) {
                Point p2 = new Point(pressedPoint);
                // Converts from the textbox's coordinates to the surface's, asks the textbox which
                // scroll mark is pressed and scrolls in that direction.
                p2 = SwingUtilities.convertPoint(pressedTB, p2,
                        SwingSurface.this);

                int direction = pressedTB.checkMousePressForScrollMark(p2);
                pressedTB.scrollForMousePress(direction);
            }
        }
    }

    public Point2D.Float getPagePoint(Point surfacePoint) {
        float zoom = (float) getZoomFactor();
        // Divides out the zoom and rounds to a whole unzoomed pixel before converting to inches.
        // Example: at zoom 1.5, x 100 gives 66.67, which rounds to 67 pixels and is then
        // converted.
        float x = (float) Ruler.pixelToInch(Math.round(surfacePoint.x / zoom));
        float y = (float) Ruler.pixelToInch(Math.round(surfacePoint.y / zoom));
        return new Point2D.Float(x, y);
    }

    public Point getSurfacePoint(Point2D.Float pagePoint) {
        float zoom = (float) getZoomFactor();
        // Reverse of getPagePoint: inches become unzoomed pixels, are multiplied by the zoom and
        // rounded; a round trip can differ by a pixel because both directions round.
        int x = Math.round((Ruler.inchToPixel(pagePoint.x) * zoom));
        int y = Math.round((Ruler.inchToPixel(pagePoint.y) * zoom));
        return new Point(x, y);
    }

    public Dimension getSurfaceDimension(FloatDimension pageDimension) {
        float zoom = (float) getZoomFactor();
        // Applies the same scaling as getSurfacePoint to width and height.
        int width = Math.round((Ruler.inchToPixel(pageDimension.width) * zoom));
        int height = Math.round((Ruler.inchToPixel(pageDimension.height) * zoom));
        return new Dimension(width, height);
    }

    /**
     * Margin hit test with an inclusive tolerance of 2 pixels on either side of each margin edge.
     */
    public int getMarginPoint(Point p) {
        Rectangle mRect = getMarginsRect();
        if (mRect != null && p != null) {
            boolean west = false;
            boolean east = false;
            boolean north = false;
            boolean south = false;

            if (p.x >= mRect.x - 2 && p.x <= mRect.x + 2) {
                west = true;
            }
            if (p.y >= mRect.y - 2 && p.y <= mRect.y + 2) {
                north = true;
            }
            if (p.x >= mRect.x + mRect.width - 2 && p.x <= mRect.x + mRect.width + 2) {
                east = true;
            }
            if (p.y >= mRect.y + mRect.height - 2 && p.y <= mRect.y + mRect.height + 2) {
                south = true;
            }

            // Handles are numbered clockwise from the top: 1 top, 2 top-right, 3 right, 4
            // bottom-right, 5 bottom, 6 bottom-left, 7 left, 8 top-left. Example: with margins at
            // (50,40) sized 500×700, point (51,41) is north and west and gives 8, and point
            // (300,740) is only south and gives 5.
            if (north) {
                if (west) {
                    return 8;
                } else if (east) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (south) {
                if (west) {
                    return 6;
                } else if (east) {
                    return 4;
                } else {
                    return 5;
                }
            } else if (west) {
                return 7;
            } else if (east) {
                return 3;
            }
        }
        // -1 when no edge is hit, or when the margins or the point are null.
        return -1;
    }

    /**
     * This class has no book-drag area; subclasses override it so that surfaceLeftPressed starts a
     * book drag instead of a rubber band.
     */
    public boolean isBookDragArea(Component source, Point p){
        return false;
    }
}
