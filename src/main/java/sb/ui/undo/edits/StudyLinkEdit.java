/*
 * Undoable creation or removal of a study link between two page items. For a created link, redo
 * and doEdit set the source's link to the target and undo clears both items; for a removed link,
 * those actions are reversed. After each change, updateUI repaints the surfaces holding both
 * items, refreshes both outline trees and reconfigures study linking in the selection processor.
 * The presentation name uses a different pattern for each kind, filled with the two item names.
 */
package sb.ui.undo.edits;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.editor.comp.AbstractPageItemComponent;
import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.util.bundle.LocaleBundle;

public class StudyLinkEdit extends SBAbstractEdit {

    // **************************************************************************
    // FIELDS
    // **************************************************************************

    protected final Editor editor;
    protected PageItem source;
    protected PageItem target;
    /**
     * True when the edit creates the link and false when it removes one; it picks both the actions
     * and the label pattern.
     */
    protected boolean link;
    
    // **************************************************************************
    // CONSTRUCTORS
    // **************************************************************************

    public StudyLinkEdit(Editor editor,
                        PageItem source,
                        PageItem target,
                        boolean link) {
        this.editor = editor;
        this.source = source;
        this.target = target;
        this.link = link;
    }
    
    // **************************************************************************
    // SUPERCLASS METHODS
    // **************************************************************************

    public void undo() throws CannotUndoException {
        if (link) {
            // Setting is done on the source alone, while clearing touches both items.
            source.setStudyLink(null);
            target.setStudyLink(null);
        } else {
            source.setStudyLink(target);
        }
        // The model change comes first, then the base class records the undone state, and the UI
        // is refreshed last.
        super.undo();
        updateUI();
    }
    
    public void redo() throws CannotRedoException {
        if (link) {
            source.setStudyLink(target);
        } else {
            source.setStudyLink(null);
            target.setStudyLink(null);
        }
        super.redo();
        updateUI();
    }

    protected void updateUI() {
        // Each item is looked up separately because the two may sit on different surfaces, and an
        // item that isn't rendered is skipped.
        AbstractPageItemComponent comp = (AbstractPageItemComponent)
            editor.getSurfaceManager().getRenderedComponent(source);
        if (comp != null)
            ((Component) comp.getSurface()).repaint();
                
        comp = (AbstractPageItemComponent)
            editor.getSurfaceManager().getRenderedComponent(target);
        if (comp != null)
            ((Component) comp.getSurface()).repaint();

        // The true and false arguments fetch two separate outline trees, and both are refreshed so
        // their link markers match the model.
        OutlineEditorTree tree = editor.getOutlineEditorTree(true);
        tree.updateCellRenderers();
        
        tree = editor.getOutlineEditorTree(false);
        tree.updateCellRenderers();

        editor.getSelectionProcessor().configureStudyLinking();
    }


//-----< SBAbstractEdit >-----------------------------------------------------

    /**
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        nameParams[0] = source.getName();
        nameParams[1] = target.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            // The pattern is chosen once from the link flag, which the shown code never changes
            // after construction.
            if (link) {
                nameFormatter = new MessageFormat
                    (LocaleBundle.loadText("sb.ui.undo.edits.StudyLinkEdit.Name"));
            } else {
                nameFormatter = new MessageFormat
                    (LocaleBundle.loadText("sb.ui.undo.edits." +
                                           "StudyLinkEdit.DeleteName"));
            }
            nameParams = new Object[2];
        }
    }
    
    /**
     * Performs the forward change the first time without going through the base redo, so the undo
     * and redo state stays as it was at construction.
     */
    public void doEdit() {
        if (link) {
            source.setStudyLink(target);
        } else {
            source.setStudyLink(null);
            target.setStudyLink(null);
        }
        updateUI();
    }

}
