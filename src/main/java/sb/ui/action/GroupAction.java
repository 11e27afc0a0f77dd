/*
 * Groups the current selection with a GroupEdit applied between a DAO transaction start and
 * commit; if doEdit throws, the commit is never reached.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.dao.DaoManager;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.group.GroupEdit;

public class GroupAction extends SBAction {
    private final Editor editor;

    public GroupAction(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        DaoManager.startTransaction();
        GroupEdit edit = new GroupEdit(editor, editor.getSelectionModel());
        edit.doEdit();
        DaoManager.commitTransaction();
    }

    @Override
    public String getActionKey() {
        return "mit.RightClickMenu.GroupingGr";
    }

}
