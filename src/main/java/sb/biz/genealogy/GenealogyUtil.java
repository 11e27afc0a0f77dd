package sb.biz.genealogy;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import sb.model.BookMetadata;
import sb.model.SelnovikUser;
import sb.ui.editor.BookLabel;

/**
 * Helpers for a book's genealogy tree.
 */
public class GenealogyUtil {

    /**
     * Replaces the book metadata held by each node with its {@link BookLabel}
     * for the user. Needs a transaction.
     */
    public static void convert(DefaultMutableTreeNode root, SelnovikUser user) {
        // Breadth-first over every node, the root included.
        Enumeration<?> nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // Nodes that already hold a label are skipped, so converting twice changes nothing.
            if (node.getUserObject() instanceof BookMetadata) {
                node.setUserObject(BookLabel.create((BookMetadata) node.getUserObject(), user));
            }
        }
    }

    /**
     * @return the path to the first node holding an object equal to
     *         userObject, or null
     */
    public static TreePath findNode(DefaultMutableTreeNode root, Object userObject) {
        Enumeration<?> nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // userObject must not be null. Breadth-first order means the shallowest match wins.
            if (userObject.equals(node.getUserObject())) {
                return new TreePath(node.getPath());
            }
        }
        return null;
    }
}
