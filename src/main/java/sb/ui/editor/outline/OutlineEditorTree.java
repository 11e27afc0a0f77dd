/*
 * Swing tree view of a booklet outline that keeps its selection in step with the editor's page
 * selection. The constructor sets up focus handling, drag and drop when the handler allows it, and
 * a select-all shortcut; setTransferHandler then swaps in the editor's cut, copy and paste
 * actions. syncSelectionFromTreeToPage pushes tree selections into the editor's SelectionModel
 * while outline selection-model listeners are disabled, so the change does not echo back. The
 * select methods work the other way, detaching tree selection listeners with removeOEListeners and
 * reattaching them with restoreOEListeners, which must be called in pairs because treeListeners
 * holds the detached listeners between the two calls.
 */
package sb.ui.editor.outline;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.datatransfer.SBTransferHandler;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.action.SelectAllAction;
import sb.ui.editor.Editor;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.SwingSurface;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.widget.ComponentLocalizer;

public class OutlineEditorTree extends JTree implements FocusListener, PropertyChangeListener
{
    private final Editor editor;
    /**
     * Listeners detached by removeOEListeners, kept here until restoreOEListeners adds them back.
     */
    protected TreeSelectionListener[] treeListeners;
    /**
     * True while listeners are attached; guards both methods so a second remove does not overwrite
     * the saved array with an empty one, and a second restore adds nothing twice.
     */
    protected boolean restored = true;
    protected Map<PageItem, Rectangle> studyLinkRegions = new HashMap<PageItem, Rectangle>();
    /**
     * Rebuilt by every sync; a LinkedHashMap keeps items in selection-path order, and two selected
     * members of one group collapse into a single group entry.
     */
    protected Map<PageItem, Page> selectObjects = new LinkedHashMap<PageItem, Page>();

    public OutlineEditorTree(Editor editor, TreeModel treeModel, SBTransferHandler dnd)
    {
        super(treeModel);
        this.editor = editor;

        ComponentLocalizer.localize(this, LocaleManager.getLocale());

        addFocusListener(this);

        // Cut, copy and paste actions are only installed when drag and drop is enabled, because
        // that is the only path here that sets an SBTransferHandler.
        if(dnd.isDnDEnabled())
        {
            setDragEnabled(true);
            setTransferHandler(dnd);
            setDropTarget(new SBTransferHandler.SBDropTarget(editor, this));
        }

        // Command+A on Mac, Ctrl+A elsewhere, bound to the editor's select-all action instead of
        // the tree's own.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_A, (Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK));
        this.getActionMap().put("SelectAll", SelectAllAction.getInstance(editor));
        this.getInputMap().put(ks, "SelectAll");
    }

