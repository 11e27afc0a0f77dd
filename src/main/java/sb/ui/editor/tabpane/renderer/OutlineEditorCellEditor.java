package sb.ui.editor.tabpane.renderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.DefaultPageItem;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.util.MaxLengthDocument;
import sb.widget.WidgetManager;

/**
 * Text field cell editor for renaming items in the document structure tree.
 *
 */
public class OutlineEditorCellEditor extends JTextField implements TreeCellEditor {

    /**
     * Document Structure editor.
     */
    protected final Editor editor;
    /**
     * Object under the edit.
     */
    protected Object currData;
    /**
     * Reference for Document structure tree.
     */
    protected JTree tree;
    /**
     * Cell editor listeners.
     */
    protected List<CellEditorListener> listeners = new ArrayList<CellEditorListener>();

    /**
     * Constructor for OutlineEditorCellEditor class.
     *
     * @param editor Document structure editor.
     * @param tree Reference for Document structure tree.
     */
    public OutlineEditorCellEditor(Editor editor, JTree tree) {
        this(editor, tree, "", 5);
    }

    /**
     * Constructor for OutlineEditorCellEditor class.
     *
     * @param editor Document structure editor.
     * @param tree Reference for Document structure tree.
     * @param s Default text for <code>JTextField</code>.
     */
    public OutlineEditorCellEditor(Editor editor, JTree tree, String s) {
        this(editor, tree, s, 5);
    }

    /**
     * Constructor for OutlineEditorCellEditor class.
     *
     * @param editor Document structure editor.
     * @param tree Reference for Document structure tree.
     * @param w <code>JTextField</code> column length.
     */
    public OutlineEditorCellEditor(Editor editor, JTree tree, int w) {
        this(editor, tree, "", w);
    }

    /**
     * Constructor for OutlineEditorCellEditor class.
     *
     * @param editor Document structure editor.
     * @param tree Reference for Document structure tree.
     * @param s Default text for <code>JTextField</code>.
     * @param w <code>JTextField</code> column length.
     */
    public OutlineEditorCellEditor(Editor editor, JTree tree, String s, int w) {
        super(s, w);
        this.editor = editor;
        this.tree = tree;
        setDocument(new MaxLengthDocument(100));
        setBorder(UIManager.getBorder("Tree.editorBorder"));
        addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                if (stopCellEditing()) {
                    fireEditingStopped();
                }
            }
        });
        WidgetManager.localize(this);
    }

    /**
     * Implementation of CellEditor.cancelCellEditing().
     */
    public void cancelCellEditing() {
        setText("");
    }

    /**
     * Implementation of CellEditor.stopCellEditing().
     */
    public boolean stopCellEditing() {
        try {
            String newText = getText();
            if (newText == null || newText.trim().length() == 0 || tree.getSelectionPaths() == null) {
                return false;
            }

            editor.getTraversalPolicy().setReordering(true);

            OutlineEditorTreeModel model = (OutlineEditorTreeModel)tree.getModel();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();

            if (root.getUserObject() != null && root.getUserObject().equals(currData)) {
                ((JLabel)currData).setText(newText);
                editor.getActiveBook().setTitle(newText);
                editor.refreshTitle();
                editor.refreshShellBar();
                model.nodeChanged(root);
            } else if (currData instanceof TextThingy) {
                TextThingy thingy = ((TextThingy)currData).getChainTop();
                thingy.setName(newText);
                while (thingy != null) {
                    model.nodeChanged(model.findNodeForObject(thingy));
                    thingy = thingy.getLinkChild();
                }
            } else if (currData instanceof DefaultPageItem) {
                ((PageItem)currData).setName(newText);
            }

            fireEditingStopped();

            editor.getTraversalPolicy().setReordering(false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Implementation of CellEditor.getCellEditorValue().
     */
    public Object getCellEditorValue() {
        return currData;
    }

    /**
     * Implementation of CellEditor.isCellEditable().
     *
     * @param eo Event object.
     */
    public boolean isCellEditable(EventObject eo) {
        if (!Permissions.isBookEditingAllowed()) {
            return false;
        }

        Selnovik selnovik = editor.getActiveBook();
        if (!DrmManager.isEditable(selnovik)) {
            return false;
        }

        boolean editable = false;
        DefaultMutableTreeNode node = null;
        if (eo == null) {
            node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        } else if (eo instanceof MouseEvent) {
            MouseEvent me = (MouseEvent)eo;
            TreePath path = tree.getClosestPathForLocation(me.getX(), me.getY());
            if (path != null) {
                node = (DefaultMutableTreeNode)path.getLastPathComponent();
            }
        }
        if (node != null) {
            editable = tree.getModel().getRoot().equals(node)
                    || !(node.getUserObject() instanceof JLabel);
            if (node.getUserObject() instanceof Idea) {
                editable &= Permissions.isIdeaCreationAllowed();
            }
        }
        return editable;
    }

    /**
     * Implementation of CellEditor.shouldSelectCell().
     *
     * @param eo Event object.
     */
    public boolean shouldSelectCell(EventObject eo) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                selectAll();
            }
        });
        return true;
    }

    /**
     * Implementation of CellEditor.addCellEditorListener().
     *
     * @param cel Cell Editor listener.
     */
    public void addCellEditorListener(CellEditorListener cel) {
        listeners.add(cel);
    }

    /**
     * Implementation of CellEditor.removeCellEditorListener().
     *
     * @param cel Cell Editor listener.
     */
    public void removeCellEditorListener(CellEditorListener cel) {
        listeners.remove(cel);
    }

    /**
     * Indicates that editing was stopped.
     */
    protected void fireEditingStopped() {
        if (listeners.size() > 0) {
            ChangeEvent ce = new ChangeEvent(this);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).editingStopped(ce);
            }
        }
    }

    /**
     * Implementation of TreeCellEditor.getTreeCellEditorComponent().
     *
     * @param tree Document structure tree.
     * @param value Object to edit.
     * @param isSelected Is object selected.
     * @param expanded Is tree node expanded.
     * @param leaf Is node leaf.
     * @param row Tree row number.
     */
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        currData = ((DefaultMutableTreeNode)value).getUserObject();
        if (currData instanceof JLabel && ((Component)currData).getName() == null) {
            setText(((JLabel)currData).getText());
        } else if (currData instanceof TextThingy) {
            TextThingy t = ((TextThingy)currData).getChainTop();
            setText(t.getName());
        } else if (currData instanceof DefaultPageItem) {
            setText(((PageItem)currData).getName());
        }
        return this;
    }
}
