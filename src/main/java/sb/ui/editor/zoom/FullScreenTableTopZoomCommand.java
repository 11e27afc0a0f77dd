/*
 * Zooms the full-screen table top. The surface is rescaled and redrawn, both full-screen rulers
 * follow, the open book's content or study guide is rendered again, and the view is scrolled to a
 * chosen center. The old zoom factor and the center of the visible area are captured before
 * rescaling, because centering maps that old center to the new scale. The toolbar zoom combo is
 * synced last.
 */
package sb.ui.editor.zoom;

import java.awt.Point;
import java.awt.Rectangle;

import sb.fullscr.FullScreenWindow;
import sb.model.Booklet;
import sb.ui.CenterCommand;
import sb.ui.editor.BookZoomOption;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.surface.TableTopSurface;

public class FullScreenTableTopZoomCommand extends ZoomCommand {
    /**
     * Holds the factor from before the current zoom; it is the divisor in convertPoint.
     */
    private float prevLayoutZoomFactor;
    private final Editor editor;
    private final TableTopSurface tableTopSurface;
    /**
     * Starts as the surface's middle and is replaced on each zoom by the center of the visible
     * area.
     */
    private Point oldCenter;
    private FullScreenRulerZoomCommand horRuler;
    private FullScreenRulerZoomCommand verRuler;

    FullScreenWindow fsw;

    public FullScreenTableTopZoomCommand(Editor editor, TableTopSurface tableTopSurface, FullScreenWindow fsw) {
        this.editor = editor;
        this.tableTopSurface = tableTopSurface;
        this.fsw = fsw;
        // init reads fsw, so it must run after that field is set.
        init();
        oldCenter = new Point(tableTopSurface.getWidth() / 2,
                tableTopSurface.getHeight() / 2);
        setBookZoomOption(new BookZoomOption(fsw.getScroll(), tableTopSurface));
    }

    public TableTopSurface getTableTopSurface() {
        return tableTopSurface;
    }

    private void init() {
        horRuler = new FullScreenRulerZoomCommand(editor, tableTopSurface, fsw.getHorizontalRuler());
        verRuler = new FullScreenRulerZoomCommand(editor, tableTopSurface, fsw.getVerticalRuler());
    }

    protected void processZoom() {
        processLayoutZoom();
    }

    private void processLayoutZoom() {
        prevLayoutZoomFactor = (float) tableTopSurface.getZoomFactor();
        zoomTableTop();
        processRulerZoom();                       // zoom rulers
        if (fsw.getBook() != null) {
            Booklet booklet;
            BookletState state;
            // In full-screen SG mode the book's study guide is rendered with its state; otherwise
            // its content is.
            if (fsw.isSGMode()) {
                booklet = fsw.getBook().getStudyGuide();
                state = editor.getStudyGuideState(fsw.getBook());
            } else {
                booklet = fsw.getBook().getContent();
                state = editor.getContentState(fsw.getBook());
            }
            editor.getRenderer().render(booklet, state, tableTopSurface);
        }
        scrollToCenter();

        // The user-call flag is off only while the combo shows the new factor.
        fsw.getToolbar().getZoomCombo().setUserCall(false);
        fsw.getToolbar().getZoomCombo().setSelectedItem(new ZoomOption(tableTopSurface.getZoomFactor()));
        fsw.getToolbar().getZoomCombo().setUserCall(true);
    }

    private void scrollToCenter() {
        Point newCenter = getViewCenterPoint();
        CenterCommand.execute(tableTopSurface, fsw.getScroll(), newCenter);
    }

    private void processRulerZoom() {
        horRuler.execute(getZoomEvent().getZoomOption());
        verRuler.execute(getZoomEvent().getZoomOption());
    }

    /**
     * Rounds the rectangle's center through float, so a rect from 0 to 101 wide, centered at 50.5,
     * gives x 51.
     */
    private static Point getCenter(Rectangle rect) {
        int oldCenterX = Math.round((float) rect.getCenterX());
        int oldCenterY = Math.round((float) rect.getCenterY());
        return new Point(oldCenterX, oldCenterY);
    }

    private void zoomTableTop() {
        // Must be read before the surface is rescaled.
        oldCenter = getCenter(tableTopSurface.getVisibleRect());  //calculate center vertex of visrect
        tableTopSurface.motifDirty();                                   //set old surface to dirty
        tableTopSurface.setZoomFactor(getZoomEvent().getZoomOption().getFactor());
        tableTopSurface.resize();
        editor.getRenderer().renderTableTop(tableTopSurface);
    }

    /**
     * The center is chosen in this order: an explicitly set inherited centerPoint, then the
     * surface middle for a centered option, else the old visible center scaled to the new zoom.
     */
    private Point getViewCenterPoint() {
        Point newCenter;
        if (centerPoint != null) {
            newCenter = centerPoint;
        } else if (getZoomEvent().getZoomOption().isCentered()) {
            newCenter = tableTopSurface.getCenterPoint();
        } else {
            newCenter = convertPoint(oldCenter);
        }
        return newCenter;
    }

    /**
     * Scales by the new factor over the old one: going from 0.5 to 1.0, (400, 300) becomes (800,
     * 600).
     */
    private Point convertPoint(Point oldPoint) {
        float zoomFactor = (float) getZoomEvent().getZoomOption().getFactor();
        float scaleFactor = zoomFactor / prevLayoutZoomFactor;
        int newCenterX = Math.round(oldPoint.x * scaleFactor);
        int newCenterY = Math.round(oldPoint.y * scaleFactor);
        return new Point(newCenterX, newCenterY);
    }
}
