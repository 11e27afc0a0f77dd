/*
 * Adds a copy of the item held by the editor's study link manager through the shared add flow,
 * then fits a new textbox or group box to the surface zoom.
 */
package sb.ui.surface.action;

import java.awt.Point;

import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;

public class AddCloneCommand extends AddCommand {

    public AddCloneCommand(Editor editor, Surface surface, Point point) {
        super(editor, surface, point);
    }

    @Override
    protected Thingy createThingy() {
        Thingy thingy = null;
        // Only a Thingy source is cloned, and the clone is a Thingy too, so the base class's link
        // compatibility check passes and study mode links the copy to its source.
        if (editor.getStudyLinkManager().getLinkableItem() instanceof Thingy) {
            thingy = ((Thingy)editor.getStudyLinkManager().getLinkableItem()).getClone();
            thingy.setPrimePageItemCode(thingy.getPageItemCode());
        }
        return thingy;
    }

    @Override
    protected void postAdd(PageItemComponent pic) {
        if (pic instanceof Textbox) {
            ((Textbox)pic).getTextPane().setZoom(surface.getZoomFactor());
            ((Textbox)pic).refreshText();
        }
        else if (pic instanceof GroupBox) {
            ((GroupBox)pic).setZoom(surface.getZoomFactor());
            ((GroupBox)pic).refreshMembersBounds();
        }
    }
}
