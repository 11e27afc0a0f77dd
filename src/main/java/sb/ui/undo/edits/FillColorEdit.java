/*
 * Formatting edit that sets a thingy's background color. It captures the old color when the edit
 * is built, so undo can return to it. The new color is applied to the model first and then to the
 * rendered component and its repeated copy, when they exist.
 */
package sb.ui.undo.edits;

import java.awt.Color;

import sb.editor.comp.AbstractPageItemComponent;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;

public class FillColorEdit extends FormattingEdit {

    public FillColorEdit(Editor editor, Thingy thingy, Color newColor) {
        super(editor, thingy, "sb.ui.undo.edits.FillColorEdit.PresentName");
        
        // Read at construction time, so the thingy must still have its original color when the
        // edit is created.
        oldValue = thingy.getBackgroundColor();
        newValue = newColor;
    }

    @Override
    protected void applyFormatting(Object value) {
        // When the edit navigates, the pages are turned to the target first so its component is
        // rendered.
        if (navigation) {
            editor.getPagesHandler().turn(target);
        }

        Color color = (Color) value;

        target.setBackgroundColor(color);

        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor
            .getSurfaceManager().getRenderedComponent(target);
        // If the target is not rendered, only the model color changes.
        if (comp == null) return;
        Surface surface = comp.getSurface();
        if (surface != null) {
            comp.setBackground(color);
            handleRepeated(surface, color);
            comp.repaint();
        }
    }

    @Override
    protected void handleRepeated(Surface surface, Object value) {
        // A repeating thingy on a booklet page also appears on the opposing page of the same table
        // top, so that copy gets the color too. Non-repeating thingies and other surface types
        // return here.
        if (!target.isRepeating() || !(surface instanceof BookletPageSurface)) return;
        TableTopSurface tableTopSurface = ((BookletPageSurface)surface).getTableTopSurface();
        Surface _surface = tableTopSurface.getOpposingSurface((BookletPageSurface)surface);
        AbstractPageItemComponent component =
            (AbstractPageItemComponent)_surface.getPageItemComponent(target);
        if (component != null) {
            component.setBackground((Color)value);
            component.repaint();
        }
    }

}
