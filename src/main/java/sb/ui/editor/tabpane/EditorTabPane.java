/*
 * A tabbed pane with three tabs: an outline editor, plus keyword and weblink tables. The outline
 * editor shows a book's content tree and its study guide tree side by side in a split pane.
 * setBook first saves the outgoing book's expansion state, then loadBookIntoTree rebuilds the
 * panel and both trees from the ViewManager's outline models and restores expansion. Expansion is
 * kept per Booklet in `expanded`, as lists of PageItems or marker objects, so it survives
 * rebuilding and switching between open books. refreshOutlineEditor rebuilds both models in place
 * and reapplies the editor's selection and expansion while the selection handler is detached.
 */
package sb.ui.editor.tabpane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import sb.biz.ViewManager;
import sb.datatransfer.OutlineEditorTransferHandler;
import sb.model.Booklet;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.ui.action.OESelectionHandler;
import sb.ui.editor.Editor;
import sb.ui.editor.ViewModeToolbar;
import sb.ui.editor.outline.OEKeyListener;
import sb.ui.editor.outline.OEMouseHandler;
import sb.ui.editor.outline.OEViewModeListener;
import sb.ui.editor.outline.OutlineEditorSelectionModelListener;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.editor.tabpane.renderer.EditorTreeRenderer;
import sb.ui.editor.tabpane.renderer.OutlineEditorCellEditor;
import sb.ui.editor.tabpane.renderer.OutlineEditorTreeCellEditor;
import sb.ui.surface.SelectionModel;
import sb.widget.STabbedPane;
import sb.widget.WidgetManager;

public class EditorTabPane extends STabbedPane {

    private final Editor editor;

    // Markers for expanded nodes that carry no PageItem
    private static final Object ROOT = new Object();
    /**
     * Stands for the root's last child when that node carries no PageItem; restoreExpandedNodes
     * turns it back into root.getLastChild().
     */
    private static final Object BC = new Object();
    /**
     * Stands for the root's first child when that node carries no PageItem; it is checked before
     * BC, so a single non-PageItem child is saved as FC.
     */
    private static final Object FC = new Object();

    /**
     * Positions in the tab order built by addTabs, which also uses them as indexes into its tabs
     * array.
     */
    public static final int IDX_OUTLINE_EDITOR = 0;
    public static final int IDX_KEYWORDS = 1;
    public static final int IDX_WEBLINKS = 2;

    public static final int STUDY_GUIDE_DEFAULT_WIDTH = 500;

    private final WeblinkTabPane weblinkTabPane;
    private final KeywordTabPane keywordTabPane;

    /**
     * Book currently shown; null until the first setBook. createTrees, saveExpandedNodes and
     * restoreExpandedNodes dereference it without a check, so they need setBook to have run.
     */
    private Selnovik selnovik;

    /**
     * Holds bookTree and sits on the right of outlineSplitPane; pnlStudyGuideTree holds the study
     * guide tree on the left.
     */
    private JPanel pnlBookTree = new JPanel();
    private JPanel pnlStudyGuideTree = new JPanel();
    private JPanel outlineEditorPanel = new JPanel();

    private final OutlineEditorTransferHandler outlineEditorTransferHandler;

    /**
     * Null until createTrees runs. buildTree reuses an existing instance, so each tree keeps the
     * listeners createTree attached. studyGuideTree and studyGuideModel stay null for a book
     * without a study guide.
     */
    private OutlineEditorTree bookTree;
    private OutlineEditorTree studyGuideTree;
    private OutlineEditorTreeModel bookModel;
    private OutlineEditorTreeModel studyGuideModel;
    private final ViewManager viewManager;

    protected OESelectionHandler selectionHandler;
    /**
     * Saved expansion per Booklet. Entries outlive book switches and are dropped only by
     * removeExpandedState or clearNonExistingBooklets.
     */
    protected Map<Booklet, ViewData> expanded = new HashMap<Booklet, ViewData>();

    protected ViewModeToolbar viewModeToolbar;
    /**
     * Study guide on the left, book on the right; continuous layout is turned off below, so the
     * trees are laid out again only when a divider drag ends.
     */
    protected JSplitPane outlineSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

    protected OEMouseHandler mouseHandler;

