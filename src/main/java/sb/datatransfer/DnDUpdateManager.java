/*
 * Collects the changes reported during a drag-and-drop and, once the closing update event arrives,
 * redraws the affected surfaces and rulers, syncs the outline views and selects the dropped items.
 * transvering records three things: added items, deleted items together with the page each was on,
 * and items whose text items changed. A DROP_STARTED change empties all three collections. An
 * UpdateTransferEvent schedules update on the Swing event thread through UpdaterRunnuble, so the
 * redraw runs after the current event handling. update reads the collections but does not empty
 * them, so their contents last until the next DROP_STARTED.
 */
package sb.datatransfer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import sb.datatransfer.event.ChangeTransferEvent;
import sb.datatransfer.event.TransferEvent;
import sb.datatransfer.event.TransferEventListener;
import sb.datatransfer.event.UpdateTransferEvent;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.Ruler;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.Renderer;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.util.ExceptionHandler;

public class DnDUpdateManager implements TransferEventListener {
    /** Parent GUI */
    private final Editor editor;
    /** Parent Renderer */
    private final Renderer renderer;
    /** List of all objects, affected by D&D */
    private List<PageItem> addedObjects = new ArrayList<PageItem>();
    /** List of all objects, affected by D&D */
    private Map<PageItem, Page> deletedObjects = new HashMap<PageItem, Page>();
    /** List of all objects, affected by D&D */
    private List<PageItem> objectsWithTextItems = new ArrayList<PageItem>();

    /**
     * Last update event that was scheduled; an equal event arriving again is ignored until update
     * sets this back to null. When update returns early because nothing was added or deleted, the
     * field keeps its value, so an equal event stays ignored.
     */
    private TransferEvent prevEvent;
    
    /**
     * The renderer is fetched once here, so the editor must already supply it when this manager is
     * built.
     */
    public DnDUpdateManager(Editor newEditor) {
        editor = newEditor;
        renderer = editor.getRenderer();
    }
    
    /** Callback method for dnd processor */
    public void transvering(final TransferEvent evt) {
        if(evt instanceof ChangeTransferEvent) {
            ChangeTransferEvent event = (ChangeTransferEvent)evt;
            switch(event.getOperation()) {
                case DROP_STARTED: {
                    addedObjects.clear();
                    deletedObjects.clear();
                    objectsWithTextItems.clear();
                    break;
                }
                case OBJECT_ADDED: {
                    PageItem addItem = (PageItem)event.getValue();
                    // Added items are kept unique, so an item reported twice is drawn, outlined
                    // and selected once.
                    if(!addedObjects.contains(addItem))
                        addedObjects.add(addItem);
                    break;
                }
                case OBJECT_DELETED: {
                    PageItem delItem = (PageItem)event.getValue();
                    // The page is looked up when the deletion is reported and stored as the map
                    // value; update later tests these pages, not the deleted items, for book,
                    // study-guide and table-top redraws.
                    if(!deletedObjects.keySet().contains(delItem))
                        deletedObjects.put(delItem,
                                           editor.getPagesHandler().getPageFor(delItem));
                    break;
                }
                case TEXTITEMS_CHANGED: {
                    final PageItem textItem = (PageItem)event.getValue();
                    // No duplicate check here, so an item reported twice is listed twice; the
                    // text-item checks in update stop at the first match, so repeats change
                    // nothing there.
                    objectsWithTextItems.add(textItem);
                    break;
                }
                default:
                    break;
            }
        }
        else if(evt instanceof UpdateTransferEvent && !evt.equals(prevEvent)) {
            prevEvent = evt;
            // UpdateEvent is comming after all ChangeEvent, and it
            // should be last one
            SwingUtilities.invokeLater(new UpdaterRunnuble(evt));
        }
    }
    
