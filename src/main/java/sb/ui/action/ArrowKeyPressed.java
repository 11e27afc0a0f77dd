package sb.ui.action;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.DrmManager;
import sb.editor.comp.AbstractPageItemComponent;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.undo.edits.layout.RepositionComponentEdit;

/**
 * Moves, scrolls or beeps in response to arrow keys, collecting the original and final positions
 * of moved items so that handleUndo can record the whole nudge as undoable edits.
 */
public class ArrowKeyPressed {
	
	private final Editor editor;
	
	public static final int ACTION_MOVE = 0;
    public static final int ACTION_SCROLL = 1;
    public static final int ACTION_BEEP = 2;
	
	
	private static class ShiftData {
		Point2D.Float oldLocation;
		Point2D.Float newLocation;
		/**
		 * Null when the move broke no links; otherwise these edits are grouped with the reposition
		 * edit into one compound edit.
		 */
		List<UndoableEdit> unlinkEdits; // these are "extra" edits that should accompany the whole change...
	}
	
	
	/**
	 * Keyed by item, so repeated presses keep overwriting the entry; resetState must clear it
	 * between gestures.
	 */
	protected Map<PageItem, ShiftData> movedObjects = new HashMap<PageItem, ShiftData>();
	protected List<UndoableEdit> deeds = new ArrayList<UndoableEdit>();
	
	
    protected ArrowKeyPressed(Editor editor) {
        this.editor = editor;
    }
    
	private static ArrowKeyPressed instance;
	
	/**
	 * One shared instance per editor; asking with a different editor replaces it and drops any
	 * moves that had not yet been recorded.
	 */
	public static ArrowKeyPressed getInstance(Editor editor){
		if (instance == null || instance.editor != editor) {
			instance = new ArrowKeyPressed(editor);
		}
		return instance;
	}
	