    public EditorTabPane(Editor editor, ViewManager viewManager, OutlineEditorTransferHandler th) {
        this.editor = editor;
        this.viewManager = viewManager;
        this.outlineEditorTransferHandler = th;
        this.selectionHandler = new OESelectionHandler(editor);

        weblinkTabPane = new WeblinkTabPane(editor);
        keywordTabPane = new KeywordTabPane(editor);

        viewModeToolbar = new ViewModeToolbar(editor);
        viewModeToolbar.setFloatable(false);

        // The same listener follows toolbar mode changes and, through the component listener added
        // below, resizes of the split pane.
        OEViewModeListener viewModeListener = new OEViewModeListener(this, viewModeToolbar);
        viewModeToolbar.addListener(viewModeListener);

        outlineSplitPane.addComponentListener(viewModeListener);
        outlineSplitPane.setContinuousLayout(false);

        mouseHandler = new OEMouseHandler(editor);

        // addTabs places the toolbar and the keyword and weblink panes, so it must run after they
        // are created; no tree exists until setBook.
        addTabs();
        setVisible(true);
    }

    /**
     * Keeps the current preferred height and sets only the widths. For example, a preferred size
     * of 200x120 with (0, 300) gives a minimum of 0x120 and a preferred size and size of 300x120.
     */
    private static void initTabSize(JComponent tab, int minWidth, int prefWidth) {
        Dimension d = tab.getPreferredSize();
        tab.setMinimumSize(new Dimension(minWidth, d.height));
        tab.setPreferredSize(new Dimension(prefWidth, d.height));
        tab.setSize(new Dimension(prefWidth, d.height));
    }

    private JScrollPane createKeywordPane() {
        JScrollPane result = new JScrollPane(keywordTabPane);
        // Taking the background from the "EditorPane.background" UI default makes the empty area
        // below the table match editor panes.
        result.getViewport().setBackground(UIManager.getColor("EditorPane.background"));
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        return result;
    }

    private JScrollPane createWeblinkPane() {
        JScrollPane result = new JScrollPane(weblinkTabPane);
        result.getViewport().setBackground(UIManager.getColor("EditorPane.background"));
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        return result;
    }

    private JPanel createStudyGuidePanelToRemove() {
        JPanel tabStudyGuide = WidgetManager.getPanel();
        tabStudyGuide.setLayout(new BorderLayout());
        JPanel result = WidgetManager.getPanel();
        result.setLayout(new BorderLayout());
        result.add(WidgetManager.getTextLabel("tbp.vti.StudyGuide"),
                BorderLayout.NORTH);
        result.add(tabStudyGuide, BorderLayout.CENTER);
        return result;
    }

    /**
     * Each tab gets a minimum width of 0 and a preferred width of 300, so the tab pane can be
     * narrowed completely.
     */
    private JComponent[] addTabs() {
        JComponent[] tabs = new JComponent[3];
        fillOutlineEditorPanel(outlineEditorPanel);

        tabs[IDX_OUTLINE_EDITOR] = outlineEditorPanel;
        tabs[IDX_KEYWORDS] = createKeywordPane();
        tabs[2] = createWeblinkPane();

        initTabSize(tabs[IDX_OUTLINE_EDITOR], 0, 300);
        initTabSize(tabs[IDX_KEYWORDS], 0, 300);
        initTabSize(tabs[2], 0, 300);

        addTab(tabs[IDX_OUTLINE_EDITOR], "tbp.vti.OutlineEditor");
        addTab(tabs[IDX_KEYWORDS], "tbp.vti.Keywords");
        addTab(tabs[2], "tbp.vti.WebLinks");

        return tabs;
    }    
   
    public KeywordTabPane getKeywordPane() {
        return keywordTabPane;
    }

    public WeblinkTabPane getWeblinkPane() {
        return weblinkTabPane;
    }

    /**
     * true gives the book tree; false gives the study guide tree, which is null when the book has
     * none or before setBook.
     */
    public OutlineEditorTree getOutlineEditorTree(boolean content) {
        return content ? bookTree : studyGuideTree;
    }

