/*
 * Gives one ObjectPermission to each selected Thingy and refreshes the outline view of the booklet
 * holding each item. Groups are walked recursively, so nested members get the permission while the
 * group objects themselves are left as they are. The permission also chooses the locale key that
 * labels the action, which is why the constructor sets it before loading properties.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.ObjectPermission;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;

public class SecurityAction extends SBAction {
    private ObjectPermission permission;
    private final Editor editor;

    /**
     * Properties are filled in only after permission is set, so getActionKey gives each
     * permission its own key.
     */
    public SecurityAction(Editor editor, ObjectPermission permission) {
        super(true, false);
        this.editor = editor;
        this.permission = permission;
        setProperties();
    }

    public void actionPerformed(ActionEvent ae) {
        for (PageItem pi : editor.getSelectionModel().getSelections()) {
            // Selected page items that are not Thingy instances are skipped and get no outline
            // refresh.
            if (pi instanceof Thingy) {
                if (pi instanceof GroupThingy) {
                    setGroupPermissions((GroupThingy) pi);
                } else {
                    ((Thingy) pi).setUsagePermission(permission);
                }
                updateOE((Thingy) pi);
            }
        }
    }

    /**
     * Finds the item's page, then its booklet, then that booklet's outline model; with no outline
     * model nothing is refreshed.
     */
    private void updateOE(Thingy thingy) {
        Page page = editor.getPagesHandler().getPageFor(thingy);
        Booklet booklet = page.getBooklet();
        OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(booklet);
        if (outlineView != null) {
            if (thingy instanceof TextThingy) {
                TextThingy topThingy = (TextThingy) thingy;
                // Walks up the link chain, marking each text thingy that has a link parent as
                // changed; the topmost one, whose parent is null, is not marked. With A linked
                // under B and B having no parent, only A's node changes.
                while (topThingy.getLinkParent() != null) {
                    outlineView.nodeChanged(outlineView.findNodeForObject(topThingy));
                    topThingy = topThingy.getLinkParent();
                }
            }
            // The book tree or the study-guide tree is chosen by booklet type, and its renderers
            // are updated for every thingy kind, not only text.
            editor.getOutlineEditorTree(booklet.isBook()).updateCellRenderers();
        }
    }

    /**
     * Recursion depth follows group nesting; only non-group members receive the permission.
     */
    protected void setGroupPermissions(GroupThingy group) {
        for (Thingy th : group.getGroupMembers()) {
            if (th instanceof GroupThingy) {
                setGroupPermissions((GroupThingy) th);
            } else {
                th.setUsagePermission(permission);
            }
        }
    }

    @Override
    public String getActionKey() {
        // equals is called on the constant, so a null permission, like any other value, falls
        // through to the public key.
        if (ObjectPermission.CANNOT_OMIT.equals(permission)) {
            return "mit.RightClickMenu.SecurityMustUse";
        } else if (ObjectPermission.NO_DERIVATIVE.equals(permission)) {
            return "mit.RightClickMenu.SecurityCannotUse";
        }
        return "mit.RightClickMenu.SecurityPublic";
    }
}
