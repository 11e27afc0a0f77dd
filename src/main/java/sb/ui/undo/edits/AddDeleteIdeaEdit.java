/*
 * Records adding or removing an idea on an editor surface as an undoable edit, building on the
 * generic component add/delete edit. Adding puts the idea into the page model for add operations,
 * places its component on the surface, switches on the ideas view and checks link breakage. It
 * then calls the parent with registration off and registers the result itself. Edits already
 * cached in the active undo manager are folded into one compound edit before registration.
 */
package sb.ui.undo.edits;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.IdeaComponent;
import sb.model.Idea;
import sb.model.Selnovik;
import sb.model.TextItemUpdater;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.BookUndoManager;

public class AddDeleteIdeaEdit extends AddDeleteComponentEdit {

    private final Editor editor;

    /**
     * Target idea for a merge; only stored here through the setter.
     */
    protected Idea ideaMergeTo;
    protected List<UndoableEdit> unlinkedSGEdits;

    public AddDeleteIdeaEdit(Editor editor, Idea content, int operationType) {
        this(editor, content, operationType, false);
    }

    public AddDeleteIdeaEdit(Editor editor, Idea content, int operationType, boolean createComponent) {
        super(editor, content, operationType, createComponent);

        this.editor = editor;
    }

    public AddDeleteIdeaEdit(Editor editor, Surface surface, IdeaComponent ic, Point p, int operationType) {
        super(editor, surface, ic, p, operationType);

        this.editor = editor;

        // Collects the active book's text items that belong to this page item; refreshTextItems is
        // set only when at least one is found.
        textItems = new ArrayList<>(0);
        TextItemUpdater.gatherTextItems(editor.getActiveBook(), pageItem, textItems);
        if (!textItems.isEmpty()) {
            refreshTextItems = true;
        }
    }

    public void setIdeaMergeTo(Idea _ideaMergeTo) {
        ideaMergeTo = _ideaMergeTo;
    }

    @Override
    public void addComponent() {
        addComponent(true);
    }

    @Override
    public void addComponent(boolean undoable) {
        // With no component or surface there is nothing to place, so no model change and no undo
        // registration happen.
        if (ic == null || surface == null) return;
        Selnovik selnovik = editor.getActiveBook();
        // Table-top surfaces do not hold page ideas, so the model page only gets the idea for
        // non-table-top surfaces, with an active book and an Idea item.
        if (!(surface instanceof TableTopSurface) && selnovik != null && pageItem instanceof Idea) {
            Idea idea = (Idea) pageItem;
            // operation type 1: add
            if (operationType == 1) {
                page.addIdea(idea);
            }
        }

        if (ic instanceof IdeaComponent) {
            editor.getSelectionModel().deselectAll();
            surface.addPageItemComponent(ic);
            editor.getEditorMenuBar().getIdeasViewMenuItem().setSelected(true);
            surface.getSurfaceLinkManager()
                .checkLinksBreakage((Idea) ic.getPageItem(), false);
        }

        // False keeps the parent from registering this edit, since registration is done below.
        super.addComponent(false);

        if (surface.isUndoable()) {
            UndoableEdit result = this;
            BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
            List<UndoableEdit> unlinkEdits = activeManager.getCache();
            // When the cache holds edits, the registered edit becomes a CompoundEdit of those
            // cached edits in cache order, closed with end() and the cache emptied. With an empty
            // cache this edit itself is registered.
            if (unlinkEdits.size() > 0) {
                result = new CompoundEdit();
                Iterator<UndoableEdit> it = unlinkEdits.iterator();
                while (it.hasNext()) {
                    UndoableEdit unlinkEdit = it.next();
                    result.addEdit(unlinkEdit);
                }
                ((CompoundEdit)result).end();
                activeManager.clearCache();
            }
            // True pushes the result onto the undo stack; false returns it to the manager's cache
            // so a later edit can fold it in.
            if (undoable) {
                activeManager.addEdit(result);
            } else {
                activeManager.addCached(result);
            }
            
        }
    }

    public void setUnlinkedSGEdits(List<UndoableEdit> edits) {
        // Stores a copy so later changes to the caller's list do not affect it; null stays null.
        unlinkedSGEdits = edits == null ? null : new ArrayList<UndoableEdit>(edits);
    }

    public List<UndoableEdit> getUnlinkedSGEdits() {
        return unlinkedSGEdits;
    }
}
