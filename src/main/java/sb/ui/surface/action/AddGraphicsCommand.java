/*
 * Adds a line, rectangle or oval graphics box of a type given by the caller. createThingy builds
 * it with a fresh id and a localized default name. The base flow sets its ownership before this
 * class forces a black one-point line, and postAdd adjusts the placed component for one particular
 * type.
 */
package sb.ui.surface.action;

import java.awt.Color;
import java.awt.Point;

import sb.editor.comp.PageItemComponent;
import sb.model.GraphicsThingy;
import sb.model.LineStyle;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class AddGraphicsCommand extends AddCommand {

    private int type;

    public AddGraphicsCommand(Editor editor, Surface surface, Point point, int type) {
        this(editor, surface, null, point, type);
    }

    public AddGraphicsCommand(Editor editor, Surface surface, Page page,
                                                    Point point, int type) {
        super(editor, surface, page, point);
        this.type = type;
    }

    /**
     * Returns a locale bundle key chosen by shape, checking line first and then rectangle; any
     * other shape falls through to the oval key.
     */
    public String getDefaultNameId(GraphicsThingy gThang) {
        if (gThang.isLine()) {
            return "lbl.InteractiveCompName.LineGraphicsBox";
        }
        else if (gThang.isRectangle()) {
            return "lbl.InteractiveCompName.RectangleGraphicsBox";
        }
        else {
            return "lbl.InteractiveCompName.OvalGraphicsBox";
        }
    }

    protected Thingy createThingy() {
        GraphicsThingy graphicsThingy = new GraphicsThingy(IdGen.thingy(), type);
        graphicsThingy.setName(LocaleBundle.getText(getDefaultNameId(graphicsThingy)));

        //graphics type 7 gets line direction 8
        if (type == 7) {
            graphicsThingy.setLineDirection(8);
        }
        return graphicsThingy;
    }

    protected void postAdd(PageItemComponent pic) {
        // The same type that gets its line direction set in createThingy is placed hidden, so its
        // component starts invisible on the surface.
        if (type == 7) {
            pic.setVisible(false);
        }
    }

    protected void initThingy(Thingy thingy) {
        // The foreground colour and line are set after the base initialization, so every graphics
        // box starts with a black one-point line.
        super.initThingy(thingy);
        thingy.setForegroundColor(Color.black);
        thingy.setLineStyle(LineStyle.ONE_POINT);
    }
}
