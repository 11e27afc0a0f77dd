/*
 * Undoable edit that swaps one page item for another (oldThingy and newThingy) and moves the
 * bounds and repeat-pattern state between them. redo applies newBounds to newThingy, updates
 * repeat patterns, page membership and the outline tree, refreshes text items when the repeating
 * state changed, and then redraws either the layout surfaces or the pattern view. undo mirrors
 * each step with oldThingy, oldBounds and oldPattern. The setters must be called before the first
 * undo or redo: whenever either pattern is non-null, page is dereferenced to look up the outline
 * tree. Selection and pattern-view updates are queued on the Swing event thread with invokeLater,
 * so they run after the model changes are complete.
 */
package sb.ui.undo.edits.layout;

import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextItemUpdater;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.bundle.LocaleBundle;

public class LayoutComponentEdit extends SBAbstractEdit {

    protected final Editor editor;
    protected Thingy oldThingy; // deleted oldComp
    protected Thingy newThingy; // added newComp
    protected Page page;
    protected Rectangle2D.Float oldBounds;
    protected Rectangle2D.Float newBounds;
    protected ThingyRepeatPattern oldPattern;
    protected ThingyRepeatPattern newPattern;
    /**
     * Text items that go with this edit. redo removes them from the book and undo adds them back.
     * The list is filled by setDeletedTextItems, and it stays null when no text items are
     * involved.
     */
    protected List<TextItem> deletedTextItems;
    /**
     * When true, a redo that clears the pattern skips adding newThingy to the page and the outline
     * tree, skips turning to its page and skips selecting it. undo ignores this flag.
     */
    protected boolean dndContext;

    public LayoutComponentEdit(Editor editor, Thingy oldThingy, Thingy newThingy) {
        this.editor = editor;
        this.oldThingy = oldThingy;
        this.newThingy = newThingy;
    }

    public ThingyRepeatPattern getOldPattern() {
        return oldPattern;
    }

    public void setOldPattern(ThingyRepeatPattern oldPattern) {
        this.oldPattern = oldPattern;
    }

    public ThingyRepeatPattern getNewPattern() {
        return newPattern;
    }

