/*
 * Deletes the study link of the selected page item by applying a StudyLinkEdit and registering it
 * with the active undo manager.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.StudyLinkEdit;

@SuppressWarnings("serial")
public class DeleteStudyLinkAction extends SBAction
{
    private final Editor editor;

    public DeleteStudyLinkAction(Editor editor)
    {
        this.editor = editor;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        PageItem pageItem = editor.getSelectionModel().get();
        // Nothing happens when no item is selected or the item has no study link.
        if((pageItem == null) || (pageItem.getStudyLink() == null))
        {
            return;
        }
        
        
        StudyLinkEdit edit = new StudyLinkEdit(editor,  pageItem, pageItem.getStudyLink(), false);
        // The edit is applied first and only then added to the undo history.
        edit.doEdit();
        editor.getEditorUndoManager().getActiveManager().addEdit(edit);
    }

	@Override
	public String getActionKey() {
		return "action.DeleteStudyguideAction";
	}
}
