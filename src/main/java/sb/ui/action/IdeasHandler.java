/*
 * Adds and removes ideas on book pages for an editor and records each change as an undoable idea
 * edit. A caller sets an idea and an operation, then calls remove, which takes the rendered
 * component off its surface and the idea off its page, and leaves the edit and a text-refresh flag
 * for the caller to read. add builds a new idea at a clicked height, may warn that links will
 * break, and inserts it through an add edit. The idea, component, edit and operation persist
 * between calls until clear drops them.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sb.dialog.EducatingDialog;
import sb.editor.comp.CompFactory;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.util.IdGen;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

public class IdeasHandler {

    public static final int DELETE_CUT = 0;
    public static final int DELETE_REMOVE = 1;

    /**
     * Operation value that makes remove do nothing. remove sets it again after every completed
     * removal, so each removal needs a fresh setOperation.
     */
    public static final int CANCELED = -1;
    
    public static final int POSITION_FIRST = 0;
    public static final int POSITION_MIDDLE = 1;
    public static final int POSITION_LAST = 2;
    
    protected Idea idea;
    protected IdeaComponent ideaComponent;
    protected int operation;
    protected int operationResult;
    
    protected boolean updateTextItems;
    
    /**
     * Set to null once remove passes its early checks, and filled only when that removal
     * completes.
     */
    protected AddDeleteIdeaEdit currEdit;
    
    protected Editor editor;
    
    public IdeasHandler(Editor editor) {
        this.editor = editor;
    }
    
    public void setIdea(Idea idea) {
        this.idea = idea;
    }   
    
    public void setOperation(int operation) {
        // Both fields start equal; operationResult keeps the caller's value after remove resets
        // operation to CANCELED.
        this.operationResult = operation;
        this.operation = operation;
    }

    protected Idea getIdea() {
        return idea;
    }

    public int getOperationResult() {
        return operationResult;
    }
    
    protected int getOperation() {
        return operation;
    }
    
    public AddDeleteIdeaEdit getDeleteEdit() {
        return currEdit;
    }
    
    public IdeaComponent getIdeaComponent() {
        return ideaComponent;
    }
    
    public boolean isUpdateTextItems() {
        return updateTextItems;
    }
    
    
    public void remove() throws InterruptedException {
        if (operation == CANCELED)
            return;
        
        Selnovik selnovik = editor.getActiveBook();
        if (selnovik == null)
            return;
        
        // Without an explicit idea, the editor's active idea is removed.
        if (idea == null) 
            idea = editor.getContentState().getActiveIdea();
        
        if (idea == null)
            return;
        
        currEdit = null;
        
        // A rendered idea gets an edit tied to its surface and component; otherwise the edit is
        // built from the idea alone.
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(idea);
        Surface surface = null;
        
        AddDeleteIdeaEdit ideaEdit;
        
        if (comp != null) {
            surface = comp.getSurface();
            ideaEdit = new AddDeleteIdeaEdit(editor, surface, (IdeaComponent) comp, 
                    null, 0);
        } else {
            ideaEdit = new AddDeleteIdeaEdit(editor, idea, 0);
        }
        // Read from the edit before anything is removed, and exposed through isUpdateTextItems.
        updateTextItems = ideaEdit.isRefreshTextItems();
        
        // The edit is created with 0 and switched to type 4 for a cut.
        if (operation == DELETE_CUT)
            ideaEdit.setOperationType(4);
        

        if (comp != null && surface != null) {
            surface.removePageItemComponent(comp);
            ((Component) surface).repaint();
        }

        // The booklet is read before the idea leaves its page; its isBook flag selects which
        // outline tree is expanded afterward.
        Booklet booklet = idea.getBooklet();
        idea.getPage().removeIdea(idea);

        editor.getOutlineEditorTree(booklet.isBook()).expandFirstLevel();
        
        currEdit = ideaEdit;
        
        // With operation back at CANCELED, a later remove returns at once until setOperation is
        // called again.
        idea = null;
        operation = CANCELED;
    }
    
   
    public IdeaComponent add(Surface surface, Point point) {
        return add(surface, null, point);
    }

    
    /**
     * page is used only when surface is null, since a surface supplies its own page, so without a
     * surface page must not be null. Table-top surfaces and pages that are not content pages get
     * no idea, and null is returned.
     */
    public IdeaComponent add(Surface surface, Page page, Point point) { 
        if (surface != null) {
            page = surface.getPage();
        }

        if ((surface instanceof TableTopSurface) 
            || !page.getPageType().equals(PageType.CONTENT_PAGE)) 
            return null;    
        
        Idea ideaItem = new Idea(IdGen.idea());
        ideaItem.setShowInToc(true);
        ideaItem.setAnchored(false);

        // Converts the click height to unzoomed pixels, then to inches: y 300 on a surface zoomed
        // by 2 gives 150. Without a surface the point is taken as unzoomed.
        int y = (int) (point.y / (surface != null ? surface.getZoomFactor() : 1));
        ideaItem.setY(Ruler.pixelToInch(y));

        ideaItem.setPage(page);
        // Without a surface the idea goes straight onto the page, so cancelling below must take it
        // off again. With a surface it is left to the add edit at the end.
        if (surface == null) {
            page.addIdea(ideaItem);
        }

        // On Mac the link warning is only informational and insertion goes on. Elsewhere, a
        // confirm result of 2 abandons the insertion and returns null.
        boolean linksBroken = DefaultLinkManager.needBreakLinks(ideaItem, ideaItem.getY());
        if (linksBroken) {
            String message = LocaleBundle.getText("sb.ui.surface.AbstractSurface.lbl.BreakLinksMessage");
            if (Platform.isMac()) {
                EducatingDialog.showMessage(
                        editor,
                        "sb.ui.surface.AbstractSurface.lbl.BreakLinksTitle",
                        message,
                        "Ideas_and_the_Outline_Tab.htm",
                        SelnovikUser.Education.LINKS_BREAKAGE,
                        false);
            } else {
                int result = EducatingDialog.showConfirmMessage(
                        editor,
                        "sb.ui.surface.AbstractSurface.lbl.BreakLinksTitle",
                        message,
                        "Ideas_and_the_Outline_Tab.htm",
                        SelnovikUser.Education.LINKS_BREAKAGE,
                        false);

                if (result == 2) {
                    if (surface == null)
                        page.removeIdea(ideaItem);
                    return null;
                }
            }
        }

        ideaComponent = (IdeaComponent) CompFactory.getComponentByPageItem(ideaItem);

        AddDeleteComponentEdit edit = new AddDeleteIdeaEdit(editor, surface, ideaComponent, point, 1);
        
        PageItem linkableItem = editor.getStudyLinkManager().getLinkableItem();
        // The pending study link is attached only when it comes from another idea and the surface
        // allows study links.
        boolean sameType = linkableItem instanceof Idea ? true : false;
        
        if (editor.getStudyLinkManager().isStudyLinkAllowed(surface) && sameType)
            edit.setLinkedItem(linkableItem);
        
        edit.addComponent();
        
        // After a link warning, the active tool is dropped and the new idea is selected on its
        // page.
        if (linksBroken) {
            editor.setActiveTool(null);
            editor.getSelectionModel().select(ideaComponent.getPageItem(), ideaComponent.getPageItem().getPage());
        }
        
        return ideaComponent;
    }
    
    
    /**
     * Collects the linked text thingies of the given pages, in the order the pages and their
     * thingy sets iterate. Returns an empty list for no pages.
     */
    protected static List<TextThingy> getLinkedThingies(Iterable<Page> pages) {
        List<TextThingy> result  = new ArrayList<TextThingy>(0);
        
        for (Page page : pages) {
            Set<Thingy> thingies = page.getThingies();
            
            for (Thingy thingy : thingies) {
                if (thingy instanceof TextThingy && ((TextThingy) thingy).isLinked()) 
                    result.add((TextThingy) thingy);
            }
        }
        
        return result;
    }
    

    
    /**
     * Drops all references including the editor, so the handler must not be used for add or remove
     * afterward.
     */
    public void clear() {
        idea = null;
        ideaComponent = null;
        currEdit = null;
        
        editor = null;
    }
}
