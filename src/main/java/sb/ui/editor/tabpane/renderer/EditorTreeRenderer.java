package sb.ui.editor.tabpane.renderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import sb.biz.DrmManager;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/** Tree cell renderer showing item icons, study link and protection markers. */
public class EditorTreeRenderer extends DefaultTreeCellRenderer {

    protected static final Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);

    private static final ImageIcon ideaIcon = createIcon("icn.Tree.Idea");
    private static final ImageIcon textIcon = createIcon("icn.Tree.TextBox");
    private static final ImageIcon pictureIcon = createIcon("image16");
    private static final ImageIcon pictureEmptyIcon = createIcon("image-empty16");
    private static final ImageIcon audioIcon = createIcon("audio16");
    private static final ImageIcon videoIcon = createIcon("video16");
    private static final ImageIcon audioEmptyIcon = createIcon("audio-error16");
    private static final ImageIcon videoEmptyIcon = createIcon("video-error16");

    private static final ImageIcon lineIcon = createIcon("tbr.btn.Line");
    private static final ImageIcon rectIcon = createIcon("tbr.btn.Rectangle");
    private static final ImageIcon ovalIcon = createIcon("tbr.btn.Oval");

    private static final ImageIcon treeRootIcon = createIcon("book_root");
    private static final ImageIcon frontBackIcon = createIcon("icn.OpenBook.Book");

    private static JLabel protectedLabel;
    private static JLabel lockedLabel;
    private static JLabel linkLabel;
    private static Dimension linkSize;

    protected boolean linked;
    private RenderingPane renderingPanel = new RenderingPane();
    private Object highlight;

    static {
        ImageIcon img = LocaleBundle.loadImageIcon("StudyLink");
        int width = img.getIconWidth();
        int height = img.getIconHeight();
        double ratio = 6.0 / height;
        height = (int) Math.round(height * ratio);
        width = (int) Math.round(width * ratio);
        linkLabel = new JLabel(new ImageIcon(img.getImage().
                getScaledInstance(width, height, Image.SCALE_SMOOTH)));
        linkSize = new Dimension(linkLabel.getPreferredSize());

        img = LocaleBundle.loadImageIcon("unlocked");
        width = img.getIconWidth();
        height = img.getIconHeight();
        ratio = 10.0 / height;
        height = (int) Math.round(height * ratio);
        width = (int) Math.round(width * ratio);
        protectedLabel = new JLabel(new ImageIcon(img.getImage().
                getScaledInstance(width, height, Image.SCALE_SMOOTH)));

        img = LocaleBundle.loadImageIcon("locked");
        width = img.getIconWidth();
        height = img.getIconHeight();
        ratio = 10.0 / height;
        height = (int) Math.round(height * ratio);
        width = (int) Math.round(width * ratio);
        lockedLabel = new JLabel(new ImageIcon(img.getImage().
                getScaledInstance(width, height, Image.SCALE_SMOOTH)));
    }

    protected static ImageIcon createIcon(String key) {
        ImageIcon icon = LocaleBundle.loadImageIcon(key);
        if (icon.getIconHeight() > 18 || icon.getIconWidth() > 18) {
            icon = new ImageIcon(icon.getImage().getScaledInstance(18, 18,
                    Image.SCALE_SMOOTH), icon.getDescription());
        }
        return icon;
    }

    /** Constructor. */
    public EditorTreeRenderer() {
        super();
        WidgetManager.localize(this);
    }

    /** Implements TreeCellRenderer. */
    public Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean isSelected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        JComponent c = (JComponent)super.getTreeCellRendererComponent(
                tree, value, isSelected, expanded, leaf, row, hasFocus);
        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();

        String displayText = getTextForValue(userObject);
        ImageIcon icon = getIconForValue(userObject);
        setText(displayText);
        
        setToolTipText(displayText);
        setIcon(icon);

        renderingPanel.removeAll();
        renderingPanel.setOpaque(false);
        renderingPanel.add(c);
        linked = isLinked(userObject);
        if (linked) {
            renderingPanel.add(linkLabel);
            OutlineEditorTree editorTree = (OutlineEditorTree)tree;
            Dimension size = c.getPreferredSize();
            Rectangle region = new Rectangle(new Point(size.width + 2, 0), linkSize);
            editorTree.getStudyLinkRegions().put((PageItem)userObject, region);
        }

        if (isProtected(userObject)) {
            if (isLocked(userObject)) {
                renderingPanel.add(lockedLabel);
            } else {
                renderingPanel.add(protectedLabel);
            }
        }
        renderingPanel.revalidate();
        
        renderingPanel.setHighlight(highlight != null && highlight.equals(userObject));
        
        return renderingPanel;
    }

    public static ImageIcon getIconForValue(Object value) {

        ImageIcon editorIcon = null;
        if (value instanceof Idea) {
            editorIcon = ideaIcon;
        } else if (value instanceof JLabel) {
            JLabel label = (JLabel)value;

            if (label.getName() == null) {
                editorIcon = treeRootIcon;
            } else if ("frontCover".equals(label.getName()) || "appendix".equals(label.getName())
                    || "toc".equals(label.getName()) || "glossary".equals(label.getName())
                    || "backCover".equals(label.getName())) {

                editorIcon = frontBackIcon;
            }
        } else if (value instanceof TextThingy) {
            editorIcon = textIcon;
        } else if (value instanceof GroupThingy) {
            editorIcon = pictureIcon;
        } else if (value instanceof ImageThingy) {
            editorIcon = ((Thingy)value).isEmpty() ? pictureEmptyIcon : pictureIcon;
        } else if (value instanceof MediaThingy) {
            MediaThingy mediaThingy = (MediaThingy)value;
            if (mediaThingy.isAudio()) {
                editorIcon = mediaThingy.isEmpty() ? audioEmptyIcon : audioIcon;
            } else {
                editorIcon = mediaThingy.isEmpty() ? videoEmptyIcon : videoIcon;
            }
        } else if (value instanceof GraphicsThingy) {
            GraphicsThingy graphicsThingy = (GraphicsThingy)value;
            if (graphicsThingy.isLine()) {
                editorIcon = lineIcon;
            } else if (graphicsThingy.isRectangle()) {
                editorIcon = rectIcon;
            } else if (graphicsThingy.isOval()) {
                editorIcon = ovalIcon;
            }
        }
        return editorIcon;
    }

    public static String getTextForValue(Object value) {
        String text = "";
        if (value instanceof Idea) {
            text = ((PageItem)value).getName();
        } else if (value instanceof JLabel) {
            text = ((JLabel)value).getText();
        } else if (value instanceof Thingy) {
            Thingy t = (Thingy)value;
            if (t instanceof TextThingy) {
                t = ((TextThingy)t).getChainTop();
            }
            text = t.getName();
        }
        return text;
    }

    protected static boolean isProtected(Object value) {
        if (value instanceof Thingy) {
            Thingy t = (Thingy)value;
            return !t.getUsagePermission().isPublic();
        }
        return false;
    }

    protected static boolean isLocked(Object value) {
        if (value instanceof Thingy) {
            Thingy t = (Thingy)value;
            return !DrmManager.hasOwnership(t);
        }
        return false;
    }

    protected static boolean isLinked(Object userObject) {
        return (userObject instanceof PageItem)
                && ((PageItem)userObject).getStudyLink() != null;
    }

    public void setHighlight(Object object) {
        this.highlight = object;
    }

    private static class RenderingPane extends JPanel {
        private boolean highlight;

        private RenderingPane() {
            super(new FlowLayout(FlowLayout.LEADING, 2, 0));
        }

        public boolean isHighlight() {
            return highlight;
        }

        public void setHighlight(boolean highlight) {
            this.highlight = highlight;
        }

        public void paint(Graphics g) {
            super.paint(g);
            if (highlight) {
                Dimension size = getSize();
                BasicGraphicsUtils.drawDashedRect(g, 0, 0, size.width, size.height);
            }
        }
    }
}
