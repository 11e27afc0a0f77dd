/*
 * Tree model for a booklet outline: the root holds a label with the book title, then a front-cover
 * node, one node per idea holding its thingies, and a back-cover node. createTreeFromBook builds
 * this from the booklet's pages and ideas. add and delete then patch the tree for single items,
 * using the booklet's previous item to choose where a new node goes, and group thingies become
 * nested subtrees ordered by position. Nodes are found by a depth-first search on their user
 * objects. Removals and title changes are announced through a private PropertyChangeSupport as
 * noderemoved and nodechanged.
 */
package sb.ui.editor.outline;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Thingy;
import sb.widget.WidgetManager;

public class OutlineEditorTreeModel extends DefaultTreeModel
{
    public static final String PROPERTY_BOOKLET_TYPE = "BookletType"; //$NON-NLS-1$
    
    protected Booklet booklet;
    /**
     * Its source is this model; listeners join through addPropertyChangeListener below.
     */
    private PropertyChangeSupport changesupport = new PropertyChangeSupport(this);
    /**
     * Cover nodes are created once and reused by every rebuild; only their children are replaced.
     */
    protected DefaultMutableTreeNode nodeFront;
    protected DefaultMutableTreeNode nodeBack;

    public OutlineEditorTreeModel(final Booklet booklet, DefaultMutableTreeNode rootNode)
    {
        super(rootNode);
        root = rootNode;
        ((DefaultMutableTreeNode)root).setAllowsChildren(true);
        this.booklet = booklet;

        // The labels get component names, frontCover and backCover, in addition to their text.
        JLabel label = WidgetManager.getTextLabel("icn.Tree.FrontCover");
        label.setName("frontCover");
        nodeFront = new DefaultMutableTreeNode(label);
        label = WidgetManager.getTextLabel("icn.Tree.BackCover");
        label.setName("backCover");
        nodeBack = new DefaultMutableTreeNode(label);
    }

    /**
     * Expects the root's user object to be a JLabel; the event carries the root node as its new
     * value.
     */
    public void bookTitleChanged()
    {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
        if(rootNode != null)
        {
            String title = booklet.getSelnoVik().getTitle();
            ((JLabel)rootNode.getUserObject()).setText(title);
            nodeChanged(rootNode);
            changesupport.firePropertyChange("nodechanged", null, rootNode);
        }
    }

    /**
     * Searches below the root only, so the root node itself is never returned.
     */
    public DefaultMutableTreeNode findNodeForObject(Object userObject)
    {
        return findNodeForObject((DefaultMutableTreeNode)root, userObject);
    }

    /**
     * Preorder search of the descendants of node, not node itself: each child is compared with
     * equals, then searched into when it is not a leaf, and the first match wins. The Idea branch
     * and the general branch behave alike. A child with a null user object would make the equals
     * call throw.
     */
    public static DefaultMutableTreeNode findNodeForObject(DefaultMutableTreeNode node, Object userObject)
    {
        DefaultMutableTreeNode selNode = null, currNode;
        Object currObj;

        // children() returns a raw Enumeration, hence the unchecked cast.
        for(Enumeration<DefaultMutableTreeNode> e = (Enumeration) node.children(); e.hasMoreElements(); )
        {
            currNode = e.nextElement();
            currObj = currNode.getUserObject();
            if (currObj instanceof Idea)
            {
            	if (currObj.equals(userObject))
            	{
            		selNode = currNode;
            		break;
            	}
            	else if (!currNode.isLeaf())	// only if this one isn't a leaf
                {
            	    final Object userobject = userObject; 
            		selNode = findNodeForObject(currNode, userobject);
            		if (selNode != null) {
            			break;
            	    }
            	}
            }
            else if(currObj.equals(userObject))
            {
            	selNode = currNode;
            	break;
            }
            else if (!currNode.isLeaf())   // only if this one isn't a leaf
            {
        	    final Object userobject = userObject; 
            	selNode = findNodeForObject(currNode, userobject);
            	if (selNode != null) {
            		break;
            	}
            }

        }

        return selNode;
    }

