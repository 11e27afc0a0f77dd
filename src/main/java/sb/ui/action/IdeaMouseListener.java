/*
 * Reacts to a left double-click on an Idea when exactly one item is selected. Unless the active
 * book is published, it first stops any editing in the matching outline tree. The click point is
 * then converted to surface coordinates: a hit on the idea's link point turns to the linked study
 * page; any other hit opens the idea properties dialog, read-only when idea creation is not
 * permitted, and afterwards refreshes the idea's outline tree node and repaints its component.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import sb.biz.Permissions;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponentListener;
import sb.model.Idea;
import sb.model.PageItem;
import sb.ui.IdeaPropertiesDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.SwingSurface;

public class IdeaMouseListener extends PageItemComponentListener {
    private final Editor editor;

    public IdeaMouseListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        if (SwingUtilities.isLeftMouseButton(me)) {
            SelectionModel selectionModel = editor.getSelectionModel();
            if (me.getClickCount() == 2 && selectionModel.size() == 1) {
                // The item comes from the selection model, not from the event, so the earlier
                // click that made this single selection decides which idea is used.
                PageItem clickedComp = selectionModel.get(0);
                if (clickedComp instanceof Idea) {
                    Idea idea = (Idea) clickedComp;
                    if (!editor.getActiveBook().isPublished()) {
                        // -- is the outline editor in edit mode
                        if (editor.getOutlineEditorTree(idea.getBooklet().isBook()).isEditing()) {
                            // -- stop editing
                            editor.getOutlineEditorTree(idea.getBooklet().isBook()).stopEditing();
                        }
                    }
                    // -- see if we have clicked on a StudyPoint link or not

                    // transform point to surface coords.
                    Point p = me.getPoint();
                    // The source is cast without a check, so this listener must only be attached
                    // to IdeaComponent instances.
                    IdeaComponent ic = (IdeaComponent) me.getSource();
                    // The link test runs in surface coordinates, so the point is moved from the
                    // component's own space into the surface's.
                    p = SwingUtilities.convertPoint(ic, p, (Component) ic.getSurface());
                    if ((((SwingSurface) ic.getSurface()).getBorderManager().isIdeaLinkPoint(p, idea))) {
                        editor.getPagesHandler().turn(idea.getStudyLink());
                    } else {
                        // -- start a differential editing action
                        IdeaPropertiesDialog ideaDialog = editor.getEditorDialogManager().getIdeaPropertiesDialog();
                        ideaDialog.setIdea(idea);
                        // read-only when idea creation is not permitted
                        if (!Permissions.isIdeaCreationAllowed()) {
                            ideaDialog.setEditable(false);
                        }
                        ideaDialog.setLocationRelativeTo(null);
                        ideaDialog.setVisible(true);

                        // The outline node and the rendered component are refreshed so any change
                        // made through the dialog shows in both views; a null component, not
                        // currently rendered, is skipped.
                        OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(idea.getBooklet());
                        TreeNode node = outlineView.findNodeForObject(idea);
                        outlineView.nodeChanged(node);
                        IdeaComponent component = (IdeaComponent) editor.getSurfaceManager().getRenderedComponent(idea);
                        if (component != null) {
                            component.repaint();
                        }
                    }
                }
            }
        }
    }
}
