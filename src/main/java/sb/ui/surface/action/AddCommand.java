package sb.ui.surface.action;

import java.awt.Point;

import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.util.Command;

/**
 * Template for adding a page item: execute() creates the thingy, initializes ownership and
 * permissions, adds it through an undoable edit, then runs postAdd.
 */
public abstract class AddCommand implements Command {

    protected Editor editor;
    protected Surface surface;
    protected Point point;
    //for explicitly setting target page instead of using surface.getPage()
    protected Page page;
    private AddDeleteComponentEdit edit;

    protected AddCommand(Editor editor, Surface surface, Point point) {
        this(editor, surface, null, point);
    }

    /**
     * An explicit page takes precedence; with none given, the surface's page is used, and page
     * stays null when surface is also null.
     */
    protected AddCommand(Editor editor, Surface surface, Page page, Point point) {
        this.surface = surface;
        this.editor = editor;
        this.page = page;
        this.point = point;
        if ((page == null) && (surface != null)) {
            this.page = surface.getPage();
        }
    }

    /**
     * Builds and applies the edit; the returned component is the one the edit created, and the
     * edit stays reachable through getEdit().
     */
    protected PageItemComponent doEdit(PageItem pageItem) {
        //create AddDeleteComponentEdit so that LinkManager
        //can set linked item if Add is while in Study Mode
        edit = new AddDeleteComponentEdit(editor, surface,
                                              null, point, 1);
        if (page != null) {
            edit.setPage(page);
        }
        else if (surface != null) {
            edit.setPage(surface.getPage());
        }
        edit.setPageItem(pageItem);
        //verify that we have compatible source and dest of link comp
        //ie. Thingy -> Thingy or non-Thingy -> non-Thingy
        PageItem itemToLink = editor.getStudyLinkManager().getLinkableItem();
        // XOR is true when exactly one side is a Thingy, so ok holds only for Thingy to Thingy or
        // non-Thingy to non-Thingy; a null linkable item counts as non-Thingy.
        boolean ok = !((pageItem instanceof Thingy) ^ (itemToLink instanceof Thingy));
        if (editor.getStudyLinkManager().isStudyLinkAllowed(surface) && ok) { //in study mode
            edit.setLinkedItem(itemToLink);
        }
        // The linked item must be set before addComponent so that it is applied when the component
        // is added.
        edit.addComponent();
        return edit.getInteractiveComponent();
    }

    /**
     * postAdd runs only after the component exists, so subclasses can adjust it.
     */
    protected PageItemComponent doAdd(PageItem pageItem) {
        PageItemComponent pic = doEdit(pageItem);
        postAdd(pic);
        return pic;
    }

    protected void postAdd(PageItemComponent pic) {
    }

    protected abstract Thingy createThingy();

    public Object execute() {
        Thingy thingy = createThingy();
        initThingy(thingy);
        return doAdd(thingy);
    }

    //init ownership/permission/etc. properties to match surface's page's book
    protected void initThingy(Thingy thingy) {
        thingy.setOwner(UserManager.getActiveUser());

        // With a surface, the book comes from the surface's page, not from an explicitly given
        // page; with no surface, page must be non-null.
        Selnovik book = (surface != null) ? surface.getPage().getBook() : page.getBook();
        if (book != null) {    //force matches copyright holders
            // For a proof, the owner user code is copied from the book, so it overrides the active
            // user set above.
            if (book.getBookMetadata().getProofOf() != null) {
                thingy.setOwnerUserCode(book.getBookMetadata().getOwnerUserCode());
            }

            if (Permissions.isBookCopyrightEditAllowed()) {
                thingy.copySecurityProperties(book);        //match copyright
            }
        }
    }

    public AddDeleteComponentEdit getEdit() {
        return edit;
    }
}
