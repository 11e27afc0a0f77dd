package sb.biz.genealogy;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import sb.ui.editor.BookLabel;

/**
 * Renders the genealogy tree's book labels with their icons; the book the
 * dialog shows is drawn in bold.
 */
public class GenRenderer extends DefaultTreeCellRenderer {
    private String selectedID;

    /** @param selectedID book code of the book to emphasize */
    public void setSelectedID(String selectedID) {
        this.selectedID = selectedID;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the text, colours and default icon first. The icon and font are
        // overridden below.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Every tree value must be a DefaultMutableTreeNode.
        Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
        // The renderer is one component reused for every row, so the font is reset each time.
        // Otherwise a bold row would leave the following rows bold.
        Font font = tree.getFont();
        if (userObject instanceof BookLabel) {
            BookLabel label = (BookLabel) userObject;
            setIcon(label.getIcon());
            // With no selected id set, equals(null) is false and no row is bold.
            if (label.getBm().getBookCode().equals(selectedID)) {
                font = font.deriveFont(Font.BOLD);
            }
        }
        setFont(font);
        return this;
    }
}