    public void setNewPattern(ThingyRepeatPattern newPattern) {
        this.newPattern = newPattern;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Rectangle2D.Float getOldBounds() {
        return oldBounds;
    }

    public void setOldBounds(Rectangle2D.Float oldBounds) {
        this.oldBounds = oldBounds;
    }

    public Rectangle2D.Float getNewBounds() {
        return newBounds;
    }

    public void setNewBounds(Rectangle2D.Float newBounds) {
        this.newBounds = newBounds;
    }

    public boolean isDndContext() {
        return dndContext;
    }

    public void setDndContext(boolean dndContext) {
        this.dndContext = dndContext;
    }

    @Override
    public void redo() throws CannotRedoException {
        // Uses the item's own book when it has one, and otherwise the editor's active book.
        Selnovik book = newThingy.getBook();
        if (book == null) {
            book = editor.getActiveBook();
        }

        // setBounds does nothing when newBounds is null, so an edit that only changes the pattern
        // keeps the current geometry.
        setBounds(newBounds, newThingy);

        // Page, pattern and outline changes run only when at least one pattern is set. An edit
        // that only changes bounds skips this whole block.
        if (oldPattern != null || newPattern != null) {
            OutlineEditorTreeModel treeModel = editor.getViewManager().getOutlineView(
                    page.getBooklet());
            // No new pattern means the item stops repeating. The old pattern is removed from the
            // book, newThingy becomes an ordinary item on the page, and the outline tree replaces
            // oldThingy with newThingy.
            if (newPattern == null) {
                book.removeThingyRepeatPattern(oldPattern);
                newThingy.setThingyRepeatPattern(null);
                if (!dndContext) {
                    page.addThingy(newThingy);
                }
                if (treeModel != null) {
                    treeModel.delete(oldThingy);
                    if (!dndContext) {
                        treeModel.add(newThingy);
                        editor.getOutlineEditorTree(page.getBooklet().isBook()).select(newThingy);
                    }
                }
                if (!dndContext) {
                    // Make sure we see redone page
                    editor.getPagesHandler().turn(newThingy);
                }
            } else {
                // Otherwise the item repeats after the edit. The old pattern is removed, the new
                // one is registered on the booklet, oldThingy leaves the page, and both items are
                // removed from the outline tree.
                book.removeThingyRepeatPattern(oldPattern);
                if (newPattern != null && page.getBooklet() != null) {
                    page.getBooklet().addRepeatPattern(newPattern);
                }
                newThingy.setThingyRepeatPattern(newPattern);
                if (page != null) {
                    page.removeThingy(oldThingy);
                }
                if (treeModel != null) {
                    treeModel.delete(oldThingy);
                    treeModel.delete(newThingy);
                }
            }
        }
        // Text items are refreshed only when the repeat type, start or end differ. Passing false
        // removes deletedTextItems from the book.
        if (isRepeatingChanged(oldPattern, newPattern)) {
            updateTextItems(newThingy, false);
        }

        // In the layout view the surfaces are re-rendered at once and only the selection is
        // deferred. In the pattern view the panel gets newThingy as its active object and
        // re-renders later on the event thread.
        if (editor.isLayoutView()) {
            updateSurfaces(book, oldThingy);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!dndContext) {
                        editor.getSelectionModel().select(newThingy, page);
                    }
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    editor.getPatternViewPanel().setActiveObject(newThingy);
                    editor.getPatternViewPanel().render();
                }
            });
        }
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        // Mirror of redo: it works on oldThingy, oldBounds and oldPattern instead.
        Selnovik book = oldThingy.getBook();
        if (book == null) {
            book = editor.getActiveBook();
        }

        setBounds(oldBounds, oldThingy);

        if (oldPattern != null || newPattern != null) {
            OutlineEditorTreeModel treeModel = editor.getViewManager().getOutlineView(
                    page.getBooklet());
            // No old pattern means the item did not repeat before the edit. The new pattern is
            // dropped, oldThingy goes back on the page and into the outline tree, and the view
            // turns to its page. Unlike redo, this branch does not check dndContext.
            if (oldPattern == null) {
                book.removeThingyRepeatPattern(newPattern);
                oldThingy.setThingyRepeatPattern(null);
                page.addThingy(oldThingy);
                if (treeModel != null) {
                    treeModel.delete(newThingy);
                    treeModel.add(oldThingy);
                    editor.getOutlineEditorTree(page.getBooklet().isBook()).select(oldThingy);
                }
                // Make sure we see undone page
                editor.getPagesHandler().turn(oldThingy);
            } else {
                // Otherwise the old pattern is registered on the booklet again, and newThingy is
                // taken off the page and out of the outline tree.
                book.removeThingyRepeatPattern(newPattern);
                if (oldPattern != null) {
                    page.getBooklet().addRepeatPattern(oldPattern);
                }
                oldThingy.setThingyRepeatPattern(oldPattern);
                if (page != null) {
                    page.removeThingy(newThingy);
                }
                // Resets the active tool to null when the temporary text box is editing newThingy,
                // which has just been taken off the page.
                if (Textbox.getTemptextbox() != null && Textbox.getTemptextbox().getTextThingy().equals(newThingy)) {
                    editor.setActiveTool(null);
                }
                if (treeModel != null) {
                    treeModel.delete(oldThingy);
                    treeModel.delete(newThingy);
                }
            }
        }
        // Passing true adds deletedTextItems back to the book.
        if (isRepeatingChanged(oldPattern, newPattern)) {
            updateTextItems(oldThingy, true);
        }

        if (editor.isLayoutView()) {
            updateSurfaces(book, oldThingy);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    editor.getSelectionModel().select(oldThingy, page);
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    editor.getPatternViewPanel().setActiveObject(oldThingy);
                    editor.getPatternViewPanel().render();
                }
            });
        }
        super.undo();
    }

    /**
     * Null bounds leave the item untouched. Groups are resized through setSize(width, height).
     * Other items get setWidth and setHeight, and images also have clearCached called after the
     * new size is set.
     */
    private static void setBounds(Rectangle2D.Float bounds, PageItem thingy) {
        if (bounds != null) {
            thingy.setX(bounds.x);
            thingy.setY(bounds.y);
            if (thingy instanceof GroupThingy) {
                ((GroupThingy) thingy).setSize(bounds.width, bounds.height);
            } else {
                thingy.setWidth(bounds.width);
                thingy.setHeight(bounds.height);
                if (thingy instanceof ImageThingy) {
                    ((ImageThingy) thingy).clearCached();
                }
            }
        }
    }

    /**
     * The static ignoreComplexTextEdits flag is set only for the duration of rendering. Content
     * items re-render the whole book content on the table-top surface, using the full-screen
     * variant when the editor is full screen. Study-guide items render either a page pair from the
     * west page index (double-sided) or the active study-guide page. Items that are neither
     * content nor study guide trigger no rendering.
     */
    protected void updateSurfaces(Selnovik book, Thingy target) {
        // prevent Complex text boxes from messing with the edit manager.
        TextEditsManager.ignoreComplexTextEdits = true;

        SurfaceManager surfaceManager = editor.getSurfaceManager();
        if (target.isContent()) {
            TableTopSurface tableTopSurface;
            if (editor.isFullScreen()) {
                tableTopSurface = surfaceManager.getBookTableTopSurfaceFS();
            } else {
                tableTopSurface = surfaceManager.getBookTableTopSurface();
            }
            editor.getRenderer().render(book.getContent(), editor.getContentState(book),
                    tableTopSurface);
            tableTopSurface.repaint();
        } else if (target.isStudyGuide()) {
            if (surfaceManager.isSGDoubleSided()) {
                Booklet sgBooklet = book.getStudyGuide();
                BookletState sgState = editor.getBookState().getStudyGuideState();

                TableTopSurface tablePage = surfaceManager.getSgTableTopSurface();
                if (editor.isFullScreen()) {
                    tablePage = surfaceManager.getSgTableTopSurfaceFS();
                }
                editor.getRenderer().renderPagePair(
                        sgBooklet,
                        sgState,
                        sgState.getWestPageIndex(),
                        tablePage);
                tablePage.repaint();
            } else {
                StudyGuideSurface studyGuideSurface = surfaceManager.getStudyGuideSurface();
                if (editor.isFullScreen()) {
                    studyGuideSurface = surfaceManager.getStudyGuideSurfaceFS();
                }
                editor.getRenderer().renderPage(editor.getActiveSgPage(), studyGuideSurface);
                studyGuideSurface.repaint();
            }
        }
        // allow Complex text boxes messing with the edit manager.
        TextEditsManager.ignoreComplexTextEdits = false;
    }

    /**
     * Returns at once when there is no active book. Otherwise it decides whether the item's text
     * holds text items, then adds (undo) or removes (redo) deletedTextItems whatever that result
     * is. Only when text items are present does it point the watchdog at a page and book and start
     * it on a new thread.
     */
    protected void updateTextItems(Thingy thingy, boolean undo) {
        Selnovik book = editor.getActiveBook();

        if (book == null) {
            return;
        }

        boolean pageItems = false;
        if (thingy instanceof GroupThingy) {
            // For a group, the text thingies of all its members are gathered, and the scan stops
            // at the first one whose text holds text items.
            Set<TextThingy> textThingies = new HashSet<TextThingy>(0);
            ((GroupThingy) thingy).gatherTextThingies(textThingies);
            for (TextThingy t : textThingies) {
                String text = t.getDataAsString();
                if (TextItemUpdater.hasTextItems(text)) {
                    pageItems = true;
                    break;
                }
            }
        } else {
            String text = thingy.getThingyData().getDataAsString();
            pageItems = TextItemUpdater.hasTextItems(text);
        }

        if (deletedTextItems != null) {
            if (undo) {
                book.addTextItems(deletedTextItems);
            } else {
                book.removeTextItems(deletedTextItems);
            }
        }

        // Don't schedule if thingy does not contain textitems.
        if (pageItems) {
            Surface surface;
            // The watchdog page comes from the study-guide panel's surface for study-guide items,
            // and from the east book page surface for everything else.
            if (thingy.isStudyGuide()) {
                surface = editor.getStudyGuidePanel().getStudyGuideSurface();
            } else {
                // Else surface must be book
                surface = editor.getSurfaceManager().getEastBookPageSurface();
            }
            // Update watchdog with correct values.
            editor.getTextItemWatchDog().setPage(surface.getPage());
            editor.getTextItemWatchDog().setBook(book);
            // And schedule watchdog
            Thread watchDog = new Thread(editor.getTextItemWatchDog());
            watchDog.start();
        }
    }

    /**
     * Compares two possible repeat pattern items; true if they differ.
     */
    public static boolean isRepeatingChanged(ThingyRepeatPattern p1, ThingyRepeatPattern p2) {
        // Examples: both null gives false; one null gives true; two patterns with equal type,
        // start and end give false; equal type with start 1 versus 2 gives true.
        if (p1 == null && p2 == null) {
            return false;
        } else if (p1 != null && p2 != null
                && p1.getRepeatType().equals(p2.getRepeatType())
                && p1.getRepeatEnd() == p2.getRepeatEnd()
                && p1.getRepeatStart() == p2.getRepeatStart()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The value returned by the base call is discarded. The name is rebuilt in the shared buffer,
     * which is cleared first, by formatting oldThingy's name into the localized pattern.
     */
    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        nameParams[0] = oldThingy.getName();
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
                    "sb.ui.undo.edits.layout.LayoutComponentEdit.Name"));
            nameParams = new Object[1];
        }
    }

    /**
     * Null clears the list. A non-null collection is appended to any items already stored, so
     * repeated calls accumulate and duplicates are kept.
     */
    public void setDeletedTextItems(Collection<TextItem> col) {
        if (col == null) {
            deletedTextItems = null;
        } else {
            if (deletedTextItems == null) {
                deletedTextItems = new ArrayList<TextItem>();
            }
            deletedTextItems.addAll(col);
        }
    }
}
