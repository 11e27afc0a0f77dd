/*
 * Builds an undoable grouping of the current selection. The constructor picks the members, sorts
 * them by z order, clones them and creates a new group thingy. doEdit gives the group its bounds
 * and the clones as members through prepareGroup, then takes the originals off the page through
 * doGroup. Undo and redo reuse the same originals and clones. createFakeGroup applies the same
 * bounds rule to clones of a whole selection without touching any page or undo stack.
 */
package sb.ui.undo.edits.group;

import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.biz.UserManager;
import sb.model.FakeGroupThingy;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.ObjectPermission;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.SelectionModel;
import sb.ui.textbox.Textbox;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;
import sb.util.comparator.ZOrderComparator;

/**
 * <p>The grouping undoable edit. Groups selected objects.</p>
 */
public class GroupEdit extends BaseGroupEdit {
    /**
     * Repeating and study-linked thingies are skipped. A rendered textbox saves its text into its
     * thingy first. page takes the page of the last thingy examined, including linked text
     * thingies, which are then left out of the members. If every thingy is skipped, page stays
     * null and doGroup later does nothing.
     */
    public GroupEdit(Editor editor, SelectionModel selectionModel) {
        super(editor);
        List<Thingy> selection = selectionModel.getThingies();
        for (Thingy thingy : selection) {
            if (thingy.isRepeating() || thingy.getStudyLink() != null)continue;
            if (thingy instanceof TextThingy) {
                Textbox textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(thingy);
                if (textBox != null) {
                    textBox.saveTextToThingy();
                }
            }

            page = thingy.getPage();

            if (thingy instanceof TextThingy && ((TextThingy) thingy).isLinked()) {
                continue;
            }

            originalMembers.add(thingy);
        }

        // Sorting before cloning keeps newMembers in the same z order as originalMembers, index
        // for index.
        Collections.sort(originalMembers, ZOrderComparator.getPageItemSorder());

        for (Thingy thingy : originalMembers) {
            Thingy newMember = thingy.getClone();
            newMembers.add(newMember);
        }
        groupThingy = new GroupThingy(IdGen.thingy());
        groupThingy.setName(LocaleBundle.loadText("lbl.InteractiveCompName.Group"));
        groupThingy.setOwner(UserManager.getActiveUser());
        groupThingy.setBackgroundColor(null);
        groupThingy.setForegroundColor(null);
        groupThingy.setPage(page);

        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            groupThingy.copySecurityProperties(selnovik);
        }
    }

    /**
     * prepareGroup runs first so the group already has bounds and members when it is added to the
     * page and drawn.
     */
    public void doEdit() {
        prepareGroup(newMembers);
        doGroup(originalMembers);
        super.doEdit();
    }

    /**
     * The originals still carry absolute coordinates, because prepareGroup shifted only the
     * clones.
     */
    public void undo() {
        doUngroup(originalMembers);
        super.undo();
    }

    /**
     * The clones are still the group's members, with the relative coordinates set in doEdit, so
     * only doGroup is repeated.
     */
    public void redo() {
        doGroup(originalMembers);
        super.redo();
    }

    /**
     * Sets the group's bounds to the union of the member rectangles and makes each member's
     * position relative to that corner. Example: members at (10,20) sized 30x40 and (50,5) sized
     * 10x10 give a group at (10,5) sized 50x55, and the members move to (0,15) and (40,0). With no
     * members the group is an empty rectangle at (0,0).
     */
    protected void prepareGroup(List<Thingy> members) {
        if (groupThingy == null) {
            return;
        }
        groupThingy.clearGroupMembers();
        Rectangle2D.Float groupArea = null;
        for (Thingy member : members) {
            if (groupArea == null) {
                groupArea = new Rectangle2D.Float(member.getX(), member.getY(), member.getWidth(), member.getHeight());
            } else {
                groupArea.add(new Rectangle2D.Float(member.getX(), member.getY(), member.getWidth(), member.getHeight()));
            }
        }
        if (groupArea == null)
            groupArea = new Rectangle2D.Float();
        groupThingy.setX(groupArea.x);
        groupThingy.setY(groupArea.y);
        groupThingy.setWidth(groupArea.width);
        groupThingy.setHeight(groupArea.height);
        groupThingy.setZ(0);
        // member coordinates become relative to the group bounds
        for (Thingy member : members) {
            member.setX(member.getX() - groupArea.x);
            member.setY(member.getY() - groupArea.y);
            groupThingy.addGroupMember(member);
        }
    }

    /**
     * Returns the usage permission held by the most members, or PUBLIC when there are none.
     * Example: permissions A, A, B count to A=2, B=1, so A wins. The comparison is strict, so a
     * tie goes to whichever tied value the HashMap iterates first.
     */
    protected static ObjectPermission getMajorUsagePermission(List<Thingy> members) {
        ObjectPermission permission = ObjectPermission.PUBLIC;
        Map<ObjectPermission, Integer> permissions = new HashMap<ObjectPermission, Integer>(0);
        for (Thingy member : members) {
            ObjectPermission key = member.getUsagePermission();
            if (permissions.containsKey(key)) {
                int count = permissions.get(key);
                count++;
                permissions.put(key, count);
            } else {
                permissions.put(key, 1);
            }
        }
        int count = 0;
        for (ObjectPermission key : permissions.keySet()) {
            int i = permissions.get(key);
            if (count < i) {
                permission = key;
                count = i;
            }
        }
        return permission;
    }

    /**
     * Creates the formatter once, from the localized group-edit pattern, with one parameter slot
     * for the group name.
     */
    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.group.GroupEdit.PresentName"));
            nameParams = new Object[1];
        }
    }

    /**
     * Unlike the constructor, this clones every selected thingy, repeating and linked ones
     * included. A clone with a study link gets a new GraphicsThingy as its link instead. The group
     * is built for the model's page but not added to it, and the originals stay as they are.
     */
    public static GroupThingy createFakeGroup(SelectionModel model) {
        List<Thingy> selection = model.getThingies();
        List<Thingy> members = new ArrayList<Thingy>();
        for (Thingy thingy : selection) {
            Thingy clone = thingy.getClone();
            if (thingy.getStudyLink() != null) {
                clone.setStudyLink(new GraphicsThingy("fake"));
            }
            members.add(clone);
        }
        Collections.sort(members, ZOrderComparator.getPageItemSorder());
        GroupThingy groupThingy = new FakeGroupThingy(model.getPage());
        groupThingy.setName(LocaleBundle.loadText("lbl.InteractiveCompName.Group"));
        groupThingy.setOwner(UserManager.getActiveUser());
        groupThingy.setBackgroundColor(null);
        groupThingy.setForegroundColor(null);

        Rectangle2D.Float groupArea = null;
        for (Thingy member : members) {
            if (groupArea == null) {
                groupArea = new Rectangle2D.Float(member.getX(), member.getY(), member.getWidth(), member.getHeight());
            } else {
                groupArea.add(new Rectangle2D.Float(member.getX(), member.getY(), member.getWidth(), member.getHeight()));
            }
        }
        if (groupArea == null)
            groupArea = new Rectangle2D.Float();
        groupThingy.setX(groupArea.x);
        groupThingy.setY(groupArea.y);
        groupThingy.setWidth(groupArea.width);
        groupThingy.setHeight(groupArea.height);
        groupThingy.setZ(0);
        for (Thingy member : members) {
            member.setX(member.getX() - groupArea.x);
            member.setY(member.getY() - groupArea.y);
            groupThingy.addGroupMember(member);
        }
        return groupThingy;
    }
}
