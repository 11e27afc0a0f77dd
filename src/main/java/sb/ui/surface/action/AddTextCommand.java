/*
 * Adds a text box with a fresh id and a localized default name, then readies the placed textbox
 * for the surface: it matches the surface zoom, allows edits only on unrestricted surfaces, and
 * saves its text at once on tabletop surfaces.
 */
package sb.ui.surface.action;

import java.awt.Point;

import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class AddTextCommand extends AddCommand {

    public AddTextCommand(Editor editor, Surface surface, Point point) {
        this(editor, surface, null, point);
    }

    public AddTextCommand(Editor editor, Surface surface, Page page, Point point) {
        super(editor, surface, page, point);
    }

    protected Thingy createThingy() {
        Thingy textBox = new TextThingy(IdGen.thingy());
        textBox.setName(LocaleBundle.getText("lbl.InteractiveCompName.TextBox"));
        return textBox;
    }

    protected void postAdd(PageItemComponent pic) {
        // When the surface is null none of these steps run, so the textbox keeps its default zoom
        // and editability; the cast assumes the component built for a TextThingy is a Textbox.
        if (surface != null) {
            Textbox textbox = (Textbox)pic;
            textbox.getTextPane().setZoom(surface.getZoomFactor());
            textbox.setEditable(!surface.isRestricted());
            //on a tabletop surface the text is saved to the thingy right away
            if (surface instanceof TableTopSurface) {
                textbox.saveTextToThingy();
            }
        }
    }
}