    /**
     * Runs again on every loadBookIntoTree. setting the split components replaces the previous
     * scroll panes, and removeAll empties the container before the toolbar and split pane are
     * added again.
     */
    private void fillOutlineEditorPanel(JPanel container) {
        JLabel outlineLabel = WidgetManager.getTextLabel("tbp.vti.OutlineEditor");
        JPanel topPanel = new JPanel(new GridLayout(1,2));
        topPanel.add(outlineLabel);

        pnlBookTree.setLayout(new BorderLayout());
        pnlBookTree.setBorder(null);

        pnlStudyGuideTree.setLayout(new BorderLayout());
        pnlStudyGuideTree.setBorder(null);
        
        JScrollPane spnOE = WidgetManager.getScrollPane(pnlBookTree);
        spnOE.setBorder(new EmptyBorder(0, 0, 0, 0));
        outlineSplitPane.setRightComponent(spnOE);

        spnOE = WidgetManager.getScrollPane(pnlStudyGuideTree);
        spnOE.setBorder(new EmptyBorder(0, 0, 0, 0));
        outlineSplitPane.setLeftComponent(spnOE);

        container.removeAll();
        container.setLayout(new BorderLayout());
        container.add(viewModeToolbar, BorderLayout.NORTH);
        container.add(outlineSplitPane, BorderLayout.CENTER);
    }

    /**
     * Requires selnovik to be set. The study guide tree is built only when the book has one, so
     * studyGuideTree and studyGuideModel are null when the book has none.
     */
    private void createTrees() {
        // updateSelectionListener runs last, so the selection listeners are bound to the trees and
        // models that were just built.
        bookTree = buildTree(selnovik.getContent());
        bookModel = (OutlineEditorTreeModel) bookTree.getModel();
        pnlBookTree.removeAll();
        pnlBookTree.add(bookTree);

        if (selnovik.getStudyGuide() != null) {
            createStudyguideTree();
        } else {
            studyGuideTree = null;
            studyGuideModel = null;
            pnlStudyGuideTree.removeAll();
            // Revalidate and repaint make the left side visibly empty when the new book has no
            // study guide.
            pnlStudyGuideTree.revalidate();
            pnlStudyGuideTree.repaint();
        }
        updateSelectionListener();
    }

    /**
     * Public so a study guide can be shown after the book was loaded; it re-registers the
     * selection listeners to include the new tree.
     */
    public void createStudyguideTree() {
        studyGuideTree = buildTree(selnovik.getStudyGuide());
        studyGuideModel = (OutlineEditorTreeModel) studyGuideTree.getModel();
        pnlStudyGuideTree.removeAll();
        pnlStudyGuideTree.add(studyGuideTree);
        updateSelectionListener();
    }

    /**
     * The book or study guide slot is chosen by booklet.isBook(). An existing tree is reused and
     * only rebound to the model from viewManager. After binding, study link regions are cleared
     * and the model regenerates its nodes from the booklet and fires a title change.
     */
    protected OutlineEditorTree buildTree(Booklet booklet) {
        OutlineEditorTreeModel bookletTreeModel = viewManager.getOutlineView(booklet);
        OutlineEditorTree tree = booklet.isBook() ? bookTree : studyGuideTree;
        if (tree == null) {
            tree = createTree(bookletTreeModel);
        }
        bookletTreeModel.addPropertyChangeListener(tree);
        tree.setModel(bookletTreeModel);
        tree.getStudyLinkRegions().clear();
        bookletTreeModel.createTreeFromBook();
        bookletTreeModel.bookTitleChanged();

        return tree;
    }

    /**
     * Builds a tree with the selection handler, renderer, cell editors, mouse and key listeners;
     * buildTree calls it only when no tree exists for that slot.
     */
    protected OutlineEditorTree createTree(OutlineEditorTreeModel editorTreeModel) {
        OutlineEditorTree target = new OutlineEditorTree(editor, editorTreeModel, outlineEditorTransferHandler);

        // A toggle click count of 0 stops mouse clicks from expanding or collapsing nodes.
        target.setToggleClickCount(0);
        target.addTreeSelectionListener(selectionHandler);

        OutlineEditorCellEditor cellEditor = new OutlineEditorCellEditor(editor, target);
        EditorTreeRenderer renderer = new EditorTreeRenderer();
        target.setCellRenderer(renderer);
        target.setCellEditor(new OutlineEditorTreeCellEditor(editor, target, renderer,
                cellEditor));

        target.setShowsRootHandles(false);
        // When editing is interrupted, for example by a selection change, the edit is committed
        // instead of cancelled.
        target.setInvokesStopCellEditing(true);

        target.setEditable(true);
        target.addMouseListener(mouseHandler);
        target.addMouseMotionListener(mouseHandler);    	
        target.addKeyListener(new OEKeyListener());
        return target;
    }