	/**
	 * Walks up the component tree from the event source; returns null if the source is not a
	 * component or has no Surface ancestor.
	 */
	protected static Surface getSurface(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof Component) {
            Component cmp = (Component) src;
            while ((cmp != null) && !(cmp instanceof Surface)) {
                cmp = cmp.getParent();
            }
            return (Surface) cmp;
        } else {
            return null;
        }
    }
	
	/**
     * Returns the increment in inches by which to shift objects when the arrow
     * keys are pressed.
     * <p>
     * By default this is 1/16 of an inch (0.04 inch with a metric ruler), but
     * if the control key is pressed, it is broken down further so that we can
     * move an object about one screen pixel at a time.
     */
	protected float getShift(ActionEvent e) {
        if ((e.getModifiers() & ActionEvent.CTRL_MASK) == 0) {

        	if(editor.getHorizontalRuler().isMetric()){
        		/*
        		 * 0.04 * 25 = 1.00
        		 * 0.04 * 24 = 0.96
        		 */
        		return 0.04f;
        	} else {
        		return 0.0625f; // 1/16th of an inch
        	}
        } else {
            // The ctrl step is about one screen pixel at the current zoom: at zoom 2, 0.0139 / 2 ≈
            // 0.007 inch.
            double zoom = getSurface(e).getZoomFactor();
            double pixel = 0.0139; // about 1/72 of an inch
            pixel /= zoom;
            return (float) pixel; //return the pixel
        }
    }
	
	/**
	 * Returns the grid location to snap to when moving towards smaller values
	 * without the ctrl key pressed.
	 * 
	 * @param horizontalRuler->The relative horizontal ruler of the selected item.
	 * @param newX->	The current value for the selected item.  
	 **/
	protected static float getPrevLocation(Ruler horizontalRuler, float newX){
	    float base = 0.0625f; // 1/16th of an inch
	    float result = newX;
	    if(horizontalRuler.isMetric()){
	        /*
	    	 * 0.04 * 25 = 1.00
	    	 * 0.04 * 24 = 0.96
	    	 */
	        base = 0.04f;
	     }
	    // With base 0.0625 and newX 0.1, div = floor(1.6) = 1, so the result is 0.0625, the grid
	    // line below newX.
	    int div = (int) Math.floor(newX/base);
   	    // Values already on the grid are returned unchanged, so the caller falls back to a plain
   	    // shift.
   	    if(Float.compare(newX%(base),0f) != 0){// if the value is not on the grid, snap it to a grid line.
	       result = div*base;
	    }
	    return result;
	}
	
	/**
	 * Returns the grid location to snap to when moving towards bigger values
	 * without the ctrl key pressed.
	 * 
	 * @param horRuler->The relative horizontal ruler of the selected item.
	 * @param newX->	The current value for the selected item.  
	 */
	protected static float getNextLocation(Ruler horRuler, float newX){
	    float base = 0.0625f; // 1/16th of an inch
	    float result = newX;
	    if (horRuler.isMetric()){
	        /*
	    	 * 0.04 * 25 = 1.00
	    	 * 0.04 * 24 = 0.96
	    	 */
	        base = 0.04f;
	    }
	    // With base 0.0625 and newX 0.1, div = 1 and the result is 2 * 0.0625 = 0.125, the grid
	    // line above newX.
	    int div = (int) Math.floor(newX/base);
	    if(Float.compare(newX%(base),0f) != 0){// if the value is not on the grid, shift it to the next bigger grid.
	        result = (div + 1)*base;
	    }
	    return result;
	}
	
	/**
	 * Determines the action to take. Available options are to beep, scroll the
	 * work area or move the object.
	 */
    private int getMoveAction() {

        SelectionModel selectionModel = editor.getSelectionModel(); // get my list of selected objects
        
        // An empty selection scrolls the view instead of moving anything.
        if (editor.getSelectionModel().size() == 0) { // there are no items, scroll the page
            return ACTION_SCROLL;
        } else if (editor.isPatternView()) { // no patterns to edit
            return ACTION_BEEP;
        } else { 
            /*
             * User cannot nudge owned thingies who belong to a group. The
             * check stops at the first thingy that is not owned.
             */
            List<PageItem> selection = editor.getSelectionModel().getSelections();
            // Stops at the first selected thingy the user does not own, so owned grouped thingies
            // later in the selection are not checked.
            for (PageItem pageItem : selection) {
                if (pageItem instanceof Thingy) {
                    Thingy thingy = (Thingy) pageItem;
                    if (DrmManager.hasOwnership(thingy)) {
                        if (thingy.getGroupThingy() != null) {
                            return ACTION_BEEP;
                        }
                    } else {
                        break;
                    }
                }
            }
            /*
             * Off the tabletop, objects of a published book or objects that
             * are not editable cannot be nudged.
             */
            Selnovik selnovik = editor.getActiveBook();
            // The published and editable checks apply only off the tabletop and only when a book
            // is open.
            if (!selectionModel.isSelectionOnTabletop() && selnovik != null) {
                if (selnovik.isPublished()) {
                    return ACTION_BEEP;
                }
                if (!DrmManager.isAllObjectsEditable(selection)) {
                    return ACTION_BEEP;
                }
            }
            // If we get here, we are good to do the move.
            return ACTION_MOVE;
        }
    }
    
    /**
	 * Builds reposition edits for all moved objects and hands them to the
	 * undo manager.
	 */
    public void handleUndo() {
        // Nothing is sent to the undo manager when no item moved since the last reset.
        if (!movedObjects.isEmpty()) {

        	deeds.clear();
            for (PageItem pageItem : movedObjects.keySet()) {
                // Items without a booklet get no reposition edit.
                if (pageItem.getBooklet() == null) {
                    continue;
                }
                ShiftData positions = movedObjects.get(pageItem);
                RepositionComponentEdit edit = new RepositionComponentEdit(editor, pageItem, positions.newLocation);
                edit.setOldPosition(positions.oldLocation);
                // if there were unlinking edits that were generated during this change, we need to add them here
                if (positions.unlinkEdits == null) {
                    deeds.add(edit);
                } else {
                    // Unlink edits go in before the reposition edit, so undo reverses the move
                    // first and then restores the links.
                    CompoundEdit unlinkByRepositionEdit = new CompoundEdit();
                    for (UndoableEdit unlinkEdit : positions.unlinkEdits) {
                        unlinkByRepositionEdit.addEdit(unlinkEdit);
                    }
                    unlinkByRepositionEdit.addEdit(edit);
                    unlinkByRepositionEdit.end();
                    deeds.add(unlinkByRepositionEdit);
                }
            }
            // All edits of this nudge are handed over in one call; 2 is passed through as the
            // manager expects it.
            editor.getEditorUndoManager().handleUndo(deeds, 2);
        }
    }
    
	/**
	 * Checks whether moving the item breaks its links.
	 * <p>
	 * If the object is an Idea, its links are checked. If the object is a
	 * linked text thingy, its links are checked when it has a parent Idea or
	 * when its link child has one.
	 */
    protected static void handleLinks(PageItem pageItem, DefaultLinkManager linkManager) {

        // Ideas are always checked; a linked text thingy is checked only when it or its link child
        // has a parent Idea.
        if (pageItem instanceof Idea) {
            linkManager.checkLinksBreakage((Idea) pageItem, false);
        } else if (pageItem instanceof TextThingy && ((TextThingy) pageItem).isLinked()) {
            TextThingy thingy = (TextThingy) pageItem;
            Idea idea = thingy.getParentIdea();
            if (idea == null) {
                // If parent Idea object is null, we need to ensure that we only deal with thingys.
                if (thingy.getLinkChild() != null && thingy.getLinkChild().getParentIdea() != null) {
                    linkManager.checkLinksBreakage(thingy, false);
                }
            } else {
                linkManager.checkLinksBreakage(thingy, false);
            }
        }
    }
	
	public void processLeftKeyPress(ActionEvent e) {

		int action = getMoveAction();
        if (action == ACTION_SCROLL) {
            JScrollPane scroll = editor.getTableTopScrollPane();
            if (e.getSource() instanceof StudyGuideSurface){
				scroll = editor.getStudyGuidePanel().getStudyguideScrollPane();
			}
            // Scrolls the tabletop by one block, or the study guide pane when the key came from
            // that surface.
            int shift = scroll.getHorizontalScrollBar().getBlockIncrement();
            int value = scroll.getHorizontalScrollBar().getValue();
            scroll.getHorizontalScrollBar().setValue(value - shift);
            return;
        } else if (action == ACTION_BEEP) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        float shift = getShift(e);
        List<PageItem> selection = editor.getSelectionModel().getSelections();
        for (int i = 0, size = selection.size(); i < size; i++) {
            PageItem pageItem = selection.get(i);
            AbstractPageItemComponent sic = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (sic != null) {
                int pixelX = sic.getX();
                if (pageItem instanceof Thingy) {
                	float x = pageItem.getX();
                	float newX = x - shift;
                	float prevLocation = getPrevLocation(editor.getHorizontalRuler(), x);
                	// Snapping to the previous grid line applies only without ctrl; with ctrl the
                	// fine pixel step is used.
                	if(prevLocation < x && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0){
                        newX = prevLocation;
                    }
                    ShiftData positions = setX(sic, newX);
                    // If rounding left the component on the same pixel, the whole selection is
                    // shifted again; this recursion ends only once a pixel change shows up.
                    if (pixelX == sic.getX()) { // the component did not move on screen; shift again
                        processLeftKeyPress(e);
                    }
                    // Set after any recursive call, so the recorded location is the final one;
                    // oldLocation comes from the first setX of this pass.
                    positions.newLocation = pageItem.getLocation();
                    movedObjects.put(pageItem, positions);
                }
            }
        }
        ((Component) getSurface(e)).repaint();
	}
	
	public void processRightKeyPress(ActionEvent e) {

		int action = getMoveAction();
        if (action == ACTION_SCROLL) {
            JScrollPane scroll = editor.getTableTopScrollPane();
            if (e.getSource() instanceof StudyGuideSurface){
				scroll = editor.getStudyGuidePanel().getStudyguideScrollPane();
			}
            int shift = scroll.getHorizontalScrollBar().getBlockIncrement();
            int value = scroll.getHorizontalScrollBar().getValue();
            scroll.getHorizontalScrollBar().setValue(value + shift);
            return;
        } else if (action == ACTION_BEEP) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        float shift = getShift(e);
        List<PageItem> selection = editor.getSelectionModel().getSelections();
        for (int i = 0, size = selection.size(); i < size; i++) {
            PageItem pageItem = selection.get(i);
            AbstractPageItemComponent sic = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (sic != null) {
                int pixelX = sic.getX();
                if (pageItem instanceof Thingy) {
                	float x = pageItem.getX();
                    float newX = x + shift;
                    float nextLocation = getNextLocation(editor.getHorizontalRuler(), x);
                    // Snap to the next grid line only without ctrl and only if that line is ahead
                    // of x.
                    if(nextLocation > x && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0){
                        newX = nextLocation;
                    }
                    ShiftData positions = setX(sic, newX);
                    if (pixelX == sic.getX()) { // the component did not move on screen; shift again
                        processRightKeyPress(e);
                    }
                    positions.newLocation = pageItem.getLocation();
                    movedObjects.put(pageItem, positions);
                }
            }
        }
        ((Component) getSurface(e)).repaint();
	}
	
	public void processUpKeyPress(ActionEvent e) {

        int action = getMoveAction();
        if (action == ACTION_SCROLL) {
            JScrollPane scroll = editor.getTableTopScrollPane();
            if (e.getSource() instanceof StudyGuideSurface){
				scroll = editor.getStudyGuidePanel().getStudyguideScrollPane();
			}
            int shift = scroll.getVerticalScrollBar().getBlockIncrement();
            int value = scroll.getVerticalScrollBar().getValue();
            scroll.getVerticalScrollBar().setValue(value - shift);
            return;
        } else if (action == ACTION_BEEP) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
		Surface surface = getSurface(e);
		/*
		 * Detach the outline editor listeners while the selection is moved.
		 */
		editor.getEditorTabPane().removeOEListeners();
		float shift = getShift(e);
        List<PageItem> selection = editor.getSelectionModel().getSelections();
        for (int i = 0, size = selection.size(); i < size; i++) {
            PageItem pageItem = selection.get(i);
            AbstractPageItemComponent sic = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (sic != null) {
                int pixelY = sic.getY();
                float y = pageItem.getY();
                float newY = y - shift;
                
                // The vertical grid also uses the horizontal ruler's unit setting.
                float prevLocation = getPrevLocation(editor.getHorizontalRuler(), y);
                if(prevLocation < y && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0){
                    newY = prevLocation;
                }
                ShiftData positions = new ShiftData();
                positions.oldLocation = pageItem.getLocation();
                if (pageItem instanceof Idea) {
                	// Ideas may not move above the top of the page.
                	newY = Math.max(0.0f, newY);
                }
                pageItem.setY(newY);
                // The component is moved to its own current coordinates, presumably recomputed
                // from the item's new location.
                sic.setLocation(sic.getX(), sic.getY());

                if (sic.getPageItem() instanceof Thingy) {
                    // Repeating thingies on a booklet page have a copy on the opposite surface
                    // that must follow the move.
                    if (((Thingy) sic.getPageItem()).isRepeating() && (sic.getSurface() instanceof BookletPageSurface)) {
                        BookletPageSurface opposite = editor.getSurfaceManager().getOpposingSurface((BookletPageSurface) sic.getSurface());
                        AbstractPageItemComponent sic2 = (AbstractPageItemComponent) opposite.getPageItemComponent(sic.getPageItem());
                        if (sic2 != null) {
                            sic2.setLocation(sic2.getX(), sic2.getY());
                        }
                    }
                }
                Selnovik selnovik = editor.getActiveBook();
				if (selnovik != null) {
					// Lets get the view manager involved in this fun...
					Page page = editor.getPagesHandler().getPageFor(pageItem);
					OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
					if (outlineView != null) {
						OutlineEditorTree tree = editor.getOutlineEditorTree(page.getBooklet().isBook());
						outlineView.refresh(pageItem, tree);
						// And lets get the tree to highlight this change.
						tree.select(pageItem);
					}
				}
                // Same recursion as the horizontal case: repeat until the component moves at least
                // one pixel on screen, unless the item could not move at all.
                if (pixelY == sic.getY() && pageItem.getY() != y) {
                    processUpKeyPress(e);
                }
                positions.newLocation = pageItem.getLocation();
                // The unlink edits of a nested shift stay with the entry that replaces its own.
                ShiftData nested = movedObjects.put(pageItem, positions);
                if (nested != null) positions.unlinkEdits = nested.unlinkEdits;
                if (surface != null) {
                	/*
                     * Check whether the move broke any links.
                     */
                	handleLinks(pageItem, surface.getSurfaceLinkManager());
                	/*
                     * Look to see if we just did an unlink operation and if we broke a relationship, we need to add those edits in.
                     */
                    if(editor.getEditorUndoManager().getActiveManager() != null){
	                    // Unlink edits produced by handleLinks are kept in the active manager's
	                    // cache; they are copied here and the cache is cleared so the next item's
	                    // check starts empty.
	                    List<UndoableEdit> edits = editor.getEditorUndoManager().getActiveManager().getCache();
	                    if (edits.size() > 0) { // yes we did, store the edits
	                        positions.unlinkEdits = new ArrayList<UndoableEdit>(edits);
	                        // ...and clear out the manager's cache but not our list.
	                        editor.getEditorUndoManager().getActiveManager().clearCache();
	                    }
                    }
                    ((Component) surface).repaint();
				}
            }
        }
		editor.getEditorTabPane().restoreOEListeners();
	}
	
	public void processDownKeyPress(ActionEvent e) {
		
		int action = getMoveAction();
        if (action == ACTION_SCROLL) {
            JScrollPane scroll = editor.getTableTopScrollPane();
            if (e.getSource() instanceof StudyGuideSurface){
				scroll = editor.getStudyGuidePanel().getStudyguideScrollPane();
			}
            int shift = scroll.getVerticalScrollBar().getBlockIncrement();
            int value = scroll.getVerticalScrollBar().getValue();
            scroll.getVerticalScrollBar().setValue(value + shift);
            return;
        } else if (action == ACTION_BEEP) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        Surface surface = getSurface(e);
		/*
		 * Detach the outline editor listeners while the selection is moved.
		 */
		editor.getEditorTabPane().removeOEListeners();
        float shift = getShift(e);
        List<PageItem> selection = editor.getSelectionModel().getSelections();
        for (int i = 0, size = selection.size(); i < size; i++) {
            PageItem pageItem = selection.get(i);
            AbstractPageItemComponent sic = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);

            if (sic != null) {
                int pixelY = sic.getY();
                float y = pageItem.getY();
                float newY = y + shift;
                
                float nextLocation = getNextLocation(editor.getHorizontalRuler(), y);
                if(nextLocation > y && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0){
                    newY = nextLocation;
                }
                ShiftData positions = new ShiftData();
                positions.oldLocation = pageItem.getLocation();
                if (pageItem instanceof Idea) {
                	// Ideas may not move below the page height.
                	newY = Math.min(pageItem.getPageHeight(),newY);
                }
                pageItem.setY(newY);
                sic.setLocation(sic.getX(), sic.getY());

                if (sic.getPageItem() instanceof Thingy) {
                    if (((Thingy) sic.getPageItem()).isRepeating() && (sic.getSurface() instanceof BookletPageSurface)) {
                        BookletPageSurface opposite = editor.getSurfaceManager().getOpposingSurface((BookletPageSurface) sic.getSurface());
                        AbstractPageItemComponent sic2 = (AbstractPageItemComponent) opposite.getPageItemComponent(sic.getPageItem());
                        if (sic2 != null) {
                            sic2.setLocation(sic2.getX(), sic2.getY());
                        }
                    }
                }
                Selnovik selnovik = editor.getActiveBook();
				if (selnovik != null) {
					// Lets get the view manager involved in this fun...
					Page page = editor.getPagesHandler().getPageFor(pageItem);
					OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
					if (outlineView != null) {
						OutlineEditorTree tree = editor.getOutlineEditorTree(page.getBooklet().isBook());
						outlineView.refresh(pageItem, tree);
						// And lets get the tree to highlight this change.
						tree.select(pageItem);
					}
				}
                if (pixelY == sic.getY() && pageItem.getY() != y) {
                    processDownKeyPress(e);
                }
                positions.newLocation = pageItem.getLocation();
                ShiftData nested = movedObjects.put(pageItem, positions);
                if (nested != null) positions.unlinkEdits = nested.unlinkEdits;
                if (surface != null) {
                	/*
                     * Check whether the move broke any links.
                     */
                	handleLinks(pageItem, surface.getSurfaceLinkManager());
                	/*
                     * Look to see if we just did an unlink operation and if we broke a relationship, we need to add those edits in.
                     */
                    if(editor.getEditorUndoManager().getActiveManager() != null){
                        List<UndoableEdit> edits = editor.getEditorUndoManager().getActiveManager().getCache();
                        if (edits.size() > 0) { // yes we did, store the edits
                            positions.unlinkEdits = new ArrayList<UndoableEdit>(edits);
                            // ...and clear out the manager's cache but not our list.
                            editor.getEditorUndoManager().getActiveManager().clearCache();
                        }
                    }
                    ((Component) surface).repaint();
                }
            }
        }
		editor.getEditorTabPane().restoreOEListeners();
	}
	
    /**
     * Records the old location before changing x; the caller fills in newLocation after any
     * recursive shifting.
     */
    private ShiftData setX(AbstractPageItemComponent sic, float newX) {

        PageItem pageItem = sic.getPageItem();
        ShiftData positions = new ShiftData();
        positions.oldLocation = pageItem.getLocation();
        pageItem.setX(newX);
        sic.setLocation(sic.getX(), sic.getY());

        if (sic.getPageItem() instanceof Thingy) {
            // Uses the repeat pattern rather than isRepeating, unlike the vertical moves, to
            // decide whether the opposite copy follows.
            if (((Thingy) sic.getPageItem()).getThingyRepeatPattern() != null && (sic.getSurface() instanceof BookletPageSurface)) {
                BookletPageSurface opposite = editor.getSurfaceManager().getOpposingSurface((BookletPageSurface) sic.getSurface());
                AbstractPageItemComponent sic2 = (AbstractPageItemComponent) opposite.getPageItemComponent(sic.getPageItem());
                if (sic2 != null) {
                    sic2.setLocation(sic2.getX(), sic2.getY());
                }
            }
        }
        return positions;
    }
    
    /**
     * Must be called between gestures; otherwise the next handleUndo records stale moves again.
     */
    public void resetState() {
        movedObjects.clear();
    }
	
}