    /**
     * Does nothing when the drop neither added nor deleted items; reported text-item changes alone
     * do not trigger a redraw.
     */
    protected void update() {
        if(addedObjects.isEmpty() &&
           deletedObjects.isEmpty()) return;
        
        // Sorting fixes the order of outline insertions and of selection; focus ends on the last
        // focusable item in this order.
        Collections.sort(addedObjects, PageItem.POSITIONAL_COMPARATOR);

        // The deleted items' pages stand in for the items themselves in the checks below; a page
        // appears once for each deleted item that was on it.
        final Iterable<Page> pagesList = new LinkedList<Page>(deletedObjects.values());
        
        // Each flag is true when any added item or any deleted item's page falls in that area; for
        // example, moving an item from a study-guide page to a book page puts it in addedObjects
        // on a book page and puts the study-guide page in pagesList, so both updateBook and
        // updateSG become true.
        final boolean updateBook = checkBookUpdate(addedObjects) || checkBookUpdate(pagesList);
        final boolean updateSG =   checkSGUpdate(addedObjects) || checkSGUpdate(pagesList);
        final boolean updateTableTop =   checkTableTopUpdate(addedObjects) || checkTableTopUpdate(pagesList);

        final Selnovik selnovik = editor.getActiveBook();

        final SurfaceManager surfaceManager = editor.getSurfaceManager();
        // A book redraw needs an active book; the full-screen flag picks the table-top surface and
        // rulers of either the full-screen window or the main window.
        if(updateBook && selnovik != null) {
            BookletState contentState = editor.getBookState().getContentState();

            TableTopSurface tableTop;
            Ruler verticalRuler, horizontalRuler;
            if(editor.isFullScreen()) {
                tableTop = surfaceManager.getBookTableTopSurfaceFS();
                verticalRuler = editor.getFullScreenWindow().getVerticalRuler();
                horizontalRuler = editor.getFullScreenWindow().getHorizontalRuler();
            }
            else {
                tableTop = surfaceManager.getBookTableTopSurface();
                horizontalRuler = editor.getHorizontalRuler();
                verticalRuler = editor.getVerticalRuler();
            }
            renderer.render(selnovik.getContent(), contentState, tableTop);
            // Shadows on both rulers are reset to null and repainted after the content is
            // rendered.
            verticalRuler.setShadow(null);
            verticalRuler.repaint();
            horizontalRuler.setShadow(null);
            horizontalRuler.repaint();
        }

        if(updateSG && selnovik != null) {
            BookletState sgState = editor.getBookState().getStudyGuideState();
            
            Booklet studyGuide = selnovik.getStudyGuide();

            // In double-sided mode the page pair starting at the state's west page index is
            // rendered; otherwise only the active study-guide page is.
            if(editor.isFullScreen()) {
                if(surfaceManager.isSGDoubleSided()) {
                    TableTopSurface tableTopSurface;
                    tableTopSurface = editor.getSurfaceManager().getSgTableTopSurfaceFS();
                    renderer.renderPagePair(studyGuide, sgState,
                                            sgState.getWestPageIndex(), tableTopSurface);
                }
                else {
                    renderer.renderPage(editor.getActiveSgPage(),
                                        surfaceManager.getStudyGuideSurfaceFS());
                }
            }
            else { /* Editor is not Full Screen */
                if(surfaceManager.isSGDoubleSided()) {
                    TableTopSurface tableTopSurface;
                    tableTopSurface = editor.getSurfaceManager().getSgTableTopSurface();
                    renderer.renderPagePair(studyGuide, sgState, 
                                            sgState.getWestPageIndex(), tableTopSurface);
                }
                else {
                    renderer.renderPage(editor.getActiveSgPage(),
                                        surfaceManager.getStudyGuideSurface());
                }
            }
            
            // Study-guide rulers come from the full-screen window or, in windowed mode, from the
            // study-guide panel rather than the editor's own rulers.
            Ruler verticalRuler, horizontalRuler;
            if(editor.isFullScreen()) {
                verticalRuler   = editor.getFullScreenWindow().getVerticalRuler();
                horizontalRuler = editor.getFullScreenWindow().getHorizontalRuler();
            }
            else {
                horizontalRuler = editor.getStudyGuidePanel().getHorizontalRuler();
                verticalRuler   = editor.getStudyGuidePanel().getVerticalRuler();
            }
            verticalRuler.setShadow(null);
            verticalRuler.repaint();
            horizontalRuler.setShadow(null);
            horizontalRuler.repaint();
        }
        
        // The table-top redraw does not depend on an active book.
        if(updateTableTop) {
            if(editor.isFullScreen())
                renderer.renderTableTop(surfaceManager.getBookTableTopSurfaceFS());
            else
                renderer.renderTableTop(surfaceManager.getBookTableTopSurface());
            surfaceManager.getBookTableTopSurface().repaint();
        }

        // Outline editor listeners are detached while the outline models and the selection change,
        // and are reattached afterwards; deletions are applied before additions.
        editor.getEditorTabPane().removeOEListeners();
        deleteFromOutlineView(deletedObjects);
        addToOutlineView(addedObjects);
        
        // Select everything, affected by D&D
        handleSelection(addedObjects);
        editor.getEditorTabPane().restoreOEListeners();

        // Render TextItems, if some where added
        if(objectsWithTextItems.size() > 0 && selnovik != null ) {
            boolean updateBookTextItems = checkBookUpdate(objectsWithTextItems) ||
                checkBookUpdate(pagesList);
            boolean updateSGTextItems = checkSGUpdate(objectsWithTextItems) ||
                checkSGUpdate(pagesList);
            if(updateBookTextItems)
                selnovik.getTextItemHandler().updateContentTextItems(updateTableTop);
            if(updateSGTextItems)
                selnovik.getTextItemHandler().updateStudyguideTextItems(updateTableTop);
            // Show all weblinks and all keywods
            editor.getEditorTabPane().getWeblinkPane().showWeblinks();
            editor.getEditorTabPane().getKeywordPane().showKeywords();
            editor.getEditorTabPane().repaint();
        }
        // Clearing prevEvent lets the next update event, even one equal to the last, be scheduled
        // again.
        prevEvent = null;
    }
    
