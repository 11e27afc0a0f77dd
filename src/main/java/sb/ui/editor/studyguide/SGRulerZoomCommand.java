package sb.ui.editor.studyguide;

import java.awt.Dimension;

import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.RulerZoomCommand;
import sb.ui.surface.TableTopSurface;

/**
 * Ruler zoom command for the study guide; sets the ruler bounds
 * for the single-sided or double-sided layout.
 */
public class SGRulerZoomCommand extends RulerZoomCommand {

    /**
     * Must be non-null, since the single-sided bounds read page position and paper size from it.
     */
    private StudyGuidePanel studyGuidePanel;

    Editor editor;  // used to detect and lay out the double-sided view

    /**
     * Constructor - need to add non-null StudyGuidePanel sg
     * @param editor
     * @param sg
     * @param ruler
     */
    public SGRulerZoomCommand(final Editor editor, StudyGuidePanel sg, Ruler ruler) {
        super(ruler);
        studyGuidePanel = sg;
        this.editor = editor;
    }

    @Override
    protected void setRulerBounds () {
        // The layout is checked on every call, so one command follows layout switches.
        if (editor.getSurfaceManager().isSGDoubleSided()) {
           setRulerBoundsDoubleSided();
        } else
           setRulerBoundsSingleSided();
    }

    protected void setRulerBoundsSingleSided () {
        Dimension paperDimension = studyGuidePanel.getAdjustedPaperDimension();
        if (ruler.isVertical()) {
            // In single-sided layout the ruler runs from the page's north-west corner for the
            // adjusted paper height or width, with origin 0.
            ruler.setEnds(studyGuidePanel.getNWPagePoint().y, paperDimension.height, 0);
        } else {
            ruler.setEnds(studyGuidePanel.getNWPagePoint().x, paperDimension.width, 0);
        }

    }

    protected void setRulerBoundsDoubleSided () {
        TableTopSurface tableTop = editor.getSurfaceManager().getSgTableTopSurface();
        if (ruler.isVertical()) {
            // In double-sided layout the vertical ruler's origin is the top of the spread.
            ruler.setEnds(tableTop.getPageStartY(), tableTop.getPageEndY(), tableTop.getPageStartY());
        } else {
            // The horizontal origin is the spread's midpoint, the spine; for example, start 100
            // and end 900 give 500.
            ruler.setEnds(tableTop.getPageStartX(), tableTop.getPageEndX(), (tableTop.getPageStartX() +(tableTop.getPageEndX()-tableTop.getPageStartX())/2));
        }

    }
    
}