    /**
     * Leaves the outline tab empty until loadBookIntoTree refills it.
     */
    public void refreshTOC() {
        outlineEditorPanel.removeAll();
        outlineEditorPanel.revalidate();
    }

    private void loadBookIntoTree() {
        fillOutlineEditorPanel(outlineEditorPanel);
        outlineEditorPanel.revalidate();

        // rebuild tree
        createTrees();

        // Published books always open with only row 0 expanded. Other books restore saved
        // expansion, or row 0 when nothing was saved for the booklet.
        if (selnovik.isPublished()) {
            bookTree.expandRow(0);
            if (studyGuideTree != null) {
                studyGuideTree.expandRow(0);
            }
        } else {
            // restore previously expanded nodes
            ViewData bookViewData = expanded.get(selnovik.getContent());
            restoreExpandedNodes(true, bookViewData == null ? null : bookViewData.items);

            if (selnovik.getStudyGuide() != null) {
                ViewData studyGuideViewData = expanded.get(selnovik.getStudyGuide());
                restoreExpandedNodes(false, studyGuideViewData == null ? null : studyGuideViewData.items);
            }
        }
    }

    /**
     * Does nothing when either tree is missing, for example for a book without a study guide, or
     * when the book is published.
     */
    public void refreshOutlineEditor() {
        if (bookTree == null || studyGuideTree == null || selnovik == null ||
                selnovik.isPublished()) {
            return;
        }
        // Expansion must be captured before createTreeFromBook, because regenerating the nodes
        // discards the tree's expanded paths.
        saveExpandedNodes(true);
        saveExpandedNodes(false);
        // The handler is detached so that the selection paths set below are not reported to it
        // while selection is copied from the editor.
        bookTree.removeTreeSelectionListener(selectionHandler);
        studyGuideTree.removeTreeSelectionListener(selectionHandler);
        bookModel.createTreeFromBook();
        studyGuideModel.createTreeFromBook();
        List<TreePath> bookSelected = new ArrayList<TreePath>();
        // Walks the regenerated nodes and collects paths for the PageItems the editor's selection
        // model marks as selected.
        gatherSelection(bookSelected, (DefaultMutableTreeNode) bookModel.getRoot());
        List<TreePath> studyGuideSelected = new ArrayList<TreePath>();
        gatherSelection(studyGuideSelected, (DefaultMutableTreeNode) studyGuideModel.getRoot());
        TreePath[] selPath = bookSelected.toArray(new TreePath[bookSelected.size()]);
        bookTree.getSelectionModel().setSelectionPaths(selPath);
        selPath = studyGuideSelected.toArray(new TreePath[studyGuideSelected.size()]);
        studyGuideTree.getSelectionModel().setSelectionPaths(selPath);
        ViewData bookViewData = expanded.get(selnovik.getContent());
        ViewData studyGuideViewData = expanded.get(selnovik.getStudyGuide());
        restoreExpandedNodes(true, bookViewData == null ? null : bookViewData.items);
        restoreExpandedNodes(false, studyGuideViewData == null ? null : studyGuideViewData.items);
        bookTree.addTreeSelectionListener(selectionHandler);
        studyGuideTree.addTreeSelectionListener(selectionHandler);
    }

    /**
     * Returns silently when the requested tree does not exist. Model listeners are detached during
     * the deletes, so single delete events do not reach the tree. One nodeStructureChanged on the
     * root then refreshes it after they are reattached.
     */
    public void deleteFromOutline(Iterable<PageItem> contentToDelete, boolean inbook) {
        OutlineEditorTreeModel targetModel = (inbook ? bookModel : studyGuideModel);
        OutlineEditorTree targetTree = (inbook ? bookTree : studyGuideTree);
        if (targetTree == null || targetModel == null) {
            return;
        }
        targetTree.setSelectionListenerEnabled(false);
        TreeModelListener[] listeners = targetModel.getTreeModelListeners();

        for (TreeModelListener listener : listeners) {
            targetModel.removeTreeModelListener(listener);
        }

        for (PageItem pageItem : contentToDelete) {
            targetModel.delete(pageItem);
        }

        for (TreeModelListener listener : listeners) {
            targetModel.addTreeModelListener(listener);
        }
        targetTree.setSelectionListenerEnabled(true);
        targetModel.nodeStructureChanged((TreeNode) targetModel.getRoot());
    }