    /**
     * Each item is removed from the outline view of its own booklet; items whose booklet has no
     * outline view are skipped.
     */
    private void deleteFromOutlineView(Map<PageItem, Page> items) {
        for(PageItem item : items.keySet()) {
            OutlineEditorTreeModel outlineView =
                editor.getViewManager().getOutlineView(item.getBooklet());
            if(outlineView != null) outlineView.delete(item);
        }
    }
    
    /** Add all added objects to respective views */
    protected void addToOutlineView(Iterable<PageItem> items) {
        // Same lookup as deleteFromOutlineView, adding each item in the order given, so the sorted
        // order of update is kept.
        for(PageItem item : items) {
            OutlineEditorTreeModel outlineView =
                editor.getViewManager().getOutlineView(item.getBooklet());
            if(outlineView != null) outlineView.add(item);
        }
    }
    
    /**
     * Accepts a mix of Pages and PageItems, mapping each PageItem to its page through the pages
     * handler; other objects and items with no page are ignored, and the first book page found
     * ends the scan with true.
     */
    protected boolean checkBookUpdate(final Iterable items) {
        Page page;
        for(Object item : items) {
            page = null;
            if(item instanceof Page)
                page = (Page)item;
            else if(item instanceof PageItem)
                page = editor.getPagesHandler().getPageFor((PageItem)item);
            if(page != null && page.isBookPage())
                return true;
        }
        return false;
    }
    
    /**
     * Same scan as checkBookUpdate, but true on the first study-guide page.
     */
    protected boolean checkSGUpdate(final Iterable items) {
        Page page;
        if(editor.getSurfaceManager().isSGDoubleSided()) {
            for(Object item : items) {
                page = null;
                if(item instanceof Page)
                    page = (Page)item;
                else if(item instanceof PageItem)
                    page = editor.getPagesHandler().getPageFor((PageItem)item);
                if(page != null && page.isStudyGuidePage())
                    return true;
            }
        }
        else {
            for(Object item : items) {
                page = null;
                if(item instanceof Page)
                    page = (Page)item;
                else if(item instanceof PageItem)
                    page = editor.getPagesHandler().getPageFor((PageItem)item);
                if(page != null && page.isStudyGuidePage())
                    return true;
            }
        }
        return false;
    }
    
    /**
     * A Page or a PageItem only ends the loop when it has no booklet. Any item that is not a Page
     * is cast to PageItem.
     */
    protected static boolean checkTableTopUpdate(final Iterable items) {
        for(Object item : items) {
            if(item instanceof Page) {
                if(((Page)item).getBooklet() == null)
                    return true;
            }
            else {
                if(((PageItem)item).getBooklet() == null)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Selection events are switched off for the batch so listeners are not notified item by item;
     * the earlier selection is cleared first, so an empty iterable leaves nothing selected.
     */
    protected void handleSelection(Iterable<PageItem> selection) {
        final SelectionModel selectionModel = editor.getSelectionModel();
        selectionModel.setDisableEvents(true);
        selectionModel.deselectAll();
        Page page;
        for(PageItem pageItem : selection) {
            page = editor.getPagesHandler().getPageFor(pageItem);
            selectionModel.select(pageItem, page);
            // Each focusable component requests focus in turn, so the last rendered item that is
            // not a text item keeps it.
            PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(pageItem);
            // Focus is not moved to TextItems
            if(component != null && !(pageItem instanceof TextThingy))
                ((Component)component).requestFocus();
        }
        selectionModel.setDisableEvents(false);
    }
    
    /**
     * Runs update on the event thread; any exception is passed to ExceptionHandler instead of
     * escaping into the event queue.
     */
    public class UpdaterRunnuble implements Runnable {
        private TransferEvent event;
        public UpdaterRunnuble(TransferEvent evt) {
            event = evt;
        }
        public void run() {
            try {
                if(event instanceof UpdateTransferEvent) update();
            }
            catch(Exception e) {
                ExceptionHandler.handle("Unable to update surface after Drag&Drop", e);
            }
            return;
        }
        /**
         * Gives access to the update event this task was created for.
         */
        public TransferEvent getEvent() {
            return event;
        }
    }
}
