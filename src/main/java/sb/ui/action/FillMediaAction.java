package sb.ui.action;

import sb.model.Thingy;
import sb.ui.editor.Editor;

/**
 * Abstract class used by subclasses that invoke file choosers and fill thingys
 * @see FillImageAction
 * @see FillAudioAction
 */
public abstract class FillMediaAction extends SBAction {
    
    protected Editor editor;
    /**
     * The target set by setThingy before the action runs; it stays null until then.
     */
    protected Thingy thingy;
    
    /**
     * Use this set method to dynamically substitute the thingy object on which this action will be executed.
     * @param thingy the target Thingy on which to execute fill
     */
    public void setThingy(Thingy thingy) {
        this.thingy = thingy;
    }
    
    protected FillMediaAction(Editor editor) {
        this.editor = editor;
    }
    
    public Thingy getThingy() {
        return thingy;
    }
    
}