    /**
     * Depth-first, parent before children. Nodes whose user object is not a PageItem are not
     * added, but their children are still visited.
     */
    protected void gatherSelection(List<TreePath> selection, DefaultMutableTreeNode node) {
        if (node.getUserObject() instanceof PageItem &&
                editor.getSelectionModel().isSelected((PageItem) node.getUserObject(), null)) {
            selection.add(new TreePath(node.getPath()));
        }
        // children() is typed for TreeNode, so the raw cast lets the children be read as
        // DefaultMutableTreeNode.
        Enumeration<DefaultMutableTreeNode> children = (Enumeration) node.children();
        while (children.hasMoreElements()) {
            gatherSelection(selection, children.nextElement());
        }
    }


    /**
     * Expansion for the outgoing book is saved before the field is replaced, because
     * saveExpandedNodes reads the current selnovik.
     */
    public void setBook(Selnovik newSelnovik) {
        // Skipped on the first call, when there is no outgoing book to save.
        if (selnovik != null) {
            saveExpandedNodes(true);
            saveExpandedNodes(false);
        }
        selnovik = newSelnovik;
        loadBookIntoTree();
    }

    /**
     * Width 0 lets a surrounding split pane collapse this pane completely; the height is
     * unchanged.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension res = super.getMinimumSize();
        res = new Dimension(0, res.height);
        return res;
    }

    /**
     * Removes every OutlineEditorSelectionModelListener from the editor's selection model, then
     * adds one for the book tree and one for the study guide tree if it exists. Repeated calls
     * therefore leave no listeners tied to replaced trees or models.
     */
    protected void updateSelectionListener() {
        SelectionModel selectionModel = editor.getSelectionModel();
        PropertyChangeListener[] listeners = selectionModel.getPropertyChangeListeners();
        for (PropertyChangeListener listener : listeners) {
            if (listener instanceof OutlineEditorSelectionModelListener) {
                selectionModel.removePropertyChangeListener(listener);
            }
        }
        selectionModel.addPropertyChangeListener(
                new OutlineEditorSelectionModelListener(bookTree, bookModel));
        if (studyGuideModel != null) {
            selectionModel.addPropertyChangeListener(
                    new OutlineEditorSelectionModelListener(studyGuideTree, studyGuideModel));
        }
    }

    /**
     * Skips the study guide when the book has none, and skips books that are no longer open, so a
     * closed book's state is not written back into `expanded`.
     */
    protected void saveExpandedNodes(boolean inBook) {
        if (!inBook && selnovik.getStudyGuide() == null) {
            return;
        }
        if(!editor.getOpenBooks().values().contains(selnovik)){
            return;
        }
        OutlineEditorTreeModel targetModel = (inBook ? bookModel : studyGuideModel);
        OutlineEditorTree targetTree = (inBook ? bookTree : studyGuideTree);

        Booklet targetBooklet = (inBook ? selnovik.getContent() : selnovik.getStudyGuide());

        TreePath rootPath = new TreePath(((DefaultMutableTreeNode) targetModel.getRoot()).getPath());
        // JTree returns null here when the root itself is collapsed. getExpandedPageItems then
        // yields an empty list, and a later restore expands nothing, not even row 0.
        Enumeration<TreePath> expandedPathes = targetTree.getExpandedDescendants(rootPath);

        ViewData data = new ViewData();
        data.items = getExpandedPageItems(targetModel, expandedPathes);
        expanded.put(targetBooklet, data);
    }

