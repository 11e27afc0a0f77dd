/*
 * Shows two pattern-view surfaces side by side in scroll panes, with a navigation bar below them.
 * A change to the model reaches RerenderListener, which later, on the event thread, saves text
 * boxes, clears the selection, syncs the idea combo boxes and calls render. render arranges the
 * two pages, rebuilds both surfaces, gives both surfaces the same preferred size and then selects
 * and scrolls to the active page item. Only the left vertical scrollbar is used; it drives the
 * right one. The mouse wheel over either pane changes the editor's tabletop zoom instead of
 * scrolling.
 */
package sb.ui.editor.patternview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.TableTopZoomCommand;
import sb.ui.editor.zoom.ZoomOption;
import sb.ui.surface.InsertMouseHandler;
import sb.ui.surface.SelectionModel;
import sb.ui.undo.TextEditsManager;
import sb.widget.WidgetManager;

public class PatternViewPane extends JPanel {

    /**
     * Offset subtracted from each page y coordinate before a divider line is drawn; the result is
     * passed through Ruler.inchToPixel after zooming.
     */
    public static final float INSET = 0.5f;
    private final JScrollPane scpLeft;

    private final JScrollPane scpRight;

    private final PatternViewNavigationBar tbrPatternView;

    private final SelectionModel selectionModel;

    private final PatternViewBookPanel leftBookPanel;

    private final PatternViewBookPanel rightBookPanel;

    private final PatternViewModel model;

    /**
     * Called by render only when at least one of the two pages exists.
     */
    protected final PageArranger pageArranger = new PageArranger();

