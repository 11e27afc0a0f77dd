/*
 * Runs Select All on a target chosen from context: the whole text of the active textbox or of a
 * lone selected text thingy, every item in the outline tree that fired the event, or every item on
 * the focused page surface. One shared instance is cached in a static field through getInstance.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.model.BookletType;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.textbox.Textbox;
import sb.util.SEditorPane;
import sb.util.comparator.ZOrderComparator;

public class SelectAllAction extends SBAction {

    private final Editor editor;

    /**
     * Holds one instance only, tied to the editor it was last created for.
     */
    static SelectAllAction selectAllAction;

    /**
     * The default SBAction constructor loads name, mnemonic and icon from getActionKey during this
     * call, before editor is assigned.
     */
    protected SelectAllAction(Editor editor) {
        this.editor = editor;
    }

    public static SelectAllAction getInstance(Editor editor) {
        // A different editor replaces the cached instance, so asking for editor A, then B, then A
        // builds three objects.
        if (selectAllAction == null || selectAllAction.editor != editor) {
            selectAllAction = new SelectAllAction(editor);
        }

        return selectAllAction;
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Edit.SelectAll";
    }

    public void actionPerformed(final ActionEvent e) {
        // Text selection wins when the event comes from a TextboxPane, or when a book is open and
        // a textbox is active.
        if (e.getSource() instanceof TextboxPane ||
                (editor.getActiveBook() != null && editor.getActiveTextbox() != null)) {
            selectInTextBox();
        } else if (editor.getActiveBook() == null && editor.getSelectionModel().size() == 1
                && editor.getSelectionModel().get(0) instanceof TextThingy) {
            if (editor.getSelectionModel().get(0) instanceof TextThingy) {
                // With no book open and one selected text thingy, its rendered Textbox is made
                // active only for the selection call, then the previous active textbox, possibly
                // null, is restored.
                Textbox lastActive = editor.getActiveTextbox();
                Textbox tb = (Textbox) editor.getSurfaceManager().getRenderedComponent(editor.getSelectionModel().get(0));
                editor.setActiveTextbox(tb);
                selectInTextBox();
                editor.setActiveTextbox(lastActive);
            }
        } else {
            // Tree and page selection run later on the event queue, so the focus checks in
            // selectOnPages see focus as it stands at that time.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (e.getSource() instanceof OutlineEditorTree) {
                        selectInTree((OutlineEditorTree) e.getSource());
                    } else {
                        selectOnPages();
                    }
                }
            });
        }
    }

    protected void selectInTextBox() {
        Textbox textbox = editor.getActiveTextbox();
        if (textbox != null) {
            // A linked textbox selects the whole chain through the chain's shared editor pane, not
            // only its own part.
            if (textbox.getChain() != null) {
                textbox.getChain().selectAll();
                SEditorPane pane = textbox.getChain().getEditorPane();
                // Forcing the selection visible shows the highlight even when the pane's caret
                // would otherwise hide it.
                pane.getCaret().setSelectionVisible(true);
                pane.repaint();
            } else {
                SEditorPane pane = textbox.getTextPane();
                pane.selectAll();
                pane.getCaret().setSelectionVisible(true);
                pane.repaint();
            }
        }
    }

    protected void selectOnPages() {
        Surface targetSurface = null;
        // Surfaces are tried in fixed order and the first that has focus wins; if none does, the
        // surface holding the keyboard focus owner is used.
        if (editor.getSurfaceManager().getBookTableTopSurface().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getBookTableTopSurface();
        } else if (editor.getSurfaceManager().getEastBookPageSurface().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getEastBookPageSurface();
        } else if (editor.getSurfaceManager().getWestBookPageSurface().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getWestBookPageSurface();
        } else if (editor.getStudyGuidePanel().getStudyGuideSurface().hasFocus()) {
            targetSurface = editor.getStudyGuidePanel().getStudyGuideSurface();
        } else if (editor.getSurfaceManager().getBookTableTopSurfaceFS().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
        } else if (editor.getSurfaceManager().getEastBookPageSurfaceFS().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getEastBookPageSurfaceFS();
        } else if (editor.getSurfaceManager().getWestBookPageSurfaceFS().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getWestBookPageSurfaceFS();
        } else if (editor.getSurfaceManager().getStudyGuideSurfaceFS().hasFocus()) {
            targetSurface = editor.getSurfaceManager().getStudyGuideSurfaceFS();
        } else {
            Object fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (fo instanceof Component) {
                targetSurface = SwingSurface.getSurfaceForComponent((Component) fo);
            }
        }
        if (targetSurface != null) {
            Collection<PageItemComponent> components = targetSurface.getPageItemComponents();
            // Selection events stay off while items are added one by one and are turned back on
            // once every item is selected.
            editor.getSelectionModel().setDisableEvents(true);
            editor.getSelectionModel().deselectAll();

            List<PageItem> pageItems = new LinkedList<PageItem>();
            for (PageItemComponent component : components) {
                pageItems.add(component.getPageItem());
            }
            // Items are ordered by the reverse of the page item z-order comparator before they are
            // selected.
            Collections.sort(pageItems, Collections.reverseOrder(ZOrderComparator.getPageItemSorder()));
            for (PageItem pageItem : pageItems) {
                // A surface without a page selects nothing, although the earlier deselectAll has
                // already cleared the selection.
                if (targetSurface.getPage() != null) {
                    editor.getSelectionModel().select(pageItem, targetSurface.getPage());
                }
            }

            editor.getSelectionModel().setDisableEvents(false);
            ((Component) targetSurface).repaint();
        }
    }

    private void selectInTree(OutlineEditorTree tree) {
        Collection<PageItem> pageItems = new LinkedList<PageItem>();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // The root's user object carries a BookletType client property; BOOK takes the book
        // content, any other value takes the study guide. This path expects an active book.
        Object type = ((JComponent) root.getUserObject()).getClientProperty("BookletType");
        if (type.equals(BookletType.BOOK)) {
            pageItems.addAll(editor.getActiveBook().getContent().getAllThingies());
            pageItems.addAll(editor.getActiveBook().getContent().getIdeas());
        } else {
            pageItems.addAll(editor.getActiveBook().getStudyGuide().getAllThingies());
            pageItems.addAll(editor.getActiveBook().getStudyGuide().getIdeas());
        }
        // The tree is fully expanded before items are selected.
        tree.expandAll();

        editor.getSelectionModel().setDisableEvents(true);

        for (PageItem pageItem : pageItems) {
            // Each item is selected together with the page that holds it, looked up through the
            // pages handler.
            Page page = editor.getPagesHandler().getPageFor(pageItem);
            editor.getSelectionModel().select(pageItem, page);
        }

        editor.getSelectionModel().setDisableEvents(false);
    }

}
