/*
 * Fills or replaces the video of the media thingy set on this action through the editor's video
 * file chooser; unlike the audio action, it does not repaint afterwards.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.MediaThingy;
import sb.ui.editor.Editor;

/**
 * Invokes VideoFileChooser to fill a VideoThingy object with insertVideo or replaceVideo operation.
 *
 */
public class FillVideoAction extends FillMediaAction {
    
    /**
     * @param editor parent Editor
     */
    public FillVideoAction(Editor editor) {
		super(editor);
	}
	
    public void actionPerformed(ActionEvent ae) {
        // A thingy must have been set with setThingy first; the addition is undoable only when
        // that thingy belongs to a book.
        boolean undoable = getThingy().getBook() != null;
        editor.getVideoFileChooser().addMedia((MediaThingy) getThingy(),undoable);
    }
    
    public MediaThingy getMediaThingy() {
        return (MediaThingy) getThingy() ;
    }
    
    @Override
    public String getActionKey() {
        return "action.FillVideoAction.insert";
    }
    
    public String getReplaceKey() {
        return "action.FillVideoAction.replace";
    }
    
}
