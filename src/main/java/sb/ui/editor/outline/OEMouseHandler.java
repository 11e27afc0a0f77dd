/*
 * Handles mouse input on the outline editor tree, where each move resets the cursor and the two
 * flags aboveLink and allowInsert, then sets them again for the node under the pointer. The next
 * click reads those flags, so a move must come before a click for an insert or a link jump to
 * happen. A single click runs the active tool's insert or follows a study link. A double click
 * turns to the node's item or to the first or last page of the book or study guide. Inserts of
 * ordinary items go through the shared clipboard and the tree's paste action, and every insert
 * ends by clearing the active tool.
 */
package sb.ui.editor.outline;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.datatransfer.SBClipboard;
import sb.datatransfer.TransferType;
import sb.datatransfer.transferable.ObjectTypeTransferable;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.ViewModeToolbar;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.SurfaceCursor;
import sb.ui.surface.SurfaceTool;
import sb.ui.surface.SwingSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.StudyLinkEdit;

/**	
 * <code>OEMouseHandler</code> handles appropriate mouse adapter operations, such as mouse action, 
 * insert cursor changes, click and double click actions and popup menu actions. StarBoard uses 
 * this for managing mouse events in the outline editor view.
 */
public class OEMouseHandler extends MouseInputAdapter {
	/**
	 * Gives access to the surface manager, pages handler, selection model, popups and undo
	 * managers used by every handler.
	 */
	protected final Editor editor;
	/**
	 * Set only by detectStudyLink when the pointer is inside a study link's region; read by
	 * mouseClicked and turnPageItem.
	 */
	protected boolean aboveLink;
	/**
	 * True only when the cursor shows that the active tool may act at the pointer; mouseClicked
	 * inserts only while it is set.
	 */
	protected boolean allowInsert;
	
	
	/**
	 * Constructs a new <code>OEMouseHandler</code> object.
	 * 
	 * @param editor	the editor panes handler
	 */
	public OEMouseHandler(Editor editor) {
		this.editor = editor;
	}