    public PatternViewPane(Editor editor, SelectionModel selectionModel, PatternViewModel model,
            PatternViewSurface leftSurface, PatternViewSurface rightSurface) {
        super(new BorderLayout());
        this.model = model;
        // The listener only queues work with invokeLater, so the rerender runs after the event
        // that fired it has finished.
        model.addListener(new RerenderListener());
        this.selectionModel = selectionModel;
        leftBookPanel = new PatternViewBookPanel(this, model.getLeftPanel(), leftSurface);
        rightBookPanel = new PatternViewBookPanel(this, model.getRightPanel(), rightSurface);
        tbrPatternView = new PatternViewNavigationBar(model, editor);
        scpRight = createScrollPane(rightSurface);
        // The right pane has no vertical bar of its own, because its position is copied from the
        // left bar by the listener below.
        scpRight.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // Both panes always show a horizontal bar, so their viewports keep the same height and
        // synced vertical positions line up.
        scpRight.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Wheel scrolling is off so that wheel events go only to the zoom listener.
        scpRight.setWheelScrollingEnabled(false);
        ZoomlListener zoomlListener = new ZoomlListener(editor);
        scpRight.addMouseWheelListener(zoomlListener);
        scpLeft = createScrollPane(leftSurface);
        scpLeft.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // Copies every change of the left bar to the right bar, so a scroll of the left
                // pane moves both pages to the same offset.
                scpRight.getVerticalScrollBar().setValue(e.getValue());
            }
        });
        // Scroll distance in pixels for each arrow click.
        scpLeft.getVerticalScrollBar().setUnitIncrement(20);
        scpLeft.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scpLeft.setWheelScrollingEnabled(false);
        scpLeft.addMouseWheelListener(zoomlListener);
        // lay everything out
        JPanel pnlPages = WidgetManager.getPanel();
        // Zero rows and two columns: the two scroll panes get equal halves of the width.
        pnlPages.setLayout(new GridLayout(0, 2));
        pnlPages.add(scpLeft);
        pnlPages.add(scpRight);
        add(pnlPages, BorderLayout.CENTER);
        add(tbrPatternView, BorderLayout.SOUTH);
    }

    /**
     * Wraps the surface in a white panel with BorderLayout, so the surface fills the viewport in
     * the scroll pane.
     */
    private static JScrollPane createScrollPane(PatternViewSurface surface) {
        JPanel panel = WidgetManager.getPanel();
        panel.setLayout(new BorderLayout());
        panel.add(surface);
        panel.setBackground(Color.white);
        return WidgetManager.getScrollPane(panel);
    }

    public void setActiveObject(PageItem pageItem) {
        model.setActivePageItem(pageItem);
    }

    /**
     * Makes sure the views are the same size. Should be called after rendering.
     **/
    private void syncPanelSizes() {
        // Takes each dimension separately: for example, left 800x1200 and right 900x1000 give
        // 900x1200 for both, so both scroll ranges match.
        int height = Math.max(leftBookPanel.getMaxHeight(), rightBookPanel.getMaxHeight());
        int width = Math.max(leftBookPanel.getMaxWidth(), rightBookPanel.getMaxWidth());
        Dimension maxSize = new Dimension(width, height);
        rightBookPanel.getSurface().setPreferredSize(maxSize);
        leftBookPanel.getSurface().setPreferredSize(maxSize);
        // revalidate makes the scroll panes lay out again with the new preferred size.
        rightBookPanel.getSurface().revalidate();
        leftBookPanel.getSurface().revalidate();
    }

    public void render() {
        // set a flag so they don't keep syncing the undo manager
        boolean ignore = TextEditsManager.ignoreTextEdits;
        TextEditsManager.ignoreTextEdits = true;
        PatternViewPage leftPage = model.getLeftPanel().getPage();
        PatternViewPage rightPage = model.getRightPanel().getPage();
        if (leftPage != null || rightPage != null) {
            pageArranger.arrange(leftPage, rightPage);
        }
        Logger.getLogger("patternview").debug("Rendering PV: " + leftPage + rightPage);
        // renderPanel also takes a null page and shows the no-idea message in its place.
        PatternViewRenderer.renderPanel(leftPage, leftBookPanel.getSurface());
        PatternViewRenderer.renderPanel(rightPage, rightBookPanel.getSurface());
        syncPanelSizes();
        // Runs after the sizes are synced, so the scrollbar maximum used for clamping already
        // reflects the new content.
        selectAndScrollToObject(model.getActivePageItem());
        TextEditsManager.ignoreTextEdits = ignore;
    }

    public void selectAndScrollToObject(PageItem activeObject) {
        // Both surfaces get the same zoom from setZoomFactor, so the right surface's zoom stands
        // for both.
        double zoom = rightBookPanel.getSurface().getZoomFactor();
        // Both pages are checked for null; the match is then searched on the left page.
        if (activeObject == null || model.getLeftPanel().getPage() == null
                || model.getRightPanel().getPage() == null) {
            return;
        }
        // The match is searched on the left page, but its component is then looked up on both
        // surfaces.
        PageItem pageItem = model.getLeftPanel().getPage().findMatchingObject(activeObject);
        if (pageItem == null) {
            return;
        }
        PageItemComponent component = getPageItemComponent(pageItem);
        if (component != null) {
            selectionModel.select(component);
            // y is in inches: with y 2.0 at zoom 1.5, the pixel offset is inchToPixel(3.0).
            int scrollToY = Ruler.inchToPixel((float) (pageItem.getY() * zoom));
            // activeObject may no longer be included in this idea's proxy, in
            // which case pageItem will be an Idea which is larger than the
            // thingy that was the target
            if (scrollToY > scpLeft.getVerticalScrollBar().getMaximum()) {
                scrollToY = scpLeft.getVerticalScrollBar().getMaximum();
            }
            // Setting the left bar also moves the right one through its adjustment listener.
            scpLeft.getVerticalScrollBar().setValue(scrollToY);
        }
    }

    public PatternViewSurface getRightSurface() {
        return rightBookPanel.getSurface();
    }

    public PatternViewSurface getLeftSurface() {
        return leftBookPanel.getSurface();
    }

    public void reset() {
        model.reset();
    }

    public double getZoomFactor() {
        return rightBookPanel.getSurface().getZoomFactor();
    }

    public void setZoomFactor(double zoomFactor) {
        leftBookPanel.getSurface().setZoomFactor(zoomFactor);
        rightBookPanel.getSurface().setZoomFactor(zoomFactor);
    }

    /**
     * @return a PageItemComponent that represents a given PageItem
     */
    public PageItemComponent getPageItemComponent(PageItem pageItem) {
        // The left surface is searched first, so its component wins if both surfaces hold a match.
        PageItemComponent component = getPageItemForPanel(leftBookPanel, pageItem);
        if (component == null) {
            component = getPageItemForPanel(rightBookPanel, pageItem);
        }
        return component;
    }

    /**
     * Scans only the direct children of the surface. A child whose item equals pageItem is
     * returned. Otherwise, for a Thingy inside a GroupBox, the group is asked for the member's
     * component. The first hit in component order is returned, and a null item gives null.
     */
    protected static PageItemComponent getPageItemForPanel(PatternViewBookPanel panel, PageItem pageItem) {
        if (pageItem == null) {
            return null;
        }
        Component[] components = panel.getSurface().getComponents();
        for (Component component : components) {
            if (component instanceof PageItemComponent) {
                PageItemComponent pageItemComponent = (PageItemComponent) component;
                PageItem curPageItem = pageItemComponent.getPageItem();
                if (pageItem.equals(curPageItem)) {
                    return pageItemComponent;
                } else if (pageItem instanceof Thingy && pageItemComponent instanceof GroupBox) {
                    PageItemComponent member =
                            ((GroupBox) pageItemComponent).getComponentByMember((Thingy) pageItem);
                    if (member != null) {
                        return member;
                    }
                }
            }
        }
        return null;
    }

    public PatternViewNavigationBar getNavigationBar() {
        return tbrPatternView;
    }

    public Idea getActiveIdea() {
        return model.getActiveIdea();
    }

    public void setActiveIdea(Idea activeIdea) {
        model.setActiveIdea(activeIdea);
    }

    public PatternViewBookPanel getLeftBookPanel() {
        return leftBookPanel;
    }

    public PatternViewBookPanel getRightBookPanel() {
        return rightBookPanel;
    }

    public void saveTextBoxesToOriginalThingy() {
        rightBookPanel.saveTextBoxesToOriginalThingy();
        leftBookPanel.saveTextBoxesToOriginalThingy();
    }

    public PatternViewModel getModel() {
        return model;
    }

    private class RerenderListener implements PatternViewListener {

        @Override
        public void modelChanged() {

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Text is saved before render, because renderPanel removes all components from
                    // both surfaces and rebuilds them.
                    saveTextBoxesToOriginalThingy();
                    selectionModel.deselectAll();
                    tbrPatternView.syncIdeaComboBoxes(model.getActiveIdea());
                    render();
                }
            });
        }

    }

    private static class ZoomlListener implements MouseWheelListener {

        private final Editor editor;

        private ZoomlListener(Editor editor) {
            this.editor = editor;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            int pct = editor.getTabletopZoomCommand().getPct();
            // A negative rotation zooms in by 10 and anything else zooms out by 10, clamped to
            // 25..250: for example, 245 zooming in gives 255, which is cut to 250.
            if (e.getWheelRotation() < 0) {
                pct += 10;
                if (pct > 250) {
                    pct = 250;
                }
            }
            else {
                pct -= 10;
                if (pct < 25) {
                    pct = 25;
                }
            }

            int curPct = editor.getTabletopZoomCommand().getPct();
            int newPct = pct;
            // Ratio of the old zoom to the new one: going from 100 to 110 gives about 0.909.
            final float diff = ((float) curPct / (float) newPct);
            final Point mp = new Point(e.getPoint());
            // The mouse point goes from the event component to screen coordinates and then to the
            // tabletop surface, so it is in the same space as the visible rectangle used for the
            // center.
            SwingUtilities.convertPointToScreen(mp, e.getComponent());
            SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getBookTableTopSurface());
            Point center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getBookTableTopSurface().getVisibleRect());
            // The ratio, the current center and the mouse point are passed to calculateNewCenter
            // before center is handed to the zoom command.
            InsertMouseHandler.calculateNewCenter(diff, center, mp);
            editor.getTabletopZoomCommand().execute(new ZoomOption(newPct), center);
        }

    }

}
