/*
 * Lays out a container like a border layout, except that each of the four edges holds rows of
 * dockable toolbars around a single center component, and toolbars can be dragged between edges
 * and rows. Adding a component records its ToolbarData (place and row) in a map and in that edge's
 * row lists. Layout, size calculation and drop hit-testing all read those row lists. When drag and
 * drop is on, mouse and transfer handlers are attached as components are added. A mouse release
 * after a drag then calls correctPosition, which re-adds the dragged component under new
 * constraints and lays the container out again.
 */
package ijg.awt;

import ijg.swing.ContainerConfigurator;
import ijg.swing.floatingtoolbar.ToolbarContentMouseHandler;
import ijg.swing.floatingtoolbar.ToolbarTransferHandler;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicToolBarUI;

public class DockableLayout extends BorderLayout{
    /**
     * Depth in pixels of the drop zone assumed along an edge that has no toolbars, so a toolbar
     * can still be dropped onto an empty edge. For example, with no east toolbars on an
     * 800-pixel-wide pane, a release with x from 720 to 799 counts as east.
     */
    public static final int RIGID_AREA = 80;
    /**
     * Client property key under which putConfig stores a component's ToolbarData;
     * addLayoutComponent reads it back when the component is re-added with a plain place string.
     */
    protected static final String PROP_CONSTRAINT = "constraint";

    /**
     * Maps each docked component's ToolbarData to the component. getToolbarData, getConstraints
     * and removal scan it by component identity, while getLayoutComponent looks up by key.
     */
    private Map<ToolbarData, Component> content = new HashMap<ToolbarData, Component>();
    /**
     * Rows per edge: the outer list is indexed by the ToolbarData row, and each inner list holds
     * that row's components sorted by their index in the parent. North rows run top-down, south
     * rows bottom-up, east rows from the right edge inward and west rows from the left edge
     * inward.
     */
    private List<List<Component>> northComps = new LinkedList<List<Component>>();
    private List<List<Component>> westComps = new LinkedList<List<Component>>();
    private List<List<Component>> southComps = new LinkedList<List<Component>>();
    private List<List<Component>> eastComps = new LinkedList<List<Component>>();
    /**
     * The component added with CENTER; layoutContainer gives it whatever space the edge rows
     * leave.
     */
    private Component center;

    /**
     * Given to every component that gets handlers. contentMouseHandler is built with this instance
     * at construction, so replacing this field later does not change the one that handler holds.
     */
    private TransferHandler transferHandler = new ToolbarTransferHandler();
    private MouseInputAdapter contentMouseHandler = new ToolbarContentMouseHandler(transferHandler);
    /**
     * Read only when a component is added, so it must be set before the toolbars are added if they
     * are to get drag handlers.
     */
    private boolean enableDragNDrop;
    /**
     * A single instance is registered on every handled component, so all of them share its drag
     * flag.
     */
    private DockingPositionHandler positionHandler = new DockingPositionHandler();

    private ContainerConfigurator configurator;

    public DockableLayout() {
        this(0, 0);
    }

    public DockableLayout(int hgap, int vgap) {
        super(hgap, vgap);
    }

     public void setEnableDragNDrop(boolean enableDragNDrop) {
        this.enableDragNDrop = enableDragNDrop;
     }

     public boolean isEnableDragNDrop() {
         return enableDragNDrop;
     }

     public TransferHandler getTransferHandler() {
        return transferHandler;
    }

    /**
     * Components that already got handlers keep the old one. Because addHandlers skips only
     * components holding the current handler, re-adding them after this call registers the mouse
     * listeners on them a second time.
     */
    public void setTransferHandler(TransferHandler transferHandler) {
        this.transferHandler = transferHandler;
    }

    public MouseInputAdapter getContentMouseHandler() {
        return contentMouseHandler;
    }

    /**
     * If this is replaced after components were added, the old listener stays on them, because
     * removeHandlers removes only the instance held at that moment.
     */
    public void setContentMouseHandler(MouseInputAdapter contentMouseHandler) {
        this.contentMouseHandler = contentMouseHandler;
    }

    public ContainerConfigurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(ContainerConfigurator configurator) {
        this.configurator = configurator;
    }

    /**
     * CENTER returns the center component. Any other constraints must be a ToolbarData and are
     * looked up by key in the content map, giving null for an unknown key; a place string such as
     * NORTH fails the cast.
     */
    public Component getLayoutComponent(Object constraints) {
        Component result;
        if (BorderLayout.CENTER.equals(constraints)) {
            result = center;
        } else {
            result = content.get((ToolbarData) constraints);
        }
        return result;
    }

    /**
     * Always returns null, so the per-container lookup inherited from BorderLayout finds nothing
     * here.
     */
    public Component getLayoutComponent(Container target, Object constraints) {
        return null;
    }

