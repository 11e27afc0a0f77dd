package sb.ui.undo.edits.group;

import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.model.GroupThingy;
import sb.model.Page;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.link.ChangeLinkByGroup;
import sb.util.bundle.LocaleBundle;

/**
 * Undo/redo for ungrouping.
 *
 */
public class UnGroupEdit extends BaseGroupEdit {

    public UnGroupEdit(Editor editor, GroupThingy group) {
        this(editor, group, group.getPage());
    }

    /**
     * Members are cloned once, here, so that doEdit, undo and redo all work on the same clone
     * objects. The page may differ from the group's own page. A null group is rejected.
     */
    public UnGroupEdit(Editor editor, GroupThingy group, Page page) {
        super(editor);
        if (group == null) {
            throw new IllegalArgumentException("Component should be not null");
        }
        groupThingy = group;
        this.page = page;

        // Cleared first so the list holds exactly the group's current members.
        originalMembers.clear();
        originalMembers.addAll(groupThingy.getGroupMembers());

        //clone members instead them use origin, 
        //the same cloned group members will be used for redo
        for (Thingy member : originalMembers) {
            Thingy newMember = member.getClone();
            newMembers.add(newMember);
        }
    }

    @Override
    public void doEdit() {
        doEdit(true);
    }

    /**
     * Positions the cloned members and ungroups them. If undoable, does edit on
     * basic edit class. Returns the list of new members.
     */
    public List<Thingy> doEdit(boolean undoable) {
        //prepare members to doUngroup
        prepareUngroup(newMembers);
        // Only doEdit shifts the clones. Redo reuses the clones that are already shifted, so the
        // offset is never added twice.
        doUngroup(newMembers);
        if (undoable) {
            super.doEdit();
        }
        return newMembers;
    }

    @Override
    public void undo() {
        doGroup(newMembers);
        super.undo();
    }

    @Override
    public void redo() {
        doUngroup(newMembers);
        super.redo();
    }

    /**
     * Sets actual position for members.
     */
    protected void prepareUngroup(List<Thingy> members) {
        // Member coordinates are relative to the group area. For example, a member at x 10 in a
        // group at x 100 ends up at x 110.
        Rectangle2D.Float groupArea = groupThingy.getGroupArea();
        for (Thingy member : members) {
            member.setX(member.getX() + groupArea.x);
            member.setY(member.getY() + groupArea.y);
        }
    }

    /**
     * @return a compound edit of the unlink edits and this edit when there are
     *         unlink edits, otherwise this edit
     */
    public UndoableEdit getRealEdit() {
        // A CompoundEdit undoes in reverse order, so this ungroup is undone before the unlink
        // edits are reverted.
        if (unlinkEdits.size() > 0) {
            CompoundEdit edit = new ChangeLinkByGroup();
            for (UndoableEdit e : unlinkEdits) {
                edit.addEdit(e);
            }
            edit.addEdit(this);
            edit.end();
            return edit;
        }
        return this;
    }

    @Override
    protected void initPresentation() {
        super.initPresentation();
        // Built once and reused by later presentation calls.
        if (nameFormatter == null) {
            nameFormatter = new MessageFormat(LocaleBundle.loadText(
                    "sb.ui.undo.edits.group.UnGroupEdit.PresentName"));
            nameParams = new Object[1];
        }
    }
}
