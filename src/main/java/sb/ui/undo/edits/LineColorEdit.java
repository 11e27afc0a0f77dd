/*
 * Formatting edit that sets a thingy's foreground (line) color. applyFormatting writes the color
 * to the model and, when the thingy has a rendered component on a surface, sets that component's
 * foreground. It then passes the color to a repeated copy and repaints. The inherited navigation
 * flag decides whether the editor turns to the thingy first.
 */
package sb.ui.undo.edits;

import java.awt.Color;

import sb.editor.comp.AbstractPageItemComponent;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;

/**
 * Undo edit allowing undo and redo line color to any Thingy object.
 */
public class LineColorEdit extends FormattingEdit {

    public LineColorEdit(Editor editor, Thingy thingy, Color oldColor, Color newColor) {
        super(editor, thingy, "sb.ui.undo.edits.LineColorEdit.PresentName");
        this.oldValue = oldColor;
        this.newValue = newColor;
    }

    @Override
    protected void applyFormatting(Object value) {
        // Navigation is off only while doEdit applies the color for the first time; undo and redo
        // turn to the thingy.
        if (navigation) {
            editor.getPagesHandler().turn(target);
        }
        Color color = (Color) value;
        target.setForegroundColor(color);
        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(target);
        if (comp != null) {
            Surface surface = comp.getSurface();
            if (surface != null) {
                comp.setForeground(color);
                handleRepeated(surface, color);
                comp.repaint();
            }
        }
    }

    /* (non-Javadoc)
     * @see sb.ui.undo.edits.FormattingEdit.handleRepeated
     */
    protected void handleRepeated(Surface surface, Object value) {
        // Only a repeating thingy on a booklet page surface has a copy to update. The component
        // for the same item on the opposing surface of the table top gets the color and a repaint;
        // on other surfaces nothing happens.
        if (target.isRepeating() && surface instanceof BookletPageSurface) {
            AbstractPageItemComponent component;
            TableTopSurface tableTopSurface = ((BookletPageSurface) surface).getTableTopSurface();
            Surface _surface = tableTopSurface.getOpposingSurface((BookletPageSurface) surface);
            component = (AbstractPageItemComponent) _surface.getPageItemComponent(target);
            if (component != null) {
                component.setForeground((Color) value);
                component.repaint();
            }
        }
    }

}
