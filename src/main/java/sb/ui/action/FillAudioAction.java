/*
 * Fills or replaces the audio of the target media thingy through the editor's audio file chooser,
 * then repaints that thingy's rendered component on the surface.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import sb.model.MediaThingy;
import sb.ui.editor.Editor;

/**
 * Invokes AudioFileChooser to fill an AudioThingy object with insertAudio or replaceAudio operation.
 *
 */
public class FillAudioAction extends FillMediaAction {
    
    /**
     * @param editor parent Editor
     */
    public FillAudioAction(Editor editor) {
		super(editor);
	}
    
    public void actionPerformed(ActionEvent ae) {
        // A thingy must have been set with setThingy before this fires; the addition is undoable
        // only when the thingy already belongs to a book.
        boolean undoable = getThingy().getBook() != null;
        editor.getAudioFileChooser().addMedia(getMediaThingy(), undoable);
        Component comp = (Component) editor.getSurfaceManager().getRenderedComponent(getMediaThingy());
        // A thingy with no rendered component is simply not repainted.
        if (comp != null) comp.repaint();
    }
    
    public MediaThingy getMediaThingy() {
        return (MediaThingy) getThingy() ;
    }
    
    @Override
    public String getActionKey() {
        return "action.FillAudioAction.insert";
    }
    
    public String getReplaceKey() {
        return "action.FillAudioAction.replace";
    }
    
}