    /**
     * A null list means nothing was saved, and only row 0 is expanded. Otherwise each entry is
     * resolved to a node: PageItems through the model, markers by position under the root. Entries
     * whose node is no longer found are skipped.
     */
    @SuppressWarnings(value = "unchecked")
    protected void restoreExpandedNodes(boolean inBook, List items) {
        OutlineEditorTreeModel targetModel = (inBook ? bookModel : studyGuideModel);
        OutlineEditorTree targetTree = (inBook ? bookTree : studyGuideTree);
        if (items == null) {
            targetTree.expandRow(0);
        } else {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) targetModel.getRoot();
            for (Object item : items) {
                DefaultMutableTreeNode node = null;
                if (item instanceof PageItem) {
                    node = targetModel.findNodeForObject(item);
                } else if (item.equals(FC)) {
                    node = (DefaultMutableTreeNode) root.getFirstChild();
                } else if (item.equals(BC)) {
                    node = (DefaultMutableTreeNode) root.getLastChild();
                } else if (item.equals(ROOT)) {
                    node = root;
                }

                if (node != null) {
                    targetTree.expandPath(new TreePath(node.getPath()));
                }
            }
        }
    }

    /**
     * Converts expanded paths into stable keys. PageItem nodes store the item; the root and its
     * first and last child store markers. Any other non-PageItem node is dropped. For example, an
     * expanded root and an expanded first chapter node give [ROOT, FC]. A null enumeration gives
     * an empty list.
     */
    protected static List getExpandedPageItems(OutlineEditorTreeModel targetModel, Enumeration<TreePath> pathes) {
        List result = new LinkedList();
        if (pathes != null) {
            while (pathes.hasMoreElements()) {
                TreePath treePath = pathes.nextElement();
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                if (node.getUserObject() instanceof PageItem) {
                    result.add(node.getUserObject());
                } else {
                    DefaultMutableTreeNode root = (DefaultMutableTreeNode) targetModel.getRoot();
                    if (node.equals(root)) {
                        result.add(ROOT);
                    } else if (node.equals(root.getFirstChild())) {
                        result.add(FC);
                    } else if (node.equals(root.getLastChild())) {
                        result.add(BC);
                    }
                }
            }
        }
        return result;
    }

    public void removeOEListeners() {
        if (bookTree != null) {
            bookTree.removeOEListeners();
        }
        if (studyGuideTree != null) {
            studyGuideTree.removeOEListeners();
        }
    }

    public void restoreOEListeners() {
        if (bookTree != null) {
            bookTree.restoreOEListeners();
        }
        if (studyGuideTree != null) {
            studyGuideTree.restoreOEListeners();
        }
    }

    public void setDividerLocation(int i) {
        outlineSplitPane.setDividerLocation(i);
    }

    public void setDividerSize(int i) {
        outlineSplitPane.setDividerSize(i);
    }

    public int getDividerLocation() {
        return outlineSplitPane.getDividerLocation();
    }

    /**
     * Width of the split pane inside the outline tab, not of this tab pane.
     */
    public int getSplitWidth() {
        return outlineSplitPane.getWidth();
    }

    public ViewModeToolbar getViewModeToolbar() {
        return viewModeToolbar;
    }

    /**
     * After removing both booklets of the given book, state for every booklet whose book is no
     * longer open is pruned as well.
     */
    public void removeExpandedState(Selnovik b) {
        removeExpandedState(b.getContent());
        if (b.getStudyGuide() != null) {
            removeExpandedState(b.getStudyGuide());
        }
        clearNonExistingBooklets();
    }

    /**
     * Safe to call for a booklet with no entry; the list is emptied before the entry is removed.
     */
    public void removeExpandedState(Booklet b) {
        if (expanded.get(b) != null && expanded.get(b).items != null) {
            expanded.get(b).items.clear();
        }
        expanded.remove(b);
    }

    /**
     * Drops state for booklets whose selnovik is null or no longer open. Removal is collected
     * first, because removing while iterating entrySet would throw
     * ConcurrentModificationException.
     */
    public void clearNonExistingBooklets(){
        ArrayList<Booklet> toBeRemoved = new ArrayList<Booklet>();
        for (Map.Entry<Booklet,ViewData>  entry : expanded.entrySet()){
            Booklet b = entry.getKey();
            // An entry survives only when its booklet reports a non-null selnovik that is among
            // the editor's open books.
            if(b.getSelnoVik()!= null && editor.getOpenBooks().values().contains(b.getSelnoVik())){
                continue;                
            }
            toBeRemoved.add(entry.getKey());
        }
        for(Booklet b:toBeRemoved){
            removeExpandedState(b);
        }
    }

    /**
     * Items are PageItems or the ROOT, FC and BC markers, in the order the expanded paths were
     * enumerated.
     */
    private static class ViewData {
        List items;
    }
}
