/*
 * Zooms the study guide in full-screen mode, picking a path on each call by whether the surface
 * manager reports double-sided study guides. The double-sided path zooms the full-screen table
 * top, keeps the selection across re-rendering and recenters the scroll view. The single-sided
 * path zooms the study guide surface and panel and syncs the toolbar zoom combo. Both paths store
 * the old factor in prevZoomFactor first.
 */
package sb.ui.editor.zoom;

import java.awt.Point;

import javax.swing.SwingUtilities;

import sb.model.Booklet;
import sb.ui.CenterCommand;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.StudyGuideBookZoomOption;
import sb.ui.editor.studyguide.SGRulerZoomCommand;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.TableTopSurface;

public class FullScreenSGZoomCommand extends ZoomCommand {
    private final StudyGuidePanel studyGuidePanel;
    private final Editor editor;
    /**
     * These ruler commands follow the study guide panel's own rulers, while horRuler and verRuler
     * follow the full-screen window's rulers over the full-screen study-guide table top.
     */
    private final SGRulerZoomCommand horRulerZC;
    private final SGRulerZoomCommand verRulerZC;
    private FullScreenRulerZoomCommand horRuler;
    private FullScreenRulerZoomCommand verRuler;
    /**
     * Holds the zoom factor in effect before the current zoom; convertPoint divides the new factor
     * by it.
     */
    private double prevZoomFactor;

    StudyGuideSurface studyGuideSurface;

    public FullScreenSGZoomCommand(Editor editor, StudyGuideSurface studyGuideSurface,
                                   StudyGuidePanel studyGuidePanel) {
        this.editor = editor;
        this.studyGuideSurface = studyGuideSurface;
        this.studyGuidePanel = studyGuidePanel;
        setBookZoomOption(new StudyGuideBookZoomOption(
                studyGuidePanel.getStudyguideScrollPane(), studyGuideSurface));
        horRulerZC = new SGRulerZoomCommand(editor, studyGuidePanel,
                studyGuidePanel.getHorizontalRuler());
        verRulerZC = new SGRulerZoomCommand(editor, studyGuidePanel,
                studyGuidePanel.getVerticalRuler());
        horRuler = new FullScreenRulerZoomCommand(editor,
                editor.getSurfaceManager().getSgTableTopSurfaceFS(), editor.getFullScreenWindow().getHorizontalRuler());
        verRuler = new FullScreenRulerZoomCommand(editor,
                editor.getSurfaceManager().getSgTableTopSurfaceFS(), editor.getFullScreenWindow().getVerticalRuler());
    }

    protected void processZoom() {
        if (editor.getSurfaceManager().isSGDoubleSided()) {
            executeDoubleSideZoom();
        } else {
            executeSimpleZoom();
        }
    }

    private void executeDoubleSideZoom() {
        TableTopSurface ttSurface = editor.getSurfaceManager().getSgTableTopSurfaceFS();
        // Captured before setZoomFactor below overwrites it, so scrollToCenter can relate old
        // positions to the new scale.
        prevZoomFactor = ttSurface.getZoomFactor();

        // The selection is saved now, while the old rendering is still in place, and restored only
        // after the render below.
        SelectionInfo selectionInfo = new SelectionInfo(editor.getSelectionModel(),
                editor.getSurfaceManager());
        selectionInfo.save();

        // The surface is marked dirty, rescaled, resized and its table top redrawn before the
        // rulers and content, so that they use the new size.
        ttSurface.motifDirty();
        // Only a study guide zoom option carries the double-sided flag; other option types pass
        // through unchanged.
        if (getZoomEvent().getZoomOption() instanceof StudyGuideBookZoomOption) {
            ((StudyGuideBookZoomOption)getZoomEvent().getZoomOption()).setDoubleSided(true);
        }
        ttSurface.setZoomFactor(getZoomEvent().getZoomOption().getFactor());
        ttSurface.resize();
        editor.getRenderer().renderTableTop(ttSurface);

        // zoom rulers
        if (editor.getSurfaceManager().isSGDoubleSided()) {
            horRuler.execute(getZoomPct());
            verRuler.execute(getZoomPct());
        } else {
            horRulerZC.execute(getZoomPct());
            verRulerZC.execute(getZoomPct());
        }

        Booklet content = editor.getActiveBook().getStudyGuide();
        BookletState contentState = editor.getStudyGuideState(editor.getActiveBook());
        editor.getRenderer().render(content, contentState, ttSurface);

        selectionInfo.restore();
        // Centering needs the selection center saved earlier and the previous factor as a float.
        scrollToCenter(selectionInfo, ttSurface, (float) prevZoomFactor);
    }

    /**
     * Gets the new view center from the inherited helper and scrolls the full-screen window so
     * that point is centered.
     */
    private void scrollToCenter(SelectionInfo selectionInfo, TableTopSurface tableTopSurface,
                                float oldZoom) {
        Point newCenter = getViewCenterPoint(selectionInfo, tableTopSurface, oldZoom);
        CenterCommand.execute(tableTopSurface,
                                editor.getFullScreenWindow().getScroll(), newCenter);
    }

    private void executeSimpleZoom() {
        prevZoomFactor = studyGuideSurface.getZoomFactor();
        studyGuideSurface.setZoomFactor(getZoomEvent().getZoomOption().getFactor());
        studyGuidePanel.resizeStudyGuide();

        // The viewport is adjusted using the factor that was active before this zoom.
        setViewport(studyGuidePanel, prevZoomFactor);
        studyGuidePanel.motifDirty();
        if (editor.getActiveBook() != null)
            editor.getRenderer().renderPage(editor.getActiveSgPage(), studyGuideSurface);

        horRulerZC.execute(getZoomPct());                       // zoom rulers
        verRulerZC.execute(getZoomPct());

        // The user-call flag is cleared while the combo is set to the new percentage and turned
        // back on afterwards, which marks this selection as programmatic.
        editor.getFullScreenWindow().getToolbar().getZoomCombo().setUserCall(false);
        editor.getFullScreenWindow().getToolbar().getZoomCombo().setSelectedItem(new ZoomOption(getZoomPct()));
        editor.getFullScreenWindow().getToolbar().getZoomCombo().setUserCall(true);
    }

    /**
     * Scales a point by the new factor over the previous one: going from 1.0 to 2.0, (150, 75)
     * becomes (300, 150).
     */
    private Point convertPoint(Point oldPoint) {
        double zoomFactor = getZoomEvent().getZoomOption().getFactor();
        double scaleFactor = zoomFactor / prevZoomFactor;
        int newCenterX = (int) Math.round(oldPoint.x * scaleFactor);
        int newCenterY = (int) Math.round(oldPoint.y * scaleFactor);
        return new Point(newCenterX, newCenterY);
    }

    private void scrollToCenter(Point centerPoint) {
        if (centerPoint != null) {
            // A null point leaves the scroll position alone. Otherwise the point is mapped from
            // surface to base panel coordinates before centering.
            Point newCenter = SwingUtilities.convertPoint(
                    studyGuidePanel.getStudyGuideSurface(), centerPoint,
                    studyGuidePanel.getBasePanel());
            CenterCommand.execute(studyGuidePanel.getBasePanel(),
                    studyGuidePanel.getStudyguideScrollPane(), newCenter);
        }
    }
}
