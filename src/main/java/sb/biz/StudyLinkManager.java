/*
 * Tracks one page item chosen as the source of a study link and decides whether a target, picked
 * from an outline tree or from a component on a page surface, may be linked to it. A target must
 * be in the same Selnovik but in a booklet of a different type, must have no study link yet, must
 * not be repeating, and must match the source in being or not being a Thingy. It also chooses the
 * surface insert tool for the source's kind, clears the source and the study-link tool, and breaks
 * a link on both ends while returning an undoable edit.
 */
package sb.biz;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.GraphicsThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceTool;
import sb.ui.undo.edits.StudyLinkEdit;

public class StudyLinkManager {

    protected Editor editor;
    /**
     * Source of the link in progress; null means no link is being made, and both
     * isStudyLinkAllowed variants then return false.
     */
    private PageItem linkableItem;


    public StudyLinkManager(Editor editor) {
        this.editor = editor;
    }

    /**
     * Leaves editor null, so resetTool and breakLink only work on instances built with the other
     * constructor.
     */
    public StudyLinkManager() {
    }

    public PageItem getLinkableItem() {
        return linkableItem;
    }

    public void setLinkableItem(PageItem item) {
        this.linkableItem = item;
    }

    /**
     * Tree variant: the target node is the one under the mouse, or the tree's current selection
     * when me is null. The model must be an OutlineEditorTreeModel, because the target booklet is
     * taken from the model and not from the node.
     */
    public boolean isStudyLinkAllowed(JTree tree, MouseEvent me) {
        if (linkableItem == null) return false;

        OutlineEditorTreeModel model = (OutlineEditorTreeModel)tree.getModel();

        Selnovik sourceBook = linkableItem.getBooklet().getSelnoVik();
        Selnovik targetBook = model.getBooklet().getSelnoVik();

        // can not link to page item from other selnovik
        if (!sourceBook.equals(targetBook)) return false;

        BookletType sourceType = linkableItem.getBooklet().getType();
        BookletType targetType = model.getBooklet().getType();

        if (sourceType.equals(targetType)) return false;

        TreePath treePath = me == null ? tree.getSelectionPath() : tree.getPathForLocation(me.getX(), me.getY());
        if (treePath == null) return false;

        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();

        Object obj = treeNode.getUserObject();
        if (obj instanceof PageItem) {
            if (obj instanceof Thingy && ((Thingy)obj).isRepeating()) return false;
            // The XOR is true when exactly one side is a Thingy, so after negation a Thingy links
            // only to a Thingy and a non-Thingy only to a non-Thingy. For example, a Thingy source
            // and a non-Thingy target give true ^ false = true, which is negated to false.
            return ((PageItem)obj).getStudyLink() == null && !(obj instanceof Thingy ^ linkableItem instanceof Thingy);
        }

        return false;
    }

    /**
     * Surface variant: a Surface target gives only a page and booklet and keeps sameType true,
     * because there is no item to compare. A PageItemComponent or TextboxPane gives its page item,
     * and any other component is refused.
     */
    public boolean isStudyLinkAllowed(Object component) {
        if (linkableItem == null) return false;

        Page page;
        Booklet booklet;
        BookletType sourceType;
        BookletType targetType;
        Selnovik sourceBook;
        Selnovik targetBook = null;
        boolean sameType = true;

        // deduce type based on component class
        if (component instanceof Surface) {
            page = ((Surface)component).getPage();
            booklet = ((Surface)component).getPage().getBooklet();
            if (booklet != null) targetBook = booklet.getSelnoVik();
        }
        else {
            PageItem pageItem = null;

            if (component instanceof PageItemComponent) {
                pageItem = ((PageItemComponent)component).getPageItem();
            }
            else if (component instanceof TextboxPane) {
                pageItem = ((TextboxPane)component).getTextbox().getPageItem();
            }

            if (pageItem == null) return false;

            if (pageItem instanceof Thingy) {
                // A grouped Thingy is judged by its group, so the repeating check and the
                // existing-link check apply to the group rather than to the member.
                if (((Thingy)pageItem).getGroupThingy() != null) pageItem = ((Thingy)pageItem).getGroupThingy();
                if (((Thingy)pageItem).isRepeating()) return false;
            }

            if (pageItem.getStudyLink() != null) return false;

            page = pageItem.getPage();
            booklet = pageItem.getBooklet();
            if (booklet != null) targetBook = booklet.getSelnoVik();
            // getStudyLink is already known to be null at this point, so only the Thingy XOR test
            // decides sameType.
            sameType = pageItem.getStudyLink() == null && !(pageItem instanceof Thingy ^ linkableItem instanceof Thingy);
        }

        sourceBook = linkableItem.getBooklet().getSelnoVik();

        // can not link to page item from other selnovik
        if (targetBook == null || !sourceBook.equals(targetBook)) return false;

        sourceType = linkableItem.getBooklet().getType();
        targetType = booklet.getType();

        // can not link to item with exactly same type
        if (linkableItem instanceof Idea) {
            return page != null && page.getPageType().isContentTypePage()
                    && !sourceType.equals(targetType) && sameType;
        }
        else {
            return !sourceType.equals(targetType) && sameType;
        }
    }