	/**
	 * The popup is checked on both press and release because Swing platforms differ in which event
	 * is the popup trigger.
	 */
	public void mousePressed(MouseEvent me) {
		if (me.isPopupTrigger()) {
			handlePopup(me);
		}
	}


	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
			handlePopup(me);
		}
	}


	/**
	 * A null cursor makes the tree use its parent's cursor, and both flags are cleared so a stale
	 * value from an earlier position can't trigger an insert or a link jump.
	 */
	public void mouseMoved(MouseEvent me) {
		Component tree = me.getComponent();
		tree.setCursor(null);
		aboveLink = false;
		allowInsert = false;
		if(editor.getSurfaceManager().getActiveTool() == null) {
			detectStudyLink(me);
		} else {
			handleInsertCursor(me);
		}
	}
	
	/**
	 * A book that isn't editable gets the invalid cursor for every tool, and allowInsert stays
	 * false.
	 */
	protected void handleInsertCursor(MouseEvent me) {
		// Handles the insert cursor.
		if(!DrmManager.isEditable(editor.getActiveBook())) {
			me.getComponent().setCursor(SurfaceCursor.INVALID_CURSOR);
			return;
		}
		
        SurfaceTool surfaceTool = editor.getSurfaceManager().getActiveTool();
		if(surfaceTool.equals(SurfaceTool.STUDY_LINK)) {
			checkStudyLink(me, surfaceTool);
		} else if(surfaceTool.equals(SurfaceTool.INSERT_IDEA)) {
			checkIdea(me, surfaceTool);
        } else if(surfaceTool.equals(SurfaceTool.LINK_TEXTBOX)) {
        	checkTextboxLink(me, surfaceTool);
		} else {
			// Tools without their own check are allowed anywhere over the tree, even where no node
			// is under the pointer.
			me.getComponent().setCursor(surfaceTool.getCursor());
			allowInsert = true;
		}
	}

	/**
	 * An insert is allowed only over a TextThingy that accepts the temporary textbox as a child;
	 * any other spot, including empty space, gets the invalid cursor.
	 */
	protected void checkTextboxLink(MouseEvent me, SurfaceTool surfaceTool) {
        JTree tree = (JTree)me.getComponent();
        TreePath path = tree.getPathForLocation(me.getX(), me.getY());
        if(path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            if(node.getUserObject() instanceof TextThingy) {
            	TextThingy textThingy = (TextThingy)node.getUserObject();
            	// Check if we can have the textbox as child.
            	if(textThingy.canBeChild(Textbox.getTempTextThingy())) {
	            	tree.setCursor(surfaceTool.getCursor());
	            	allowInsert = true;
	            	return;
            	}
            }
        }
        tree.setCursor(SurfaceCursor.INVALID_CURSOR);
	}

	/**
	 * Over empty space neither the cursor nor allowInsert is touched, so they keep the reset
	 * values from mouseMoved. Nodes holding a JLabel refuse the idea, and any other node accepts
	 * it.
	 */
	protected void checkIdea(MouseEvent me, SurfaceTool surfaceTool) {
        JTree tree = (JTree)me.getComponent();
        TreePath path = tree.getPathForLocation(me.getX(), me.getY());
        if(path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            if(node.getUserObject() instanceof JLabel) {
                tree.setCursor(SurfaceCursor.INVALID_CURSOR);
                allowInsert = false;
            } else {
                tree.setCursor(surfaceTool.getCursor());
                allowInsert = true;
            }
        }
	}

	/**
	 * Whether a link may be made here is decided entirely by the study link manager.
	 */
	protected void checkStudyLink(MouseEvent me, SurfaceTool surfaceTool) {
		JTree tree = (JTree)me.getComponent();
		if(editor.getStudyLinkManager().isStudyLinkAllowed(tree, me)){
			tree.setCursor(surfaceTool.getCursor());
			allowInsert = true;
		} else {
			tree.setCursor(SurfaceCursor.INVALID_CURSOR);
		}
	}
	
	/**
	 * The stored link region is relative to its row, so the pointer is moved into row coordinates
	 * and the row bounds are reused as the hit rectangle. For example, with row bounds
	 * (40,100,200,18), region x 150 and width 16, and the mouse at (195,105), the point becomes
	 * (155,5). It lies inside (150,0,16,18), so the hand cursor is shown.
	 */
	protected void detectStudyLink(MouseEvent me) {
		OutlineEditorTree tree = (OutlineEditorTree)me.getComponent();
		TreePath treePath = tree.getPathForLocation(me.getX(),me.getY());
		if(treePath == null) {
			return;
		}
		
		Object obj = ((DefaultMutableTreeNode)treePath.getLastPathComponent()).getUserObject();
		if(!(obj instanceof PageItem)) {
			return;
		}
		PageItem pageItem = (PageItem)obj;
		if(pageItem.getStudyLink() != null) {
			Rectangle region = (Rectangle) tree.getStudyLinkRegions().get(pageItem);
			Rectangle bounds = tree.getPathBounds(treePath);
			Point point = me.getPoint();
			point.translate(-bounds.x, -bounds.y);
			bounds.y = 0;
			bounds.x = region.x;
			bounds.width = region.width;
			if(bounds.contains(point)) {
				tree.setCursor(SurfaceCursor.HAND_CURSOR);
				aboveLink = true;
			}
		}
	}

	/**
	 * When neither tree has a selection, the editor's selection is cleared too. The study guide
	 * tree may be null, in which case only the book tree is checked.
	 */
	public void mouseClicked(MouseEvent me) {
		JTree tree = (JTree)me.getComponent();
		OutlineEditorTree bookTree = editor.getOutlineEditorTree(true);
		OutlineEditorTree studyTree = editor.getOutlineEditorTree(false);
		if(bookTree.getSelectionModel().isSelectionEmpty() && 
			(studyTree == null || studyTree.getSelectionModel().isSelectionEmpty())) {
			editor.getSelectionModel().deselectAll();
		}
		if(SwingUtilities.isLeftMouseButton(me)) {
			if(me.getClickCount() == 1) {
				// A pending insert takes precedence over following a link.
				if(allowInsert) {
					performInsert(me);
				} else if(aboveLink) {
					TreePath treePath = tree.getPathForLocation(me.getX(), me.getY());
					if(treePath != null) {
						Object obj = ((DefaultMutableTreeNode)treePath.getLastPathComponent()).getUserObject();
						if(obj instanceof PageItem) {
							turnPageItem(((PageItem)obj).getStudyLink());
						}
					}			
				}
			} else if(me.getClickCount() == 2) {
				// The first row is expanded before the node under the pointer is looked up.
				tree.expandRow(0);
				TreePath treePath = tree.getPathForLocation(me.getX(), me.getY());
				if(treePath != null) {
					OutlineEditorTreeModel treeModel = (OutlineEditorTreeModel)tree.getModel();
					Object obj = ((DefaultMutableTreeNode)treePath.getLastPathComponent()).getUserObject();
					if(obj instanceof PageItem) {
						PageItem pageItem = (PageItem)obj;
						// A grouped thingy is replaced by its top group, so the page turns to the
						// whole group.
						if(pageItem instanceof Thingy && ((Thingy)pageItem).getGroupThingy() != null) {
							pageItem = ((Thingy)pageItem).getTopGroupThingy();
						}
						turnPageItem(pageItem);
					} else if(treePath.getLastPathComponent().equals(treeModel.getNodeFront())) {
						// The front node turns to page 0 of the book or of the study guide. If the
						// view mode hides that side, it is switched to Both first.
						if(treeModel.getBooklet().isBook()) {
							if(editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.StudyGuide)) {
								editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
							}
							editor.getPagesHandler().turn(0, BookletPageSurface.class);
						} else {
							if(editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.Book)) {
								editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
							}
							editor.getPagesHandler().turn(0, StudyGuideSurface.class);
						}
					} else if(treePath.getLastPathComponent().equals(treeModel.getNodeBack())) {
						if(treeModel.getBooklet().isBook()) {
							if(editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.StudyGuide)) {
								editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
							}
							// The back node turns to the last page, at index size minus one; a
							// book with 12 pages turns to index 11.
							int index = editor.getActiveBook().getContent().getPages().size()-1;
							editor.getPagesHandler().turn(index, BookletPageSurface.class);
						} else {
							if(editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.Book)) {
								editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
							}
							int index = editor.getActiveBook().getStudyGuide().getPages().size()-1;
							editor.getPagesHandler().turn(index, StudyGuideSurface.class);
						}
					}
				}
			}
		}
	}
	
	protected void performInsert(MouseEvent me) {
		// Handles inserts with the insert cursor.
		OutlineEditorTree tree = (OutlineEditorTree) me.getSource();

		// The dragged surface is reset before any paste, so the transfer handler doesn't see a
		// surface left over from an earlier drag.
		editor.getTransferManager().getSurfaceTransferHandler().setDraggedSurface(null);

		if (isActiveTool(SurfaceTool.STUDY_LINK)) {
			// Handle the study link creation here.
			TreePath treePath = tree.getPathForLocation(me.getX(),me.getY());
			if (treePath != null) {
				Object obj = ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject();
				PageItem pageItem = (PageItem) obj;
				
				// Unlike a double click, the link goes to the thingy's immediate group, not its
				// top group.
				if(pageItem instanceof Thingy && ((Thingy)pageItem).getGroupThingy() != null) {
					pageItem = ((Thingy)pageItem).getGroupThingy();
				}
				StudyLinkEdit edit = new StudyLinkEdit(editor, 
						editor.getStudyLinkManager().getLinkableItem(), pageItem, true);
				// The edit is applied first and then registered with the active undo manager, so
				// undo can reverse it.
				edit.doEdit();
				editor.getEditorUndoManager().getActiveManager().addEdit(edit);
				editor.getStudyLinkManager().resetTool();
			}
		} else if(isActiveTool(SurfaceTool.LINK_TEXTBOX)) {
            TreePath treePath = tree.getPathForLocation(me.getX(),me.getY());
            if(treePath != null) {
                Object obj = ((DefaultMutableTreeNode)treePath.getLastPathComponent()).getUserObject();
                if(obj instanceof TextThingy) {
                    TextThingy textThingy = (TextThingy)obj;
                    // The page is turned first so the text thingy has a rendered textbox. If none
                    // is found, no link is made.
                    turnPageItem(textThingy);
                    Textbox textBox = (Textbox)editor.getSurfaceManager().getRenderedComponent(textThingy);
                    if(textBox != null) {
                        textBox.link(Textbox.getTemptextbox());
                    }
                }
            }
		} else {
			// Other pageItems are created using the normal paste behavior.
			Transferable transferable = createTransferable(editor.getSurfaceManager().getActiveTool());
			// Tools with no transferable skip the paste, but the tool is still cleared below.
			if(transferable != null) {
				SBClipboard.getInstance().clearContents();
				SBClipboard.getInstance().setOwner(true);
				SBClipboard.getInstance().setContents(transferable);
	
				// Call paste() and pass event, so that transfer handler can handle it.
				Action action = tree.getActionMap().get(TransferHandler.getPasteAction().getValue(Action.NAME));
				// The tree's own paste action is invoked so its transfer handler inserts the item
				// from the clipboard at the tree's position.
				action.actionPerformed(new ActionEvent(tree, 0, "Paste"));				
			}
		}
		// These two steps run after every branch, so each click with the insert cursor uses up the
		// tool.
		allowInsert = false;
		editor.setActiveTool(null);
	}

	/**
	 * Maps each insert tool to a typed transferable. A null tool or any tool not listed here
	 * returns null.
	 */
	protected static Transferable createTransferable(SurfaceTool surfaceTool) {
		// Create the transferable to perform the insert after the clipboard is
		// cleared.
		Transferable transferable = null;
		if(surfaceTool != null) {
			if(surfaceTool.equals(SurfaceTool.INSERT_TEXT)) {
				transferable = new ObjectTypeTransferable(TransferType.TEXT);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_IMAGE)) {
				transferable = new ObjectTypeTransferable(TransferType.PICTURE);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_IDEA)) {
				transferable = new ObjectTypeTransferable(TransferType.IDEA);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_AUDIO)) {
				transferable = new ObjectTypeTransferable(TransferType.AUDIO);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_VIDEO)) {
				transferable = new ObjectTypeTransferable(TransferType.VIDEO);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_LINE)) {
				transferable = new ObjectTypeTransferable(TransferType.LINE);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_RECTANGLE)) {
				transferable = new ObjectTypeTransferable(TransferType.RECT);
			} else if (surfaceTool.equals(SurfaceTool.INSERT_OVAL)) {
				transferable = new ObjectTypeTransferable(TransferType.OVAL);
			}
		}
		return transferable;
	}

	/**
	 * Turns to the item's page and selects the item. Ideas also switch on the Ideas view menu
	 * item. In layout view, the tree is chosen by whether the item's booklet is the book. A link
	 * jump selects the item in that tree and fires its listeners, and otherwise selection goes
	 * through the editor's selection model with the item's page. Outside layout view, the pattern
	 * view panel selects the item and scrolls to it.
	 */
	protected void turnPageItem(PageItem pageItem) {
		editor.getPagesHandler().turn(pageItem);
		if(pageItem instanceof Idea) {
			editor.getEditorMenuBar().getIdeasViewMenuItem().setSelected(true);
		}
		if(editor.isLayoutView()) {
			OutlineEditorTree tree = pageItem.getBooklet().isBook() ?
					editor.getOutlineEditorTree(true) : editor.getOutlineEditorTree(false);
			if(aboveLink && pageItem.getStudyLink() != null) {
				tree.select(pageItem);
				tree.fireOEListeners();
			} else {
				Page page = editor.getPagesHandler().getPageFor(pageItem);
				editor.getSelectionModel().select(pageItem,page);			
			}
			SwingSurface.setFocusObject(tree);
		} else {
			editor.getPatternViewPanel().selectAndScrollToObject(pageItem);
		}
	}
	
	/**
	 * Right-clicking a path that is already selected keeps the selection. With more than one
	 * selected, the multiple-selection popup gets only the PageItem nodes.
	 */
	protected void handlePopup(MouseEvent me) {
		OutlineEditorTree tree = (OutlineEditorTree)me.getSource();
		// Displays the appropriate pop-up menu for the right mouse button click on the tree.
		TreePath path = tree.getPathForLocation(me.getX(), me.getY());
		if(path == null) {
			return;
		}
		JPopupMenu menu = null;
		if(tree.getSelectionModel().isPathSelected(path)) {
			if(tree.getSelectionCount() > 1) {
				TreePath[] selectedNodes = tree.getSelectionPaths();
				Collection<PageItem> nodes = new ArrayList<>(0);
				for(TreePath treepath : selectedNodes) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)treepath.getLastPathComponent();
					if(node.getUserObject() instanceof PageItem) {
						nodes.add((PageItem)node.getUserObject());
					}
				}
				menu = editor.getPopupManager().getMultipleSelectionsPopup(nodes);
			} else {
				Object obj = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
				if(obj instanceof PageItem) {
					PageItem pageItem = (PageItem)obj;
					// The item counts as editable only if both the DRM check and the book-editing
					// permission allow it.
					boolean editable = DrmManager.isEditable(pageItem) && 
							Permissions.isBookEditingAllowed();
					menu = editor.getPopupManager().getPopup(pageItem, editable, true);
				}
			}
		} else {
			// Select that path.
			tree.setSelectionPath(path);
			tree.syncSelectionFromTreeToPage();
			Object obj = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
			if(obj instanceof PageItem) {
				PageItem pageItem = (PageItem)obj;
				boolean editable = DrmManager.isEditable(pageItem) && 
						Permissions.isBookEditingAllowed();
				menu = editor.getPopupManager().getPopup((PageItem)obj, editable, true);
			}
		}
		// Nodes that aren't PageItems produce no menu, so nothing is shown.
		if(menu != null) {
			menu.show(me.getComponent(), me.getX(), me.getY());
		}
	}

	/**
	 * Returns false when no tool is active, so callers need no null check.
	 */
	protected boolean isActiveTool(SurfaceTool check) {
		SurfaceTool tool = editor.getSurfaceManager().getActiveTool();
		return tool != null && tool.equals(check);
	}
}
