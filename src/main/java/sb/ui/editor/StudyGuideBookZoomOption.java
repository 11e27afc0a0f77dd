/*
 * Computes the fit-to-window zoom percentage for table-top or study-guide surfaces.
 * getSurfaceBounds takes the surface's page dimensions and doubles the width for a double-sided
 * table top. getPct scales those bounds by the current zoom factor and fits them into the scroll
 * pane's size.
 */
package sb.ui.editor;

import java.awt.Dimension;

import javax.swing.JScrollPane;

import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;

public class StudyGuideBookZoomOption extends BookZoomOption {

    private boolean isDoubleSided;

    public StudyGuideBookZoomOption(JScrollPane displayPane, Surface surface) {
        super(displayPane, surface);
    }

    @Override
    protected Dimension getSurfaceBounds() {
        Dimension bookBounds;

        // Any surface that is not a TableTopSurface is cast to StudyGuideSurface, so another
        // surface type would fail with a ClassCastException.
        if (surface instanceof TableTopSurface) {
            bookBounds = ((TableTopSurface) surface).getPageDimensions();

            if (isDoubleSided) {
                // For example, a 600-wide page shown double-sided gives bounds 1200 wide.
                bookBounds.width *= 2;
            }
        } else { // StudyguideSurface
            bookBounds = ((StudyGuideSurface) surface).getPageDimensions();
        }

        return bookBounds;
    }

    @Override
    public int getPct() {
        Dimension surfaceBounds = getSurfaceBounds();

        // Without bounds there is nothing to fit, so 100 percent is returned.
        if (surfaceBounds == null) {
            return 100;
        }

        adjustBoundsForZoom(surfaceBounds, surface.getZoomFactor());

        Dimension displaySize = displayPane.getSize();

        // A pane that has not been laid out yet reports width 0; 500 is used instead so the fill
        // factor is not computed against zero.
        if (displaySize.width <= 0) {
            displaySize.width = 500;
        }

        return factorToPct(computeFillFactor(displaySize, surfaceBounds));
    }

    public boolean isDoubleSided() {
        return isDoubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
        isDoubleSided = doubleSided;
    }

}