    /**
     * Does nothing, so a component added with only a name is neither tracked nor laid out.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * The constraints choose the path. CENTER replaces the center, and a ToolbarData is used as
     * given. Any other value is taken as a place and written into the component's existing
     * ToolbarData, looked up first in the map and then in the client property. After that, only
     * the places North, South, East and West are accepted.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        // This is the AWT tree lock that the layout and size methods also hold, so the map and
        // rows are not changed in the middle of a layout pass.
        synchronized (comp.getTreeLock()) {
            if (BorderLayout.CENTER.equals(constraints)) {
                center = comp;
            } else {
                ToolbarData config;
                if (constraints instanceof ToolbarData) {
                    config = (ToolbarData) constraints;
                } else {
                    // A component re-added with a place string reuses its old ToolbarData, so its
                    // row is kept and only the place changes.
                    config = getToolbarData(comp);
                    if (config == null) {
                        config = (ToolbarData) ((JComponent) comp).getClientProperty(PROP_CONSTRAINT);
                    }
                    // Changes the ToolbarData object in place, so the same object used as a key in
                    // the content map changes with it.
                    config.setPlace(constraints);
                }
                if ("North".equals(config.getPlace())) {
                    putConfig(config, content, northComps, comp);
                } else if ("South".equals(config.getPlace())) {
                    putConfig(config, content, southComps, comp);
                } else if ("East".equals(config.getPlace())) {
                    putConfig(config, content, eastComps, comp);
                } else if ("West".equals(config.getPlace())) {
                    putConfig(config, content, westComps, comp);
                } else {
                    // Any other place ends here, before putConfig, so the map and rows are not
                    // touched.
                    throw new IllegalArgumentException("cannot add to layout: unknown position: " + constraints);
                }
            }
            if (enableDragNDrop) {
                // A toolbar gets full drag handlers on itself and, through addHandlers, on its
                // items.
                if (comp instanceof JToolBar) {
                    addHandlers((JComponent) comp);
                } else {
                    // A component that is not a toolbar must be a Container, and only its direct
                    // JComponent children get handlers. The center's children get only the
                    // transfer handler, so a toolbar button dropped on them is removed, and no
                    // drag listeners, so they cannot be dragged into a toolbar themselves.
                    Component [] comps = ((Container)comp).getComponents();
                    if (comps.length > 0) {
                        for (Component component : comps) {
                            if (component instanceof JComponent && center == comp) {
                                ((JComponent) component).setTransferHandler(transferHandler);
                            } else if (component instanceof JComponent) {
                                addHandlers((JComponent) component);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The cast means only a JComponent can be removed. The component is found by identity in the
     * content map and taken out of every row of its edge. A row left empty stays in the list, so
     * layoutContainer still adds a gap for it.
     */
    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getTreeLock()) {
            // Handlers are removed first, from the component and its children.
            removeHandlers((JComponent) comp);
            if (center == comp) {
                center = null;
            } else {
                ToolbarData target = null;
                for (Iterator<ToolbarData> iterator = content.keySet().iterator(); iterator.hasNext();) {
                    ToolbarData data = iterator.next();
                    Component component = content.get(data);
                    if (component == comp) {
                        target = data;
                        break;
                    }
                }
                if (target != null) {
                    content.remove(target);
                    List<List<Component>> comps = null;
                    if ("North".equals(target.getPlace())) {
                        comps = northComps;
                    } else if ("East".equals(target.getPlace())) {
                        comps = eastComps;
                    } else if ("West".equals(target.getPlace())) {
                        comps = westComps;
                    } else if ("South".equals(target.getPlace())) {
                        comps = southComps;
                    }
                    // A ToolbarData whose place is none of the four edges has no row list; only
                    // its map entry is dropped.
                    if (comps != null) {
                        for (Iterator<List<Component>> iterator = comps.iterator(); iterator.hasNext();) {
                            iterator.next().remove(comp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Width is the largest of the north rows, the south rows, and center plus east plus west.
     * Height is the largest of east, west, and center plus north plus south; insets are then added
     * to each. Example: north 300x30, center 200x100 with vgap 5, east 40x120, nothing else gives
     * width max(300, 240) = 300 and height max(120, 105 + 30) = 135.
     */
    public Dimension minimumLayoutSize(Container target) {
        Dimension dim;
        synchronized (target.getTreeLock()) {
            // Each edge accumulates into a zero dimension. On east and west, row widths add up and
            // the tallest row sets the height; on north and south, row heights add up and the
            // widest row sets the width.
            Dimension eastDim = new Dimension(0, 0);
            Dimension westDim = new Dimension(0, 0);
            Dimension northDim = new Dimension(0, 0);
            Dimension southDim = new Dimension(0, 0);
            Dimension centerDim = new Dimension(0, 0);
            if (eastComps.size() > 0) {
                getMinimumSize(eastDim, eastComps, true);
            }
            if (westComps.size() > 0) {
                getMinimumSize(westDim, westComps, true);
            }
            if (center != null) {
                Dimension d = center.getMinimumSize();
                centerDim.width = Math.max(d.width, centerDim.width);
                // The only gap counted in the size is one vgap added to the center height.
                centerDim.height += d.height + getVgap();
            }
            if (northComps.size() > 0) {
                getMinimumSize(northDim, northComps, false);
            }
            if (southComps.size() > 0) {
                getMinimumSize(southDim, southComps, false);
            }

            Insets insets = target.getInsets();
            dim = new Dimension(0, 0);
            dim.width = Math.max(northDim.width,
                                 centerDim.width + eastDim.width +
                                 westDim.width);
            dim.width = Math.max(southDim.width, dim.width);
            dim.width += insets.left + insets.right;
            dim.height = Math.max(eastDim.height,
                                  centerDim.height + northDim.height +
                                  southDim.height);
            dim.height = Math.max(westDim.height, dim.height);
            dim.height += insets.top + insets.bottom;
        }
        return dim;
    }

    /**
     * Uses the same combination as minimumLayoutSize, built from the preferred sizes of visible
     * components.
     */
    public Dimension preferredLayoutSize(Container target) {
        Dimension dim;
        synchronized (target.getTreeLock()) {
            Dimension eastDim = new Dimension(0, 0);
            Dimension westDim = new Dimension(0, 0);
            Dimension northDim = new Dimension(0, 0);
            Dimension southDim = new Dimension(0, 0);
            Dimension centerDim = new Dimension(0, 0);
            if (eastComps.size() > 0) {
                getPrefferedSize(eastDim, eastComps, true);
            }
            if (westComps.size() > 0) {
                getPrefferedSize(westDim, westComps, true);
            }
            if (center != null) {
                Dimension d = center.getPreferredSize();
                centerDim.width = Math.max(d.width, centerDim.width);
                centerDim.height += d.height + getVgap();
            }
            if (northComps.size() > 0) {
                getPrefferedSize(northDim, northComps, false);
            }
            if (southComps.size() > 0) {
                getPrefferedSize(southDim, southComps, false);
            }

            Insets insets = target.getInsets();
            dim = new Dimension(0, 0);
            dim.width = Math.max(northDim.width,
                                 centerDim.width + eastDim.width +
                                 westDim.width);
            dim.width = Math.max(southDim.width, dim.width);
            dim.width += insets.left + insets.right;
            dim.height = Math.max(eastDim.height,
                                  centerDim.height + northDim.height +
                                  southDim.height);
            dim.height = Math.max(westDim.height, dim.height);
            dim.height += insets.top + insets.bottom;
        }
        return dim;
    }

    /**
     * North rows are placed first, then south rows, so the east and west rows and the center fit
     * between them. East and west rows then narrow the left and right bounds that the center
     * fills.
     */
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int top = insets.top;
            int bottom = target.getHeight() - insets.bottom;
            int left = insets.left;
            int right = target.getWidth() - insets.right;

            if (northComps.size() > 0) {
                // A vgap goes above the first north row and below each row, including empty ones.
                top += getVgap();
                for (Iterator<List<Component>> iterator = northComps.iterator(); iterator.hasNext();) {
                    // Each row starts one hgap in from the left inset and places visible toolbars
                    // left to right at their preferred widths, each as tall as the row's tallest
                    // toolbar. Example with hgap 4 and widths 100 and 60: x = 4 and 108, and the
                    // next free x is 172.
                    int rightToolbarEdge = left + getHgap();
                    List<Component> line = iterator.next();
                    int lineHeight = getLineHeight(line);
                    for (Iterator<Component> componentIterator = line.iterator(); componentIterator.hasNext();) {
                        Component toolbar = componentIterator.next();
                        if (toolbar != null && toolbar.isVisible()) {
                            Dimension d = toolbar.getPreferredSize();
                            toolbar.setBounds(rightToolbarEdge,
                                              top,
                                              d.width,
                                              lineHeight);
                            rightToolbarEdge += d.width + getHgap();
                        }
                    }
                    top += lineHeight + getVgap();
                }
            }
            if (southComps.size() > 0) {
                // South rows are built upward from the bottom inset, with a vgap below the first
                // row.
                bottom -= getVgap();
                for (Iterator<List<Component>> iterator = southComps.iterator(); iterator.hasNext();) {
                    int rightToolbarEdge = left + getHgap();
                    List<Component> line = iterator.next();
                    int lineHeight = getLineHeight(line);
                    for (Iterator<Component> componentIterator = line.iterator(); componentIterator.hasNext();) {
                        Component toolbar = componentIterator.next();
                        if (toolbar != null && toolbar.isVisible()) {
                            Dimension d = toolbar.getPreferredSize();
                            // The y position is measured up from the current bottom bound by the
                            // toolbar's own preferred height, while the height set is the row's
                            // height.
                            toolbar.setBounds(rightToolbarEdge,
                                              bottom - d.height,
                                              d.width,
                                              lineHeight);
                            rightToolbarEdge += d.width + getHgap();
                        }
                    }
                    // Moves the bottom bound above this row and a gap, so the next south row sits
                    // above it.
                    bottom -= lineHeight + getVgap();
                }
            }
            if (eastComps.size() > 0) {
                right -= getHgap();
                for (Iterator<List<Component>> iterator = eastComps.iterator(); iterator.hasNext();) {
                    // East and west toolbars start one vgap below the bound left by the north rows
                    // and stack downward at their preferred heights; each is as wide as its row's
                    // widest toolbar.
                    int topToolbarEdge = top + getVgap();
                    List<Component> line = iterator.next();
                    int lineWidth = getLineWidth(line);
                    for (Iterator<Component> componentIterator = line.iterator(); componentIterator.hasNext();) {
                        Component toolbar = componentIterator.next();
                        if (toolbar != null && toolbar.isVisible()) {
                            Dimension d = toolbar.getPreferredSize();
                            // The x position is measured in from the current right bound by the
                            // toolbar's own preferred width, while the width set is the row's
                            // width.
                            toolbar.setBounds(right - d.width,
                                              topToolbarEdge,
                                              lineWidth,
                                              d.height);
                            topToolbarEdge += d.height + getVgap();
                        }
                    }
                    right -= lineWidth + getHgap();
                }
            }
            if (westComps.size() > 0) {
                // West rows move the left bound right by each row's width plus an hgap, which
                // narrows the center.
                left += getHgap();
                for (Iterator<List<Component>> iterator = westComps.iterator(); iterator.hasNext();) {
                    int topToolbarEdge = top + getVgap();
                    List<Component> line = iterator.next();
                    int lineWidth = getLineWidth(line);
                    for (Iterator<Component> componentIterator = line.iterator(); componentIterator.hasNext();) {
                        Component toolbar = componentIterator.next();
                        if (toolbar != null && toolbar.isVisible()) {
                            Dimension d = toolbar.getPreferredSize();
                            toolbar.setBounds(left,
                                              topToolbarEdge,
                                              lineWidth,
                                              d.height);
                            topToolbarEdge += d.height + getVgap();
                        }
                    }
                    left += lineWidth + getHgap();
                }
            }

            if (center != null) {
                // The center takes the rectangle that remains. If the edge rows need more room
                // than the container has, right - left or bottom - top falls below zero.
                center.setBounds(left, top, right - left, bottom - top);
            }
        }
    }

    /**
     * todo insets should be considered
     * @param comps List of JComponents
     * @return int
     */
    protected static int getLineWidth(List<Component> comps) {
        // Returns the widest preferred width among visible, non-null components, or 0 for an empty
        // or fully hidden row.
        int width = 0;
        for (Iterator<Component> iterator = comps.iterator(); iterator.hasNext();) {
            Component component = iterator.next();
            if (component != null && component.isVisible()) {
                Dimension d = component.getPreferredSize();
                if (width < d.width) {
                    width = d.width;
                }
            }
        }
        return width;
    }

    protected static int getLineHeight(List<Component> comps) {
        // Returns the tallest preferred height among visible, non-null components, or 0 when the
        // row is empty or fully hidden.
        int height = 0;
        for (Iterator<Component> iterator = comps.iterator(); iterator.hasNext();) {
            Component component = iterator.next();
            if (component != null && component.isVisible()) {
                Dimension d = component.getPreferredSize();
                if (height < d.height) {
                    height = d.height;
                }
            }
        }
        return height;
    }

    protected void addHandlers(JComponent control) {
        // A component whose transfer handler is already this layout's is skipped, so its listeners
        // are not added twice when it is re-added.
        if (control.getTransferHandler() == transferHandler) {
            return;
        }
        control.addMouseMotionListener(contentMouseHandler);
        control.addMouseListener(contentMouseHandler);
        control.addMouseListener(positionHandler);
        control.setTransferHandler(transferHandler);

        // A toolbar passes the same listeners and transfer handler on to each of its items,
        // recursively; every child is cast to JComponent, so a toolbar here may hold only
        // JComponents.
        if (control instanceof JToolBar) {
            Component [] comps = control.getComponents();
            if (comps.length > 0) {
                for (Component comp : comps) {
                    addHandlers((JComponent) comp);
                }
            }
        }

        // The client properties VerticalSubstitution and HorizontalSubstitution, when set, name
        // further components that get the same listeners and transfer handler, without recursing
        // into them.
        JComponent substitution = (JComponent) control.getClientProperty("VerticalSubstitution");
        if (substitution != null) {
            substitution.addMouseMotionListener(contentMouseHandler);
            substitution.addMouseListener(contentMouseHandler);
            substitution.addMouseListener(positionHandler);
            substitution.setTransferHandler(transferHandler);
        }
        substitution = (JComponent) control.getClientProperty("HorizontalSubstitution");
        if (substitution != null) {
            substitution.addMouseMotionListener(contentMouseHandler);
            substitution.addMouseListener(contentMouseHandler);
            substitution.addMouseListener(positionHandler);
            substitution.setTransferHandler(transferHandler);
        }
    }

    protected void removeHandlers(JComponent handler) {
        // Handlers are removed from the component and all of its children; siblings keep theirs.
        handler.removeMouseMotionListener(contentMouseHandler);
        handler.removeMouseListener(contentMouseHandler);
        handler.removeMouseListener(positionHandler);
        handler.setTransferHandler(null);

        // Nested toolbars are cleared recursively, including their own items.
        if (handler instanceof JToolBar) {
            Component [] comps = handler.getComponents();
            for (Component comp : comps) {
                if (comp instanceof JToolBar) {
                    removeHandlers((JComponent) comp);
                }
            }
        }
        // Direct children, toolbars or not, are cleared one level deep, together with any
        // substitution components set on them.
        for (Component comp : handler.getComponents()) {
            if (comp instanceof JComponent) {
                JComponent currComp = (JComponent) comp;
                currComp.removeMouseMotionListener(contentMouseHandler);
                currComp.removeMouseListener(contentMouseHandler);
                currComp.removeMouseListener(positionHandler);
                currComp.setTransferHandler(null);
                JComponent substitution = (JComponent) currComp.getClientProperty("VerticalSubstitution");
                if (substitution != null) {
                    substitution.removeMouseMotionListener(contentMouseHandler);
                    substitution.removeMouseListener(contentMouseHandler);
                    substitution.removeMouseListener(positionHandler);
                    substitution.setTransferHandler(null);
                }
                substitution = (JComponent) currComp.getClientProperty("HorizontalSubstitution");
                if (substitution != null) {
                    substitution.removeMouseMotionListener(contentMouseHandler);
                    substitution.removeMouseListener(contentMouseHandler);
                    substitution.removeMouseListener(positionHandler);
                    substitution.setTransferHandler(null);
                }
            }
        }
    }

    /**
     * Gets the constraints for the specified component.
     * @param component the component to be queried
     * @return the constraint for the specified component,
     *         or null if component is null or is not present
     *         in this layout
     */
    public Object getConstraints(Component component) {
        // For an edge component this returns the place string, not the ToolbarData. A null
        // argument returns CENTER when no center component is set.
        String place = null;
        if (center == component) {
            place = BorderLayout.CENTER;
        } else {
            for (Iterator<ToolbarData> iterator = content.keySet().iterator(); iterator.hasNext();) {
                ToolbarData data = iterator.next();
                Component comp = content.get(data);
                if (comp == component) {
                    return data.getPlace();
                }
            }
        }
        return place;
    }

    // Hook called after a component has been dropped onto a toolbar; does nothing by default.
    protected void correctPosition(Object constraints, JToolBar target, Component dropped) {
    }

    /**
     * Runs on mouse release after a drag and ignores popup-trigger releases. The release point is
     * converted to window coordinates, and the toolbar enclosing the deepest component there sets
     * the target. The target may be no toolbar, another toolbar, or the dragged toolbar itself,
     * which leaves everything in place.
     */
    protected void correctPosition(MouseEvent e) {
        if (e.isPopupTrigger()) {
            return;
        }
        Component draggedComp = e.getComponent();
        Point dragedToolbarPoint = e.getPoint();
        Point dropPoint = e.getPoint();

        Window w = SwingUtilities.getWindowAncestor(draggedComp);
        if (draggedComp instanceof JToolBar) {
            BasicToolBarUI barUI = (BasicToolBarUI) (((JToolBar) draggedComp).getUI());
            // A toolbar that was dragged out into floating mode is docked again at the drag point
            // before the drop is worked out.
            if (barUI.isFloating()) {
                barUI.setFloating(false, dragedToolbarPoint);
            }
        }
        // normalize from jtoolbar to window position
        dropPoint = SwingUtilities.convertPoint(draggedComp,
                                                dropPoint,
                                                w);

        Component dropComponent = SwingUtilities.getDeepestComponentAt(w,
                dropPoint.x,
                dropPoint.y);
        // getToolbarFor walks up from the deepest component, so a drop on a toolbar's button
        // counts as a drop on that toolbar.
        JToolBar dropToolBar = getToolbarFor(dropComponent);
        JToolBar draggedToolbar = getToolbarFor(draggedComp);
        // Released away from any toolbar: a dragged toolbar moves to the edge and row under the
        // pointer in the content pane, or stays put over the center. Other dragged components are
        // left where they are.
        if (dropToolBar == null) {
            if (draggedComp instanceof JToolBar) {
                // Assumes the window is a RootPaneContainer; place and row come from hit-testing
                // its content pane at the window-relative point.
                Container container = ((RootPaneContainer) w).getContentPane();
                Object place = getPlace(container, dropPoint);
                if (BorderLayout.CENTER.equals(place)) {
                    return;
                }
                ToolbarData dragConstraints = getToolbarData(draggedToolbar);
                // The toolbar's existing ToolbarData is given the new place and row. Container.add
                // first removes a component that already has a parent, which also drops it from
                // this layout's rows and strips its handlers, and then files it under the new edge
                // and row.
                dragConstraints.setPlace(place);
                dragConstraints.setRow(getRow(container, dropPoint));

                container.add(draggedToolbar, dragConstraints);
                layoutContainer(container);
                container.repaint();
            }
        } else if (dropToolBar != draggedToolbar) {
            ToolbarData dropConstraints = getToolbarData(dropToolBar);
            // The drop toolbar's parent serves as the dock container, and the dragged component is
            // removed from it first.
            Container container = (Container) dropToolBar.getParent();

            container.remove(draggedComp);
            // A dragged toolbar joins the drop toolbar's edge and row; within the row,
            // ComparatorByIndex orders it by its position among the container's children.
            if (draggedComp instanceof JToolBar) {
                ToolbarData dragConstraints = getToolbarData(draggedToolbar);
                dragConstraints.setPlace(dropConstraints.getPlace());
                dragConstraints.setRow(dropConstraints.getRow());
                container.add(draggedToolbar, dragConstraints);
                layoutContainer(container);
                container.repaint();
            } else {
                // Any other dragged component is inserted at the drop toolbar's index in the
                // container, with the drop toolbar's ToolbarData as its constraints; the
                // correctPosition hook then runs before layout.
                Component[] components = container.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] == dropToolBar) {
                        // insert the dragged component at the index of the drop toolbar
                        container.add(draggedComp,
                                                   dropConstraints, i);
                        correctPosition(dropConstraints,
                                        dropToolBar, draggedComp);
                        layoutContainer(container);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hit-tests the same edge zones, in the same order, as getPlace and returns the index of the
     * row under the point. Only east and north rows are told apart: east rows are walked from the
     * right edge inward and north rows from the top down. A point in the west or south zone, or
     * outside all rows, gives row 0.
     */
    private int getRow(Container target, Point point) {
        Dimension verticalArea;
        Dimension horizontalArea;
        synchronized (target.getTreeLock()) {
            if (eastComps.isEmpty()) {
                verticalArea = new Dimension(RIGID_AREA, target.getHeight());
            } else {
                verticalArea = new Dimension();
                getPrefferedSize(verticalArea, eastComps, true);
                verticalArea.height = target.getHeight();
            }
            Rectangle bounds = new Rectangle(new Point(target.getWidth() - verticalArea.width, 0), verticalArea);
            if (bounds.contains(point)) {
                if (eastComps.isEmpty()) {
                    return 0;
                }
                // Example: a width of 800 with east rows 50 and 40 wide puts row 0 at x 750 to 799
                // and row 1 at x 710 to 749.
                int x = target.getWidth();
                for (int i = 0; i < eastComps.size(); i++) {
                    List line =  eastComps.get(i);
                    Dimension lineSize = getPrefferedLineSize(line, true);
                    lineSize.height = target.getHeight();
                    x -= lineSize.width;
                    bounds = new Rectangle(new Point(x, 0), lineSize);
                    if (bounds.contains(point)) {
                        return i;
                    }
                }
            }

            if (westComps.isEmpty()) {
                verticalArea = new Dimension(RIGID_AREA, target.getHeight());
            } else {
                verticalArea = new Dimension();
                getPrefferedSize(verticalArea, westComps, true);
                verticalArea.height = target.getHeight();
            }
            bounds = new Rectangle(new Point(0, 0), verticalArea);
            if (bounds.contains(point)) {
                return 0;
            }
            // With no north toolbars, an 80-pixel strip along the top still returns row 0.
            if (northComps.isEmpty()) {
                horizontalArea = new Dimension(target.getWidth(), RIGID_AREA);
            } else {
                horizontalArea = new Dimension();
                getPrefferedSize(horizontalArea, northComps, false);
                horizontalArea.width = target.getWidth();
            }
            bounds = new Rectangle(new Point(0, 0), horizontalArea);
            if (bounds.contains(point)) {
                if (northComps.isEmpty()) {
                    return 0;
                }
                // Rows stack down from y 0 by their preferred heights, each as wide as the
                // container.
                int y = 0;
                for (int i = 0; i < northComps.size(); i++) {
                    List line =  northComps.get(i);
                    Dimension lineSize = getPrefferedLineSize(line, false);
                    lineSize.width = target.getWidth();
                    bounds = new Rectangle(new Point(0, y), lineSize);
                    if (bounds.contains(point)) {
                        return i;
                    }
                    y += lineSize.height;
                }
            }

            if (southComps.isEmpty()) {
                horizontalArea = new Dimension(target.getWidth(), RIGID_AREA);
            } else {
                horizontalArea = new Dimension();
                getPrefferedSize(horizontalArea, southComps, false);
                horizontalArea.width = target.getWidth();
            }
            bounds = new Rectangle(new Point(0, target.getHeight() - horizontalArea.height), horizontalArea);
            if (bounds.contains(point)) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * East is tested first, then west, north and south, so a point in a corner where zones overlap
     * goes to the side edge. Each zone spans the container's full height or width and is as deep
     * as that edge's rows, or RIGID_AREA when the edge is empty. Any other point is CENTER, which
     * correctPosition treats as "leave in place".
     */
    private Object getPlace(Container target, Point point) {
        Dimension verticalArea;
        Dimension horizontalArea;
        synchronized (target.getTreeLock()) {
            if (eastComps.isEmpty()) {
                verticalArea = new Dimension(RIGID_AREA, target.getHeight());
            } else {
                verticalArea = new Dimension();
                getPrefferedSize(verticalArea, eastComps, true);
                verticalArea.height = target.getHeight();
            }
            // Example: east rows totalling 120 pixels on a 900-wide pane give an east zone from x
            // 780 to 899 over the whole height.
            Rectangle bounds = new Rectangle(new Point(target.getWidth() - verticalArea.width, 0), verticalArea);
            if (bounds.contains(point)) {
                return BorderLayout.EAST;
            }

            if (westComps.isEmpty()) {
                verticalArea = new Dimension(RIGID_AREA, target.getHeight());
            } else {
                verticalArea = new Dimension();
                getPrefferedSize(verticalArea, westComps, true);
                verticalArea.height = target.getHeight();
            }
            bounds = new Rectangle(new Point(0, 0), verticalArea);
            if (bounds.contains(point)) {
                return BorderLayout.WEST;
            }
            if (northComps.isEmpty()) {
                horizontalArea = new Dimension(target.getWidth(), RIGID_AREA);
            } else {
                horizontalArea = new Dimension();
                getPrefferedSize(horizontalArea, northComps, false);
                horizontalArea.width = target.getWidth();
            }
            bounds = new Rectangle(new Point(0, 0), horizontalArea);
            if (bounds.contains(point)) {
                return BorderLayout.NORTH;
            }

            if (southComps.isEmpty()) {
                horizontalArea = new Dimension(target.getWidth(), RIGID_AREA);
            } else {
                horizontalArea = new Dimension();
                getPrefferedSize(horizontalArea, southComps, false);
                horizontalArea.width = target.getWidth();
            }
            bounds = new Rectangle(new Point(0, target.getHeight() - horizontalArea.height), horizontalArea);
            if (bounds.contains(point)) {
                return BorderLayout.SOUTH;
            }
        }
        return BorderLayout.CENTER;
    }

    /**
     * Walks up the parent chain starting from comp itself; returns null when comp is null or no
     * component on that chain is a JToolBar.
     */
    public static JToolBar getToolbarFor(Component comp) {
        while (comp != null) {
            if (comp instanceof JToolBar) {
                return (JToolBar) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }

    /**
     * Registers comp under config. It stores comp in the map and in the client property, grows the
     * edge's row list with empty rows up to config's row, appends comp to that row and re-sorts
     * the row. Example: row 2 on an edge that has one row adds two empty rows, giving three.
     */
    protected void putConfig(ToolbarData config, Map<ToolbarData, Component> map, List<List<Component>> comps, Component comp) {
        map.put(config, comp);
        if (comp instanceof JComponent) {
            ((JComponent)comp).putClientProperty(PROP_CONSTRAINT, config);
        }
        if (comps.size() < config.getRow() + 1) {
            padListOfCompsList(comps, (config.getRow() + 1) - comps.size());
        }
        List<Component> components = comps.get(config.getRow());
        components.add(comp);

        // The sort uses each component's index in its parent, so a row's order follows the
        // container's child order whatever the order of adds.
        Collections.sort(components, ComparatorByIndex.getComparator());
    }

    /**
     * Appends count new empty rows.
     */
    protected static void padListOfCompsList(List<List<Component>> comps, int count) {
        for (int i = 0; i < count; i++) {
            comps.add(new LinkedList<Component>());
        }
    }

    /**
     * Appends count null entries to a single row.
     */
    protected static void padListOfComps(List<Component> comps, int count) {
        for (int i = 0; i < count; i++) {
            comps.add(null);
        }
    }

    /**
     * Linear scan by identity; returns null if comp is not docked on an edge, which includes the
     * center, since the center has no ToolbarData.
     */
    public ToolbarData getToolbarData(Component comp) {
        for (Map.Entry<ToolbarData, Component> data :  content.entrySet()) {
            if (data.getValue() == comp) {
                return data.getKey();
            }
        }
        return null;
    }

    /**
     * Re-inserts every entry into a fresh map and back, so each key is filed under its current
     * hash code; this matters if a ToolbarData key was changed after it was put in.
     */
    public void rehashControls() {
        Map<ToolbarData, Component> result =  new HashMap<ToolbarData, Component>();
        for (Map.Entry<ToolbarData, Component> data:  content.entrySet()) {
            result.put(data.getKey(), data.getValue());
        }
        content.clear();
        content.putAll(result);
    }

    /**
     * Adds the minimum size of all rows into dimension and returns it; rows here must not contain
     * null. A vertical row is as wide as its widest component and as tall as their sum, and rows
     * sit side by side; horizontal swaps width and height. Example: vertical rows (20x50, 30x40)
     * and (25x60) give 55x90.
     */
    protected static Dimension getMinimumSize(Dimension dimension, List<List<Component>> comps, boolean vertical) {
        for (Iterator<List<Component>> listIterator = comps.iterator(); listIterator.hasNext();) {
            int width = 0;
            int height = 0;
            for (Iterator<Component> iterator = listIterator.next().iterator();
                                                      iterator.hasNext();) {
                Component component = (Component) iterator.next();
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = component.getMinimumSize();
                if (vertical) {
                    height += d.height;
                    width = Math.max(d.width, width);
                } else {
                    width += d.width;
                    height = Math.max(d.height, height);
                }
            }
            if (vertical) {
                dimension.width += width;
                dimension.height = Math.max(dimension.height, height);
            } else {
                dimension.height += height;
                dimension.width = Math.max(dimension.width, width);
            }
        }
        return dimension;
    }

    /**
     * Uses the same accumulation as getMinimumSize, with each row's size from
     * getPrefferedLineSize. The given dimension is added to rather than reset, so callers pass a
     * zero one.
     */
    protected static Dimension getPrefferedSize(Dimension dimension, List<List<Component>> comps, boolean vertical) {
        for (Iterator<List<Component>> listIterator = comps.iterator(); listIterator.hasNext();) {
            Dimension lineSize = getPrefferedLineSize(listIterator.next(), vertical);
            if (vertical) {
                dimension.width += lineSize.width;
                dimension.height = Math.max(dimension.height, lineSize.height);
            } else {
                dimension.height += lineSize.height;
                dimension.width = Math.max(dimension.width, lineSize.width);
            }
        }
        return dimension;
    }

    /**
     * Total preferred size of the north rows: their heights summed, and the width of the widest
     * row.
     */
    public Dimension getNorthArea() {
        return getPrefferedSize(new Dimension(), northComps, false);
    }


    /**
     * Size of one row from its visible components' preferred sizes: lengths along the row add up,
     * and the largest counts across it. For example, horizontal 100x30 and 60x24 give 160x30.
     */
    protected static Dimension getPrefferedLineSize(List<Component> components, boolean vertical) {
        Dimension size = new Dimension();
        for (Iterator<Component> iterator = components.iterator(); iterator.hasNext();) {
            Component component = iterator.next();
            if (!component.isVisible()) {
                continue;
            }

            Dimension d = component.getPreferredSize();
            if (vertical) {
                size.height += d.height;
                size.width = Math.max(d.width, size.width);
            } else {
                size.width += d.width;
                size.height = Math.max(d.height, size.height);
            }
        }
        return size;
    }

    /**
     * Turns a press, drag and release into a single correctPosition call; the flag records whether
     * any drag came before the release.
     */
    class DockingPositionHandler extends MouseInputAdapter {
        boolean draged;

        public void mouseDragged(MouseEvent e) {
            draged = true;
        }

        /**
         * Cleared on every release, so a click without a drag never moves anything.
         */
        public void mouseReleased(MouseEvent e) {
            if (draged) {
                correctPosition(e);
            }
            draged = false;
        }
    }

    /**
     * Orders components by their position in their parent's child array, with a non-JComponent
     * counting as index 0. One shared instance is used, and its fields are scratch space rewritten
     * by each compare.
     */
    protected static class ComparatorByIndex  implements Comparator {
        private static Comparator comparator = new ComparatorByIndex();
        protected JComponent component;
        protected Container container;
        Component [] components;

        public static Comparator getComparator() {
            return comparator;
        }

        /**
         * A component not found among its parent's children keeps index 0, so it ties with the
         * first child.
         */
        public int compare(Object o1, Object o2) {
            int index1 = 0;
            int index2 = 0;
            if (o1 instanceof JComponent) {
                component = (JComponent) o1;
                container = component.getParent();
                components = container.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] == component) {
                        index1 = i;
                    }
                }
            }
            if (o2 instanceof JComponent) {
                component = (JComponent) o2;
                container = component.getParent();
                components = container.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] == component) {
                        index2 = i;
                    }
                }
            }
            if (index1 == index2) {
                return 0;
            }
            return   index1 < index2 ? -1 : 1;
        }
    }
}
