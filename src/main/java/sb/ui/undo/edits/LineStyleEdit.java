/*
 * Undoable change of a thingy's line style. The constructor records the thingy's current style and
 * the requested one, and applyFormatting pushes a given style onto the thingy's rendered
 * component. When the thingy repeats on a booklet page, handleRepeated copies the same style to
 * its component on the opposing page so the two stay in step. The presentation name is built from
 * the new style's name, or a localized no-line text when the new style is null, and the thingy's
 * name.
 */
package sb.ui.undo.edits;

import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.ThingyComponentImpl;
import sb.model.LineStyle;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.util.bundle.LocaleBundle;

public class LineStyleEdit extends FormattingEdit {

    // **************************************************************************
    // CONSTRUCTORS
    // **************************************************************************

	/**
	 * Constructor for LineStyleEdit.
	 * @param editor Editor
	 * @param thingy Thingy whose line style changes
	 * @param newStyle PageItem new line style
	 */
	public LineStyleEdit(Editor editor, Thingy thingy, LineStyle newStyle) {
        super(editor, thingy, "sb.ui.undo.edits.LineStyleEdit.PresentName");
		// The style is captured at construction, so the edit has to be built before the thingy's
		// style is changed.
		oldValue = thingy.getLineStyle();
		newValue = newStyle;
	}

    // **************************************************************************
    // SUPERCLASS METHODS
    // **************************************************************************

	protected void applyFormatting(Object value) {
        // Turning to the target's page first lets it be rendered, since a null component below
        // means nothing is applied.
        if (navigation)
            editor.getPagesHandler().turn(target);

        ThingyComponentImpl comp =
            (ThingyComponentImpl) editor.getSurfaceManager()
                                        .getRenderedComponent(target);
		if (comp != null) {
			Surface surface = comp.getSurface();
			LineStyle style = (LineStyle) value;
			if (surface != null) {
				// Textboxes take the two-argument setter with false, and every other component
				// takes the one-argument form.
				if (comp instanceof Textbox) {
					((Textbox) comp).setLineStyle(style, false);
				} else {
					comp.setLineStyle(style);
				}
                comp.repaint();
                // Runs only when the component sits on a surface.
                handleRepeated(surface, style);
			}
		}
	}

    protected void handleRepeated(Surface surface, Object value) {
        // Only repeating targets on a booklet page have a counterpart; in every other case nothing
        // more is done.
        if (target.isRepeating() && surface instanceof BookletPageSurface) {
            TableTopSurface tableTopSurface =
                ((BookletPageSurface) surface).getTableTopSurface();

            Surface _surface =
                tableTopSurface.getOpposingSurface((BookletPageSurface)surface);

            AbstractPageItemComponent component = (AbstractPageItemComponent)
                _surface.getPageItemComponent(target);

            if (component != null) {
                // The branch tests the model type, TextThingy, and casts the component to Textbox
                // on that basis.
                if (target instanceof TextThingy)
                    ((Textbox)component).
                        setLineStyle((LineStyle)value, false);
                else
                    component.setLineStyle((LineStyle)value);
                component.repaint();
            }
        }
    }
    
    /**
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
        // Its return value is discarded, so the call matters only for what it sets up before
        // buffer and nameParams are used.
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        // Example: a new style named "Dashed" on a thingy named "Box 1" fills {0} with "Dashed"
        // and {1} with "Box 1".
        nameParams[0] = newValue == null
            ? LocaleBundle.loadText("sb.ui.undo.edits.LineStyleEdit.NoLine")
            : ((LineStyle) newValue).getName();
        nameParams[1] = target.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }
    
    protected void initPresentation() {
        super.initPresentation();
        // Makes room for the two name parameters without replacing an array that is already large
        // enough.
        if (nameParams == null || nameParams.length < 2)
            nameParams = new Object[2];
    }
}
