/*
 * Undoable change of the stacking order of one or more thingies on a page. The constructor copies
 * the selected thingies and their z values from before the change. Redo turns to the page of the
 * first thingy and asks the z-order handler to move the selection forward or backward, by one step
 * or all the way. Undo writes the saved z values back and refreshes the editor for the selection.
 * The presentation name joins the move's label with either the single thingy's name or a count of
 * objects.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.editor.comp.AbstractPageItemComponent;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.util.bundle.LocaleBundle;

public class ZOrderEdit extends SBAbstractEdit {
    
    protected final Editor editor;
    protected List<Thingy> content;
    protected boolean direction;
    protected boolean toFront;
    protected Map<Thingy, Integer> originalOrdering;
    
    /** Creates a new instance of ZOrderEdit */
    public ZOrderEdit(Editor editor, List<Thingy> content, Map<Thingy, Integer> originalOrdering, 
            boolean direction, boolean toFront ) {
        this.editor = editor;
        this.direction = direction;
        this.toFront = toFront;
        // Both collections are copied, so later changes to the caller's list or map do not alter
        // this edit; a null argument leaves its field null.
        if(content != null) this.content = new ArrayList<Thingy>( content );
        if(originalOrdering != null) this.originalOrdering = new HashMap<Thingy, Integer>( originalOrdering );
    }
    
    public void redo() throws CannotRedoException {
        setOrder( direction );
        super.redo();
    }
    
    public void undo() throws CannotUndoException {
        // Undo needs a non-empty content list and a saved ordering map; the first thingy's page is
        // shown before any z value is changed.
        Thingy firstThingy = content.iterator().next();
        editor.getPagesHandler().turn( firstThingy );
        
        for( Thingy thingy : originalOrdering.keySet() ) {
            Integer z = originalOrdering.get(thingy);
            // A thingy mapped to null keeps its current z.
            if( z != null )
                thingy.setZ( z );
        }
        editor.getzOrderHandler().updateEditor( content );
        super.undo();
    }
    
    protected void setOrder( boolean _direction ) {
        Thingy thingy = content.iterator().next();
        editor.getPagesHandler().turn( thingy );
        
        AbstractPageItemComponent comp = (AbstractPageItemComponent)editor.getSurfaceManager()
                .getRenderedComponent( thingy );
        
        // The reorder runs only when the first thingy has a rendered component placed on a
        // surface; otherwise redo changes no z value.
        if( comp != null ) {
            Surface surface = comp.getSurface();
            if( surface != null )
                editor.getzOrderHandler().reorder( content, _direction, toFront );
        }
    }
    
    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete( 0, buffer.length() );
        
        // Example: three thingies give "3 " followed by the localized word for objects, while a
        // single thingy gives its own name.
        if(content.size() > 1) {
            nameParams[1] = Integer.toString(content.size()) + ' ' + 
                    LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.Objects" );
        } else
            nameParams[1] = content.get(0).getName();
        
        nameFormatter.format( nameParams, buffer, position );
        return buffer.toString();
    }
    
    protected void initPresentation() {
        super.initPresentation();
        
        if( nameFormatter == null ) {

            nameFormatter = new MessageFormat( 
                    LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.PresentName" ) );
            nameParams = new Object[2];
            // direction true means forward and false backward; toFront selects moving all the way
            // rather than one step, giving four label keys.
            if(direction) {
                if(toFront)
                    nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.ToFront" );
                else
                    nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.Forward" );
            } else {
                if(toFront)
                    nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.ToBack" );
                else
                    nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.ZOrderEdit.Backward" );
            }
        }
    }
}
