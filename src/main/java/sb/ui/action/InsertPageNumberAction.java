/*
 * Inserts a page number into the single selected text item and records it as one undo step.
 * Pending text changes are accepted first. The insertion then runs with the text edits manager's
 * global ignore flags set and its edit cache on. Afterwards, any cached edits are merged with the
 * insertion edit into a compound edit, both caches are cleared, and the text context is refreshed.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.DrmManager;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.CompoundInsertPageNumEdit;

/**
 * Inserts a page number into the text thingy's text box.
 * 
 *
 */
@SuppressWarnings("serial")
public class InsertPageNumberAction extends SBAction {

    private final Editor editor;
    
    /**
     * Constructor with the given editor interface.
     * 
     * @param editor given editor interface
     */
    public InsertPageNumberAction(Editor editor) {
        this.editor = editor;
    }
    
    public void actionPerformed(ActionEvent e) {
        // Runs only with exactly one selected item that is an editable text thingy; otherwise
        // nothing happens.
        if (editor.getSelectionModel().size() == 1) {
           PageItem pageItem = editor.getSelectionModel().get(0);

           if (pageItem != null && pageItem instanceof TextThingy && DrmManager.isEditable(pageItem)) {
               editor.getTextEditsManager().acceptChanges();
               
               Textbox textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(pageItem);
               // A text thingy with no rendered text box gets no page number.
               if (textBox == null)
                   return;
               
               // These static flags affect every text box, so they are set only around the
               // insertion and cleared right after it. Caching is switched off before the flags
               // are cleared.
               TextEditsManager.ignoreTextEdits = true;
               TextEditsManager.ignoreComplexTextEdits = true;
               TextEditsManager.ignoreDeleteEdits = true;
               editor.getTextEditsManager().setCacheEdits(true);
               
               UndoableEdit edit = textBox.insertPageNumber();
               
               editor.getTextEditsManager().setCacheEdits(false);
               TextEditsManager.ignoreTextEdits = false;
               TextEditsManager.ignoreComplexTextEdits = false;
               TextEditsManager.ignoreDeleteEdits = false;
               
               
               BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
               
               if (activeManager != null) {
                   if (textBox.getSurface().isUndoable()) {
                       // there were text edits 
                       // and maybe there were edits before text
                       if (activeManager.getCache() != null && activeManager.getCache().size() > 0
                            || editor.getTextEditsManager().getCached().size() > 0) {
                           CompoundEdit compoundEdit = new CompoundInsertPageNumEdit(editor);
                           for (UndoableEdit undoableEdit : activeManager.getCache()) {
                               compoundEdit.addEdit(undoableEdit);
                           }

                           for (UndoableEdit undoableEdit : editor.getTextEditsManager().getCached()) {
                               compoundEdit.addEdit(undoableEdit);
                           }
                               
                           compoundEdit.addEdit(edit);
                           compoundEdit.end();
                           edit = compoundEdit;
                       }
                       

                       // When neither cache holds anything, the insertion edit is added alone.
                       activeManager.addEdit(edit);
                   }
                
                   // Both caches are cleared even when the surface isn't undoable, so nothing
                   // cached here carries into later edits.
                   editor.getTextEditsManager().clearContent();
                   activeManager.clearCache();
               }
               
               editor.getTextEditsManager().updateContext(true);
               editor.getTextEditsManager().updateOriginalContent();  
               
               editor.getTextEditsManager().acceptChanges();  
           }
        }
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Insert.PageNumbers";
    }
}