    /**
     * Does nothing when the item has no node; the event carries the detached node as its new value
     * with a null old value.
     */
    public void delete(PageItem pItem)
    {
        DefaultMutableTreeNode topNode = (DefaultMutableTreeNode)root;
        DefaultMutableTreeNode selNode = findNodeForObject(topNode, pItem);

        if(selNode != null)
        {
            if(pItem instanceof Idea)
            {
                // An idea's children move to the node before it, such as the front cover or the
                // previous idea. Each move detaches child 0, so taking index 0 size times moves
                // them all in order; for example 3 children appended to a sibling holding 2 leave
                // it with 5.
                DefaultMutableTreeNode prevNode = selNode.getPreviousSibling();
                int size = selNode.getChildCount();
                while(size-- > 0)
                {
                    prevNode.add((MutableTreeNode)selNode.getChildAt(0));
                }
                nodeStructureChanged(prevNode);
            }
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selNode.getParent();
            selNode.removeFromParent();
            nodeStructureChanged(parent);
            changesupport.firePropertyChange("noderemoved", null, selNode);
        }
    }

    /**
     * Skips items already in the tree and repeating thingies.
     */
    public void add(PageItem pageItem)
    {
        DefaultMutableTreeNode parentNode;
        DefaultMutableTreeNode exists = findNodeForObject(pageItem);
        if(exists != null)
            return;
        if((pageItem instanceof Thingy) && ((Thingy)pageItem).isRepeating())
            return;
        PageItem pItem = booklet.getPreviousPageItem(pageItem);

        // With no previous item, a thingy on a back page goes under the back cover and any other
        // paged thingy under the front cover; an idea goes under the front cover. A thingy without
        // a page, or any other item type, leaves parentNode null and nothing is added.
        if(pItem == null) // no previous item: place under the front or back cover node
        {
            parentNode = null;

            if(pageItem instanceof Thingy)
            {
                Page page = pageItem.getPage();
                if(page != null)
                {
                    if(page.getPageType().equals(PageType.CONTENT_PAGE) || page.getPageType().isFront())
                    {
                   	 parentNode = nodeFront;
                    }
                    else if(page.getPageType().isBack())
                        parentNode = nodeBack;
                    else
                   	 parentNode = nodeFront;
                }
            }
            else if(pageItem instanceof Idea)
            {
                parentNode = nodeFront;
            }
        }
        else
        {
            // Null when the previous item has no node, which also stops the add.
            parentNode = findNodeForObject(pItem);
        }

        if(parentNode == null)
            return;

        if(pageItem instanceof Thingy)
        {
            DefaultMutableTreeNode node;
            if(pageItem instanceof GroupThingy)
            {
                node = createGroupNode((GroupThingy)pageItem);
            }
            else
                node = new DefaultMutableTreeNode(pageItem);

            if(pItem instanceof Thingy)
            {
                PageType pType = ((Thingy)pItem).getPageSafe().getPageType();
                PageType currPage = ((Thingy)pageItem).getPageSafe().getPageType();
                // A thingy on a back page, or after one, goes under the back cover node, right after
                // its previous item when that item is directly under the back cover node.
                if(currPage.isBack() || pType.isBack())// insert into the back matter list
                {
                    // If the previous thingy is on a back page, the new node goes right after it
                    // in the back-cover list; getIndex gives -1 when it is not a direct child, so
                    // for example index 2 gives 3 and -1 gives 0. If only the new thingy is on a
                    // back page, it goes first.
                    int backIndex = pType.isBack() ? nodeBack.getIndex(parentNode) + 1 : 0;
                    parentNode = nodeBack;
                    parentNode.insert(node, backIndex);
                    nodeStructureChanged(parentNode);
                }
                else// insert right after the previous item
                {
                    // Inserted as the next sibling of the previous thingy, under whatever node
                    // holds it: a cover, an idea or a group.
                    DefaultMutableTreeNode nodeInsertTo = (DefaultMutableTreeNode)parentNode.getParent();
                    nodeInsertTo.insert(node, nodeInsertTo.getIndex(parentNode)+1);
                    nodeStructureChanged(nodeInsertTo);
                }
            }
            else // previous item is an idea or there is none
            {
                // With an idea or no previous item, the thingy becomes the first child of the
                // chosen node, switched to the back cover if either item's page is a back page.
                PageType pType = pItem == null ? null : pItem.getPage().getPageType();
                PageType currPage = pageItem.getPage().getPageType();
                if((currPage != null && currPage.isBack()) ||
                   (pType != null && pType.isBack()))
                {
                    parentNode = nodeBack;
                }
                parentNode.insert(node, 0);
                nodeStructureChanged(parentNode);
            }
        }
        else if(pageItem instanceof Idea)
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(pageItem);
            // if previous item is pageitem, then remove this
            // parent and make it sibling
            if(pItem instanceof Thingy)
            {
                // The new idea goes into root right after the node holding the previous thingy and
                // takes every sibling after that thingy. childIdex stays fixed because each add
                // detaches the next child: children [a, b, c, d] with b previous leave [a, b] and
                // give the idea [c, d].
                DefaultMutableTreeNode ideaNode = (DefaultMutableTreeNode)parentNode.getParent();
                ((DefaultMutableTreeNode)root).insert(node, root.getIndex(ideaNode)+1);
                int childIdex = ideaNode.getIndex(parentNode);
                while(childIdex < ideaNode.getChildCount()-1)
                {
                    node.add((MutableTreeNode)ideaNode.getChildAt(childIdex+1));
                }
                nodeStructureChanged((DefaultMutableTreeNode)root);
            }
            else // if previous item is an idea
            {
                // get all thingies under pItem and add
                // to this node
                DefaultMutableTreeNode currNode;
                Object userObj;
                // A child whose object is not a Thingy stays under the previous idea and is skipped;
                // the same holds for a repeating thingy on a page that is not a content-type page.
                int childIdx = 0;
                // The index moves only on a skip, since node.add detaches the moved child and
                // shifts later ones down. For example, [t1, x, t2 repeating on a non-content-type
                // page, t3] gives t1 and t3 to the new idea and leaves x and t2.
                while(parentNode.getChildCount() > childIdx)
                {
                    currNode = (DefaultMutableTreeNode)parentNode.getChildAt(childIdx);
                    userObj = currNode.getUserObject();
                    if(!(userObj instanceof Thingy))
                    {
                        childIdx++;
                        continue;
                    }
                    Page page = ((PageItem)userObj).getPage();
                    if(!((Thingy)userObj).isRepeating() ||
                       page.getPageType().isContentTypePage())
                    {
                        node.add(currNode);
                    }
                    else
                        childIdx++;
                } // this is the node before and add this node as its sibling
                ((DefaultMutableTreeNode)root).insert(node, root.getIndex(parentNode)+1);
                // One structure change on root covers both the insert and the moved children.
                nodeStructureChanged((DefaultMutableTreeNode)root);
            }
        }
    }

    /**
     * The tree's selection listeners are detached while the node is removed and re-added. For an
     * idea, delete hands its children to the previous node, and add may take them back from there.
     */
    public void refresh(PageItem node, OutlineEditorTree tree){
        tree.removeOEListeners();
        delete(node);
        add(node);
        tree.restoreOEListeners();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Removing first stops a listener from being registered twice, so it receives each event
        // only once.
        changesupport.removePropertyChangeListener(listener);
        changesupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changesupport.removePropertyChangeListener(listener);
    }

    /**
     * Front matter is the thingies on front-type pages plus those above the first idea, or all
     * above-idea thingies when there are no ideas. Each idea gets a node with its thingies, and
     * thingies on back-type pages go under the back cover. nodeFront is refilled each time the
     * list grows; re-adding it keeps it first because it is root's only child at those moments.
     */
    public void createTreeFromBook()
    {
        List<Thingy> frontmatter = new ArrayList<Thingy>(0);
        List<Thingy> backmatter = new ArrayList<Thingy>(0);
        List<Idea> ideas = new ArrayList<Idea>(0);


        List<Page> currPages = booklet.getPages();
        int pagesSize = currPages.size();

        for(int i = 0; i<pagesSize; i++)
        {
            Page currPage = currPages.get(i);
            PageType pagetype = currPage.getPageType();
            if(pagetype.isFront())
                frontmatter.addAll(currPage.getSortedThingies());
            else if(pagetype.isBack())
                backmatter.addAll(currPage.getSortedThingies());
        }

        ideas.addAll(booklet.getIdeas());

        DefaultMutableTreeNode _root = (DefaultMutableTreeNode)root;
        // Detaches the old idea and cover nodes; the covers are reattached below.
        _root.removeAllChildren();

        refreshTopLevelNode(nodeFront, frontmatter, false);
        DefaultMutableTreeNode thingy;
        DefaultMutableTreeNode bookNode = (DefaultMutableTreeNode)root;
        Idea currIdea;
        List<Thingy> thingyList;
        for(int i = 0; i<ideas.size(); i++)
        {
            currIdea = ideas.get(i);
            if(i == 0)
            {
                frontmatter.addAll(booklet.getThingiesAboveIdea(currIdea));
                refreshTopLevelNode(nodeFront, frontmatter, false);
            }
            thingy = new DefaultMutableTreeNode(currIdea);
            bookNode.add(thingy);
            thingyList = booklet.getThingiesUnderIdea(currIdea);
            for(Thingy t: thingyList)
            {
                addToNode(thingy, t);
            }
        }

        if(ideas.isEmpty())
        {
            frontmatter.addAll(booklet.getThingiesAboveIdea(null));
            refreshTopLevelNode(nodeFront, frontmatter, false);
        }
        // The back cover is added after every idea node, so it always ends up last.
        refreshTopLevelNode(nodeBack, backmatter, false);
        nodeStructureChanged(_root);
    }


    /**
     * Clears the node, then attaches it to root and fills it unless hideIfEmpty is set and the
     * list is empty. In that case the node is not added again, but if it is already under root it
     * stays there, empty. Every call here passes false.
     */
    protected void refreshTopLevelNode(DefaultMutableTreeNode topLevelNode, List<Thingy> thingies, boolean hideIfEmpty)
    {
        topLevelNode.removeAllChildren();        
        if (!hideIfEmpty || !thingies.isEmpty()) {
        	((DefaultMutableTreeNode)root).add(topLevelNode);
            for(Thingy thingy : thingies)
                addToNode(topLevelNode, thingy);
        }
    }

    /**
     * Groups become subtrees; any other thingy becomes a leaf node.
     */
    protected static void addToNode(DefaultMutableTreeNode node, Thingy thingy)
    {
        DefaultMutableTreeNode currNode;
        if(thingy instanceof GroupThingy)
        {
            currNode = createGroupNode((GroupThingy)thingy);
        }
        else
            currNode = new DefaultMutableTreeNode(thingy);
        node.add(currNode);
    }

    protected static DefaultMutableTreeNode createGroupNode(GroupThingy group)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
        // Members are sorted in a new list with POSITIONAL_COMPARATOR, leaving the group's own
        // member order unchanged; nested groups recurse.
        List<Thingy> sortedMembers = new LinkedList<Thingy>(group.getGroupMembers());
        Collections.sort(sortedMembers, PageItem.POSITIONAL_COMPARATOR);
        for(Thingy t : sortedMembers){
            if(t instanceof GroupThingy) {
                node.add(createGroupNode((GroupThingy)t));                
            } else {
                node.add(new DefaultMutableTreeNode(t));                
            }            
        }
        return node;
    }

 public DefaultMutableTreeNode getNodeFront(){
	 return nodeFront;
 }

 public DefaultMutableTreeNode getNodeBack(){
	 return  nodeBack;
 }
 public Booklet getBooklet(){
	 return booklet;
 }
}
