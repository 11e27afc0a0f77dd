package sb.ui.editor.tabpane.renderer;

import java.awt.Rectangle;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import sb.biz.Permissions;
import sb.model.Selnovik;
import sb.ui.editor.Editor;

/**
 * OutlineEditorTreeCellEditor. Cell editor for OutlineEditorTree.
 *
 */
public class OutlineEditorTreeCellEditor extends DefaultTreeCellEditor {

    private final Editor editor;

    /**
     * Constructor
     *
     * @param editor Document structure editor.
     * @param tree Reference for Document structure tree.
     * @param renderer Cell renderer instance.
     * @param cellEditor Cell editor instance.
     */
    public OutlineEditorTreeCellEditor(
            Editor editor, JTree tree, EditorTreeRenderer renderer,
            TreeCellEditor cellEditor) {
        super(tree, renderer, cellEditor);
        this.editor = editor;
    }

    /** Starts editing Timer. */
    protected void startEditingTimer() {
        if (timer == null) {
            timer = new Timer(300, this);
            timer.setRepeats(false);
        }
        timer.start();
    }

    /**
     * Implements same method from parent class.
     * Set icon for current renderer.
     */
    protected void determineOffset(JTree tree, Object value, boolean isSelected,
                                   boolean expanded, boolean leaf, int row) {

        super.determineOffset(tree, value, isSelected, expanded, leaf, row);
        if (renderer != null) {
            Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
            editingIcon = EditorTreeRenderer.getIconForValue(userObject);
        }
    }

    /** Implements same method from parent class. */
    protected boolean inHitRegion(int x, int y) {
        if (tree != null) {
            Rectangle bounds = tree.getRowBounds(tree.getClosestRowForLocation(x, y));
            if (bounds != null && x <= bounds.x + offset
                    && offset < bounds.width - 5) {
                return false;
            }
        }
        return true;
    }

    /** Implements same method from parent class. */
    protected boolean canEditImmediately(EventObject event) {
        Selnovik selnovik = editor.getActiveBook();
        return !selnovik.isPublished() && super.canEditImmediately(event);
    }

    /** Implements same method from parent class. */
    public boolean isCellEditable(EventObject event) {
        return Permissions.isBookEditingAllowed() && super.isCellEditable(event);
    }
}