    @Override
    public void setTransferHandler(TransferHandler newHandler)
    {
        super.setTransferHandler(newHandler);
        // During the JTree constructor the editor field is still null, so a handler installed from
        // there is passed on without replacing any actions.
        if(editor != null && Permissions.isBookEditingAllowed())
        {
            if(newHandler instanceof SBTransferHandler)
            {
                ActionMap m = getActionMap();
                // Swing keys its cut, copy and paste bindings by the transfer actions' names, so
                // putting editor actions under those keys routes the tree's shortcuts through the
                // editor's action manager.
                m.put(TransferHandler.getCutAction().getValue(Action.NAME), editor.getActionManager().getCut());
                m.put(TransferHandler.getCopyAction().getValue(Action.NAME), editor.getActionManager().getCopy());
                m.put(TransferHandler.getPasteAction().getValue(Action.NAME), SBTransferHandler.getPasteAction());
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent e)
    {
        // The tree becomes the surface focus object only when a book is open and not yet
        // published.
        Selnovik currentBook = getEditor().getActiveBook();
        if(currentBook != null && !currentBook.isPublished())
            SwingSurface.setFocusObject(this);
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent e)
    {
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        // The name match ignores case, and the new value must be a DefaultMutableTreeNode; the
        // added node is selected and scrolled into view, and other property names are ignored.
        if("nodeadded".equalsIgnoreCase(event.getPropertyName())){
            TreePath path = new TreePath(((DefaultMutableTreeNode) event.getNewValue()).getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }

    public void restoreOEListeners(){
        if(!restored){
            for(int i=0;i<treeListeners.length;i++){
                addTreeSelectionListener(treeListeners[i]);
            }
            restored = true;
        }
    }

    public void removeOEListeners(){
        if(restored){
            // Snapshot first, since removing listeners while reading the live list would change
            // it.
            treeListeners = getTreeSelectionListeners();
            for(int i=0;i<treeListeners.length;i++){
                removeTreeSelectionListener(treeListeners[i]);
            }
            restored = false;
        }
    }

    public Editor getEditor(){
        return editor;
    }

    /**
     * Returns without touching the page selection or the paste action when nothing is selected, or
     * as soon as a selected item's book is not editable; in that case selectObjects keeps only the
     * items collected so far.
     */
    public void syncSelectionFromTreeToPage(){
        TreePath[] paths = getSelectionPaths();
        if(paths == null) return;
        DefaultMutableTreeNode parentNode;
        selectObjects.clear();
        PageItemComponent pMember = null;
        boolean syncingOK = false;
        // Nodes whose object is not a PageItem, such as the cover labels, are skipped.
        for(TreePath path : paths){
            parentNode = (DefaultMutableTreeNode)(path.getLastPathComponent());
            Object obj = parentNode.getUserObject();
            if(obj instanceof PageItem)
            {
                PageItem thingyRef = (PageItem)parentNode.getUserObject();
                // A grouped thingy is replaced by its group, so selecting two members of one group
                // selects that group once on the page.
                if(thingyRef instanceof Thingy && ((Thingy)thingyRef).getGroupThingy() != null)
                {
                    thingyRef = ((Thingy)thingyRef).getGroupThingy();
                    syncingOK = true;
                }
                Page pRef;
                // In layout view the pages handler gives the page; otherwise it is the page of the
                // rendered component's surface, or the item's own page when nothing is rendered
                // for it.
                if(editor.isLayoutView()){
                    pRef = editor.getPagesHandler().getPageFor(thingyRef);
                }else{
                    pMember = editor.getSurfaceManager().getRenderedComponent(thingyRef);
                    pRef = pMember == null ? thingyRef.getPage() :
                        pMember.getSurface().getPage();
                }
                if(thingyRef.getBook() != null)
                {
                    if(!DrmManager.isEditable(thingyRef.getBook())) return;
                }
                selectObjects.put(thingyRef, pRef);
            }
        }
        if(selectObjects.isEmpty())
        {
            // nothing selectable in the tree: clear the page selection
            SelectionModel selModel = editor.getSelectionModel();
            // Events and the outline listener stay off while deselecting, so clearing the page
            // does not feed back into the tree.
            selModel.setDisableEvents(true);
            setSelectionListenerEnabled(false);
            for(PageItem pItem : selModel.getSelections())
            {
                selModel.deselect(pItem);
            }
            selModel.setDisableEvents(false);
            setSelectionListenerEnabled(true);
        }
        else
        {
            SelectionModel selModel = editor.getSelectionModel();
            selModel.setDisableEvents(true);
            // The page selection is replaced rather than merged: cleared first, then each
            // collected item is selected on its mapped page.
            selModel.deselectAll();
            setSelectionListenerEnabled(false);
            /* 
             * Select each collected item (group members are replaced by their group) on its page
             * */
            for(PageItem item: selectObjects.keySet())
            {
                selModel.select(item, selectObjects.get(item));
            }
            // The two branches differ only in the order in which events and the outline listener
            // are turned back on.
            if(syncingOK){
                selModel.setDisableEvents(false);
                setSelectionListenerEnabled(true);
            }else{
                setSelectionListenerEnabled(true);
                selModel.setDisableEvents(false);
            }
        }
        Selnovik book = editor.getActiveBook();
        // Paste is enabled only in layout view and only for an editable active book.
        boolean doEnable = DrmManager.isEditable(book) && editor.isLayoutView();
        editor.getActionManager().getPaste().setEnabled(doEnable);
    }

    /**
     * Only OutlineEditorSelectionModelListener instances on the editor's selection model are
     * toggled; other listeners are left alone.
     */
    public void setSelectionListenerEnabled(boolean shouldEnabled)
    {
        SelectionModel selModel = editor.getSelectionModel();
        Collection<PropertyChangeListener> listeners = selModel.getListeners();
        for(PropertyChangeListener listener : listeners)
        {
            if(listener instanceof OutlineEditorSelectionModelListener)
            {
                ((OutlineEditorSelectionModelListener)listener).setEnabled(shouldEnabled);
            }
        }
    }

    /**
     * The tree selection listeners are detached, so this programmatic selection is not reported as
     * a user choice; an item without a node leaves the selection unchanged.
     */
    public void select(PageItem pageItem)
    {
        removeOEListeners();
        DefaultMutableTreeNode currNode;
        TreePath path;
        OutlineEditorTreeModel treeModel = (OutlineEditorTreeModel)getModel();
        currNode = treeModel.findNodeForObject(pageItem);
        if(currNode != null)
        {
            path = new TreePath(currNode.getPath());
            getSelectionModel().setSelectionPath(path);
            scrollPathToVisible(path);
        }
        restoreOEListeners();
    }

    /**
     * Clears first, so items without a node are simply absent and an empty list clears the
     * selection.
     */
    public void select(List<PageItem> pageItems){
        removeOEListeners();
        getSelectionModel().clearSelection();
        DefaultMutableTreeNode currNode;
        TreePath path;
        OutlineEditorTreeModel treeModel = (OutlineEditorTreeModel)getModel();
        for(PageItem pageItem : pageItems)
        {
            currNode = treeModel.findNodeForObject(pageItem);
            if(currNode != null)
            {
                path = new TreePath(currNode.getPath());
                getSelectionModel().addSelectionPath(path);
                scrollPathToVisible(path);
            }
        }
        restoreOEListeners();
    }

    /**
     * getRowCount is read on every pass and grows as rows expand; children appear right after
     * their parent's row, so one pass opens the whole tree.
     */
    public void expandAll(){
        for(int i=0;i<getRowCount();i++){
            expandRow(i);
        }
    }

    public void expandFirstLevel(){
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
        handleNode(root,1);
    }

    /**
     * Depth-first over every descendant: a node shallower than level is made visible, expanding
     * its ancestors, while any other node collapses its parent's path.
     */
    private void handleNode(DefaultMutableTreeNode node, int level){
        if(node.getLevel()<level) makeVisible(new TreePath(node.getPath()));
        else{
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
            collapsePath(new TreePath(parent.getPath()));
        }
        if(node.getChildCount()>0){
            for(Enumeration<?> e=node.children();e.hasMoreElements();){
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
                handleNode(n,level);
            }
        }
    }

    public Map<PageItem, Rectangle> getStudyLinkRegions(){
        return studyLinkRegions;
    }

    /**
     * A font change with distinct dummy values makes font-aware listeners, including the UI
     * delegate, recompute cached row sizes.
     */
    public void updateCellRenderers(){
        firePropertyChange("font",0,1);
    }

    /**
     * Built from the current selection with null new-flags and leads, and delivered only to
     * listeners attached now, so nothing is sent between removeOEListeners and restoreOEListeners.
     */
    public void fireOEListeners(){
        TreeSelectionEvent tse = new TreeSelectionEvent(this,getSelectionPaths(),null,null,null);
        TreeSelectionListener[] listeners = getTreeSelectionListeners();
        for(int i=0;i<listeners.length;i++){
            listeners[i].valueChanged(tse);
        }
    }

    /**
     * Does nothing when the item has no node.
     */
    public void expand(PageItem pageItem)
    {
        DefaultMutableTreeNode currNode;
        OutlineEditorTreeModel treeModel = (OutlineEditorTreeModel)getModel();
        currNode = treeModel.findNodeForObject(pageItem);
        if(currNode != null)
            expandPath(new TreePath(currNode.getPath()));
    }
}
