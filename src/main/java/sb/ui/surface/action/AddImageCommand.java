/*
 * Adds an image box with a fresh id and a localized default name through the shared add flow,
 * after committing any pending text edits.
 */
package sb.ui.surface.action;

import java.awt.Point;

import sb.model.ImageThingy;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class AddImageCommand extends AddCommand {

    public AddImageCommand(Editor editor, Surface surface, Point point) {
        super(editor, surface, point);
    }

    public AddImageCommand(Editor editor, Surface surface, Page page, Point point) {
        super(editor, surface, page, point);
    }

    public Object execute() {
        //force changes to be committed w/i textboxes on page being edited
        editor.getTextEditsManager().acceptChanges();
        return super.execute();
    }

    protected Thingy createThingy() {
        ImageThingy image = new ImageThingy(IdGen.thingy());
        image.setName(LocaleBundle.loadText("lbl.InteractiveCompName.ImageBox"));
        return image;
    }
}
