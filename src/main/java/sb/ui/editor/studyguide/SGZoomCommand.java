/*
 * Zooms the study guide view, choosing between two flows by the surface manager's double-sided
 * flag. Both flows save the current selection and set the new factor from the zoom event's option.
 * They then re-render, update both rulers through their own ruler zoom commands, restore the
 * selection and scroll so the view stays centered. The double-sided flow works on the study guide
 * table-top surface and re-renders the whole guide onto it. The single-sided flow resizes the
 * study guide panel and re-renders only the active page. prevZoomFactor carries the factor in
 * effect before the current zoom from the start of each flow to the later centering steps.
 */
package sb.ui.editor.studyguide;

import java.awt.Point;

import javax.swing.SwingUtilities;

import sb.model.Booklet;
import sb.ui.CenterCommand;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.StudyGuideBookZoomOption;
import sb.ui.editor.zoom.SelectionInfo;
import sb.ui.editor.zoom.ZoomCommand;
import sb.ui.surface.Renderer;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;

/**
 * This class allows a user to zoom study guide.
 */
public class SGZoomCommand extends ZoomCommand {
  private final Renderer renderer;
  private final SelectionModel  selectionModel;
  private final SurfaceManager surfaceManager;

  private final StudyGuidePanel studyGuidePanel;
  private final Editor editor;

  private final SGRulerZoomCommand horRulerZC;
  private final SGRulerZoomCommand verRulerZC;

  /**
   * Holds the zoom factor from before the running zoom. It is written at the start of each flow
   * and read by convertPoint and the centering calls, so it only has meaning during processZoom.
   */
  private double prevZoomFactor;

  SGZoomCommand(Editor editor, Renderer renderer, SelectionModel selectionModel, SurfaceManager surfaceManager, StudyGuidePanel studyGuidePanel) {

    this.editor = editor;
    this.renderer = renderer;
    this.selectionModel = selectionModel;
    this.surfaceManager = surfaceManager;

    this.studyGuidePanel = studyGuidePanel;

    // The option is built over the study guide scroll pane and the book table-top surface. Each
    // flow below sets its double-sided flag before reading the factor.
    setBookZoomOption(new StudyGuideBookZoomOption(studyGuidePanel.getStudyguideScrollPane(), surfaceManager.getBookTableTopSurface()));

    // There are two ruler commands, one per ruler, and each flow runs both after rendering.
    horRulerZC  = new SGRulerZoomCommand(editor, studyGuidePanel, studyGuidePanel.getHorizontalRuler());
    verRulerZC  = new SGRulerZoomCommand(editor, studyGuidePanel, studyGuidePanel.getVerticalRuler());
  }

  protected void processZoom() {
    // Without an active book there is nothing to zoom, and the flows below would dereference it.
    if (editor.getActiveBook() == null) return;

    if (editor.getSurfaceManager().isSGDoubleSided())
        executeDoubleSideZoom();
    else
        executeSimpleZoom();
  }

  private void executeDoubleSideZoom()    {

    TableTopSurface ttSurface = surfaceManager.getSgTableTopSurface();

    // Captured before the new factor is set so the saved center can be rescaled afterwards.
    prevZoomFactor =  ttSurface.getZoomFactor();

    SelectionInfo selectionInfo = new SelectionInfo(selectionModel, surfaceManager);
    selectionInfo.save();

    ttSurface.motifDirty();
    // The flag is set before getFactor is read on the next line, so the factor matches the
    // double-sided layout.
    if (this.getZoomEvent().getZoomOption() instanceof StudyGuideBookZoomOption) {
	    ((StudyGuideBookZoomOption)this.getZoomEvent().getZoomOption()).setDoubleSided(true);
	}
    ttSurface.setZoomFactor(this.getZoomEvent().getZoomOption().getFactor());
    ttSurface.resize();

    renderer.renderTableTop(ttSurface);

    horRulerZC.execute(getZoomPct()); //between execute of renderer.renderTableTop & scrollToCenter order
    verRulerZC.execute(getZoomPct());

    // The full guide and its state are rendered onto the table top after the rulers are updated.
    Booklet content = editor.getActiveBook().getStudyGuide();
	BookletState contentState = editor.getStudyGuideState(editor.getActiveBook());

	// render the guide pages onto the given drawing surface
	editor.getRenderer().render(content, contentState, ttSurface);

    // The selection is restored only after all rendering is finished.
    selectionInfo.restore();

    // The old factor lets getViewCenterPoint map the saved center onto the new scale.
    scrollToCenter(selectionInfo, ttSurface, (float)prevZoomFactor);
    
  }

  private void executeSimpleZoom()    {
    StudyGuideSurface studyGuideSurface = surfaceManager.getStudyGuideSurface();

    prevZoomFactor =  studyGuideSurface.getZoomFactor();

    SelectionInfo selectionInfo = new SelectionInfo(selectionModel, surfaceManager);
    selectionInfo.save();

    if (this.getZoomEvent().getZoomOption() instanceof StudyGuideBookZoomOption) {
	    ((StudyGuideBookZoomOption)this.getZoomEvent().getZoomOption()).setDoubleSided(false);
	}
    studyGuideSurface.setZoomFactor(this.getZoomEvent().getZoomOption().getFactor());

    // The panel is resized to the new factor before setViewport adjusts the view using the old
    // factor.
    studyGuidePanel.resizeStudyGuide();

    setViewport (studyGuidePanel, prevZoomFactor);

    studyGuidePanel.motifDirty();
    // Only the active study guide page is redrawn in this layout.
    renderer.renderPage(editor.getActiveSgPage(), studyGuideSurface);

    horRulerZC.execute(getZoomPct());
    verRulerZC.execute(getZoomPct());

    selectionInfo.restore();
    // Centering is skipped when the saved selection has no center point.
    if (selectionInfo.getCenterPoint() != null) {
      scrollToCenter (convertPoint(selectionInfo.getCenterPoint()));
    }
  }

    private Point convertPoint(Point oldPoint) {
        double zoomFactor = this.getZoomEvent().getZoomOption().getFactor();
        // Example: an old factor of 1.0 and a new factor of 1.5 map the point (200, 100) to (300,
        // 150).
        double scaleFactor = zoomFactor/prevZoomFactor;
        int newCenterX = (int)Math.round(oldPoint.x * scaleFactor);
        int newCenterY = (int)Math.round(oldPoint.y * scaleFactor);
        return new Point(newCenterX, newCenterY);
    }

    /**
     * Method which scrolls view to the new center point
     * @param centerPoint
     */
    private void scrollToCenter(Point centerPoint) {
      if (centerPoint !=null) {
        // The point is in study guide surface coordinates. It is converted into the base panel's
        // coordinates, which CenterCommand then centers within the scroll pane.
        Point newCenter = SwingUtilities.convertPoint(studyGuidePanel.getStudyGuideSurface(), centerPoint, studyGuidePanel.getBasePanel());
        CenterCommand.execute(studyGuidePanel.getBasePanel(), studyGuidePanel.getStudyguideScrollPane(), newCenter);
      }
    }
    private void scrollToCenter(SelectionInfo selectionInfo, TableTopSurface tableTopSurface, float oldZoom)
    {
      // CenterCommand locates the middle of the viewport  and recenter it to the location specified by the position  parameter.
      Point newCenter = getViewCenterPoint (selectionInfo, tableTopSurface, oldZoom);

      // The center is already relative to the table-top surface, so it is passed to CenterCommand
      // without conversion.
      CenterCommand.execute( editor.getSurfaceManager().getSgTableTopSurface(), 
                                studyGuidePanel.getStudyguideScrollPane(), newCenter);
    }

}
