/*
 * Rebuilds a surface from a page. It clears the surface and records the page; for a null page it
 * shows the no-idea message. Otherwise it adds the idea proxy's component and a component for each
 * thingy proxy, set to the surface zoom. Then it links the text boxes and adds a divider line for
 * each y coordinate of the page.
 */
package sb.ui.editor.patternview;

import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.textbox.Textbox;

public class PatternViewRenderer {

    public static void renderPanel(PatternViewPage page, PatternViewSurface surface) {
        // Clearing first keeps repeated renders from stacking components on the surface.
        surface.removeAll();
        surface.setPage(page);
        if (page == null) {
            surface.addNoIdeaMsg();
            surface.repaint();
            return;
        }
        
        if (page.getIdeaProxy() != null) {
            IdeaComponent ideaComp =
                    (IdeaComponent) CompFactory.getComponentByPageItem(page.getIdeaProxy());
            surface.addPageItemComponent(ideaComp);
        }
        
        for (Thingy thingy : page.getThingyProxies())
        {
            ThingyComponent thingyComp = (ThingyComponent) CompFactory.getComponentByPageItem(thingy);
            // Text boxes get the surface zoom and refreshed text before they are added; group
            // boxes get the zoom only.
            if (thingyComp instanceof Textbox) {
                Textbox textbox = (Textbox) thingyComp;
                textbox.getTextPane().setZoom(surface.getZoomFactor());
                textbox.refreshText();
            } else if (thingyComp instanceof GroupBox) {
                GroupBox groupBox = (GroupBox) thingyComp;
                groupBox.setZoom(surface.getZoomFactor());
            }
            surface.addPageItemComponent(thingyComp); 
            if (thingyComp instanceof GroupBox) {  // MUST call this only after drawing all children on surface
                GroupBox groupBox = (GroupBox) thingyComp;
                groupBox.refreshMembersBounds();
            }
        }
        
        // Links are made only after every component has been added, so all the text boxes they
        // join are on the surface.
        surface.getSurfaceLinkManager().establishTextboxLinks();
        drawDividers(page, surface);
        surface.repaint();
    }


    private static void drawDividers(PatternViewPage page,
            PatternViewSurface surface)
    {
        for (Float yCoord : page.getYCoords()) {
            // For example, yCoord 3.0 gives 2.5 inches, and at zoom 2 the divider goes to
            // inchToPixel(5.0) pixels at x 0.
            float dividerY = yCoord-PatternViewPane.INSET;
            PatternViewDividerLine dividerLine = new PatternViewDividerLine();
            dividerLine.setPosition(0, Ruler.inchToPixel((float) (dividerY * surface.getZoomFactor())));
            surface.addComponent(dividerLine);
        }
        
    }
}