    /**
     * Maps the source's class to an insert tool, testing in order, so an item matching an earlier
     * instanceof gets that branch's tool. A GraphicsThingy whose graphic type is not 7, 8 or 9
     * yields null. Media type 1 gives audio and any other media type gives video, and a null or
     * unlisted source falls back to INSERT_TEXT.
     */
    public SurfaceTool detectLinkTool() {
        SurfaceTool tool = null;
        if (linkableItem instanceof Idea) {
            tool = SurfaceTool.INSERT_IDEA;
        }
        else if (linkableItem instanceof TextThingy) {
            tool = SurfaceTool.INSERT_TEXT;
        }
        else if (linkableItem instanceof ImageThingy) {
            tool = SurfaceTool.INSERT_IMAGE;
        }
        else if (linkableItem instanceof GraphicsThingy) {
            switch (((GraphicsThingy)linkableItem).getGraphicType()) {
                case 7:
                    tool = SurfaceTool.INSERT_LINE;
                    break;
                case 8:
                    tool = SurfaceTool.INSERT_RECTANGLE;
                    break;
                case 9:
                    tool = SurfaceTool.INSERT_OVAL;
                    break;
            }
        }
        else if (linkableItem instanceof MediaThingy) {
            if (((MediaThingy)linkableItem).getMediaType() == 1) {
                tool = SurfaceTool.INSERT_AUDIO;
            }
            else {
                tool = SurfaceTool.INSERT_VIDEO;
            }
        }
        else {
            tool = SurfaceTool.INSERT_TEXT;
        }

        return tool;
    }

    /**
     * Accepts any object; only one equal to the current source triggers resetTool.
     */
    public void checkTool(Object pageItem) {
        if (linkableItem != null && linkableItem.equals(pageItem)) resetTool();
    }

    /**
     * Clears the source, but turns off the editor's tool only while it is the study-link tool, so
     * any other tool that is active stays active.
     */
    public void resetTool() {
        linkableItem = null;

        if (editor.getSurfaceManager().getActiveTool() != null
                && editor.getSurfaceManager().getActiveTool().equals(SurfaceTool.STUDY_LINK)) {
            editor.setActiveTool(null);
        }
    }

    /**
     * Clears the link on both ends and repaints the partner's surface if the partner is rendered.
     * It then refreshes the outline tree that isBook selects for the partner's booklet. Returns
     * null when the item had no link, leaving nothing to undo.
     */
    public UndoableEdit breakLink(PageItem pageItem) {
        UndoableEdit edit = null;

        PageItem link = pageItem.getStudyLink();
        if(link != null) {
            link.setStudyLink(null);
            pageItem.setStudyLink(null);
            PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(link);
            if (comp != null) {
                ((Component)comp.getSurface()).repaint();
            }
            if(link.getBooklet() != null)
                editor.getOutlineEditorTree(link.getBooklet().isBook()).updateCellRenderers();
            edit = new StudyLinkEdit(editor, pageItem, link, false);
        }
        return edit;
    }
}
