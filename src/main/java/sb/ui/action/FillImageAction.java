/*
 * Fills the currently selected image thingy through the editor's image file chooser at the
 * thingy's location; unlike the audio and video actions, it ignores any thingy set on the action.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.ImageThingy;
import sb.model.PageItem;
import sb.ui.editor.Editor;

/**
 * Invokes ImageFileChooser to fill an ImageThingy object (by multisensing current Thingy selection).
 *
 */
public class FillImageAction extends FillMediaAction {
    
    /**
     * @param editor parent Editor
     */
    public FillImageAction(Editor editor) {
		super(editor);
	}
    
    public void actionPerformed(ActionEvent ae) {
        PageItem pageItem = editor.getSelectionModel().get();
        // With no selection, or a selection other than an ImageThingy, the action does nothing.
        if (pageItem == null || (! (pageItem instanceof ImageThingy))) {
            return;
        }
        ImageThingy imageThingy = (ImageThingy) pageItem;
        // The addition is undoable only when the image belongs to a book.
        boolean undoable = imageThingy.getBook() != null;
        editor.getImageFileChooser().addImage(imageThingy.getLocation(),imageThingy,undoable);
    }
    
    @Override
    public String getActionKey() {
        return "mit.RightClickMenu.InsertPicture";
    }
    
}
