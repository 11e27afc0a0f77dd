package sb.biz;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

import sb.model.Booklet;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;

/**
 * Keeps the outline view model of every booklet of the open books.
 */
public class ViewManager {
    protected final Editor editor;
    /**
     * Keyed by identity, so two equal but distinct Booklet objects keep separate models, and a
     * lookup needs the very instance that was added.
     */
    private final Map<Booklet, OutlineEditorTreeModel> outlineViews =
            new IdentityHashMap<Booklet, OutlineEditorTreeModel>();

    public ViewManager(Editor editor) {
        this.editor = editor;
    }

    /** Creates the views of a booklet that was opened or added. */
    public void addViewSet(Booklet booklet) {
        // Replaces any earlier model of the same booklet. The new model starts from a root node
        // holding a blank label.
        outlineViews.put(booklet, new OutlineEditorTreeModel(booklet,
                new DefaultMutableTreeNode(new JLabel())));
    }

    /** Drops the views of both booklets of a closed book. */
    public void removeViewSet(Selnovik selnovik) {
        // Removing a key that is absent does nothing, so a book whose content has no views is
        // fine.
        outlineViews.remove(selnovik.getContent());
        // A book may have no study guide.
        if (selnovik.getStudyGuide() != null) {
            outlineViews.remove(selnovik.getStudyGuide());
        }
    }

    /** @return the booklet's outline model, or null if it has no views */
    public OutlineEditorTreeModel getOutlineView(Booklet booklet) {
        return outlineViews.get(booklet);
    }
}
