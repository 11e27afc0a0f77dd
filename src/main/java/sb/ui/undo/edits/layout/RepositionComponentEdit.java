/*
 * Undoable edit that moves a page item between an old and a new position. doEdit applies the new
 * position directly, persists the item through the DAO when its page has no booklet, moves the
 * rendered component, updates the status bar and refreshes the outline tree. undo and redo go
 * through move. In the layout view, move turns to the item's page and applies the position
 * synchronously. In the pattern view it sets the active object, then applies the position and
 * re-renders later on the event thread.
 */
package sb.ui.undo.edits.layout;

import java.awt.Component;
import java.awt.geom.Point2D;
import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import sb.dao.DaoManager;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.bundle.LocaleBundle;

/**
 * RepositionComponentEdit. Undo/redo for moving a page item.
 * RepositionComponentEdit provides doEdit() method as well.
 */
public class RepositionComponentEdit extends SBAbstractEdit {

    protected final Editor editor;
    protected PageItem pageItem;
    protected Point2D.Float newPosition;
    protected Point2D.Float oldPosition;

    /**
     * oldPosition is a snapshot of the item's coordinates at construction, so the edit must be
     * built before the item moves unless setOldPosition is used. newLoc is stored as given, not
     * copied.
     */
    public RepositionComponentEdit(Editor editor, PageItem target, Point2D.Float newLoc) {
        this.editor = editor;
        this.pageItem = target;

        oldPosition = new Point2D.Float(target.getX(), target.getY());
        newPosition = newLoc;
    }

    public void setOldPosition(Point2D.Float loc) {
        oldPosition = loc;
    }

    public void setNewPosition(Point2D.Float loc) {
        newPosition = loc;
    }

    public void doEdit() {
        pageItem.setX(newPosition.x);
        pageItem.setY(newPosition.y);

        // getPageFor's result is dereferenced, so the item has to belong to a page. Only items on
        // a page without a booklet are persisted here.
        Page pageFor = editor.getPagesHandler().getPageFor(pageItem);
        if (pageFor.getBooklet() == null) {
            DaoManager.getPageItemDao().makePersistent(pageItem);
        }

        AbstractPageItemComponent comp = (AbstractPageItemComponent)
                editor.getSurfaceManager().getRenderedComponent(pageItem);

        if (comp != null) {
            comp.setLocation(
                    comp.getX(),
                    comp.getY());
            if (comp.getSurface() != null) {
                ((Component) comp.getSurface()).repaint();
            }
            // Keeps the copy of a repeating item on the opposing page at the same coordinates.
            handleRepeated(comp);
        }

        // Show the selection location in the status bar
        Point2D.Float p = editor.getSelectionModel().getLocation();
        editor.getStatusBar().setLocation(
                p.x,
                p.y,
                editor.getHorizontalRuler().isMetric());

        Selnovik book = editor.getActiveBook();
        // refresh the outline view when the vertical position changed
        if (book != null && !book.isPublished()) {
            // The outline is refreshed only when the vertical coordinate changed and the active
            // book is unpublished. A move that is purely horizontal leaves the tree alone.
            if (Double.compare(oldPosition.y, newPosition.y) != 0) {
                OutlineEditorTreeModel treeModel = editor.getViewManager().getOutlineView(
                        pageFor.getBooklet());
                if (treeModel != null) {
                    OutlineEditorTree tree = editor.getOutlineEditorTree(
                            pageFor.getBooklet().isBook());
                    treeModel.refresh(pageItem, tree);
                    tree.select(pageItem);
                }
            }
        }
    }

    @Override
    public void undo() {
        move(oldPosition);
        super.undo();
    }

    @Override
    public void redo() {
        move(newPosition);
        super.redo();
    }

    /**
     * p is final because the deferred Runnable in the pattern-view branch reads it.
     */
    protected void move(final Point2D.Float p) {
        if (editor.isLayoutView()) {
            // Turn to the item's page before moving it.
            editor.getPagesHandler().turn(pageItem);
            doJob(p);
        } else {
            editor.getPatternViewPanel().setActiveObject(pageItem);
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    doJob(p);
                    editor.getPatternViewPanel().render();
                }
            });
        }
    }

    /**
     * The status bar and outline tree are updated only when the item has a rendered component on a
     * surface. The rulers are always repainted. The outline check compares the stored old and new
     * y values, not p, so undo and redo make the same decision.
     */
    protected void doJob(Point2D.Float p) {
        pageItem.setX(p.x);
        pageItem.setY(p.y);
        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor.getSurfaceManager().
                getRenderedComponent(pageItem);
        if (comp != null) {
            Surface surface = comp.getSurface();
            if (surface != null) {
                comp.setLocation(comp.getX(), comp.getY());
                handleRepeated(comp);
                if (comp.getParent() != null) {
                    comp.getParent().repaint();
                }
                // Show the selection location in the status bar
                Point2D.Float p1 = editor.getSelectionModel().getLocation();
                editor.getStatusBar().setLocation(p1.x,
                        p1.y,
                        editor.getHorizontalRuler().isMetric());
                Selnovik book = editor.getActiveBook();
                // refresh the outline view when the vertical position changed
                if (book != null && !book.isPublished()) {
                    if (Double.compare(oldPosition.y, newPosition.y) != 0) {
                        Page pageFor = editor.getPagesHandler().getPageFor(pageItem);
                        OutlineEditorTreeModel treeModel = editor.getViewManager().getOutlineView(
                                pageFor.getBooklet());
                        if (treeModel != null) {
                            OutlineEditorTree tree = editor.getOutlineEditorTree(
                                    pageFor.getBooklet().isBook());
                            treeModel.refresh(pageItem, tree);
                            tree.select(pageItem);
                        }
                    }
                }
            }
        }
        editor.getSelectionProcessor().repaintRulers();
    }

    /**
     * Acts only for a repeating Thingy whose component sits on a booklet page surface. It finds
     * the opposing surface of the same table top and moves that surface's component to this
     * component's x and y. If the opposing surface has no component for the item, nothing moves.
     */
    protected void handleRepeated(PageItemComponent comp) {
        if (pageItem instanceof Thingy) {
            Thingy t = (Thingy) pageItem;
            if (t.isRepeating()) {
                Surface surface = comp.getSurface();
                if (surface instanceof BookletPageSurface) {
                    TableTopSurface tableTopSurface = ((BookletPageSurface) surface).getTableTopSurface();
                    Surface _surface = tableTopSurface.getOpposingSurface((BookletPageSurface) surface);
                    Component c = (Component) _surface.getPageItemComponent(t);
                    if (c != null) {
                        c.setLocation(comp.getX(), comp.getY());
                    }
                }
            }
        }
    }

    /**
     * The base result is discarded. The name is rebuilt in the cleared shared buffer from the page
     * item's name.
     */
    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        nameParams[0] = pageItem.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    /**
     * The formatter and its one-slot parameter array are created only the first time this runs.
     */
    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            nameFormatter = new MessageFormat(LocaleBundle.loadText(
                    "sb.ui.undo.edits.layout.RepositionComponentEdit.PresentName"));
            nameParams = new Object[1];
        }
    }
}
