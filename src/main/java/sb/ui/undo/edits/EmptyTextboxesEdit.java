/*
 * Empties the text of every editable text thingy in the active book's content and study guide as a
 * single undoable edit. The first doEdit commits pending text changes, snapshots keywords and
 * weblinks, and saves each unlinked thingy's data into HashCache under a hash. It then nulls that
 * data, swaps empty documents into the visible textboxes and starts a text item watchdog thread.
 * It registers itself only when something was saved. Undo restores data from the hashes, re-adds
 * the text items and refreshes or re-renders the surfaces, while redo clears again without taking
 * a new snapshot.
 */
package sb.ui.undo.edits;

import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.biz.DrmManager;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.Booklet;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.Weblink;
import sb.ui.TextItemWatchDog;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.HashCache;
import sb.util.SBDocument;
import sb.util.bundle.LocaleBundle;

public class EmptyTextboxesEdit extends SBAbstractEdit {

    /**
     * Maps each cleared thingy to the hash returned by HashCache.saveData. It is filled only on
     * the first doEdit and holds only thingies without a link parent.
     */
    protected Map<TextThingy, String> thingies = new HashMap<>();

    protected Editor editor;
    protected Selnovik book;
    /**
     * Keywords and weblinks of the book, captured before clearing and re-added on undo.
     */
    protected Set<TextItem> textItems = new HashSet<>();

    public EmptyTextboxesEdit(Editor editor) {
        this.editor = editor;
        this.book = editor.getActiveBook();
    }

    @Override
    public void undo() throws CannotUndoException {
        boolean renderLinked = false;
        for (Map.Entry<TextThingy, String> entry : thingies.entrySet()){
            TextThingy th = entry.getKey();
            String hash = entry.getValue();
            
            // Thingies with a link parent were never saved or cleared, so only those without one
            // get their data back.
            if (th.getLinkParent() == null) {
                th.setData(HashCache.getData(hash));
            }

            // Any linked thingy in the map triggers a re-render below, so linked copies on the
            // table-top or study guide surfaces show the restored text.
            if (th.isLinked()) {
                renderLinked = true;
            }
        }

        for (TextItem textItem : textItems) {
            // Items that are not Keyword are added as Weblink.
            if (textItem instanceof Keyword) {
                book.addKeyword((Keyword) textItem);
            } else {
                book.addWeblink((Weblink) textItem);
            }
        }
        
        // Raised while textboxes are refreshed so the resulting document changes are not recorded
        // as new text edits, then lowered after the watchdog thread starts.
        TextEditsManager.ignoreTextEdits = true;
        Booklet booklet;
        BookletState state;
        // Layout view refreshes both book page surfaces, then either both study guide page
        // surfaces or the single study guide surface; any other view refreshes only the pattern
        // view's left surface.
        if (editor.isLayoutView()) {
            restoreSurfaceTextboxes(editor.getSurfaceManager().getEastBookPageSurface());
            restoreSurfaceTextboxes(editor.getSurfaceManager().getWestBookPageSurface());
            if (renderLinked) {
                booklet = editor.getActiveBook().getContent();
                state = editor.getContentState();
                editor.getRenderer().render(booklet, state, editor.getSurfaceManager().getBookTableTopSurface());
            }
            if (editor.getSurfaceManager().isSGDoubleSided()) {
                restoreSurfaceTextboxes(editor.getSurfaceManager().getWestSGPageSurface());
                restoreSurfaceTextboxes(editor.getSurfaceManager().getEastSGPageSurface());
                if (renderLinked) {
                    booklet = editor.getActiveBook().getStudyGuide();
                    state = editor.getStudyGuideState();
                    editor.getRenderer().render(booklet, state, editor.getSurfaceManager().getSgTableTopSurface());
                }
            } else {
                StudyGuideSurface surface = editor.getSurfaceManager().getStudyGuideSurface();
                restoreSurfaceTextboxes(surface);
                if (renderLinked) {
                    editor.getRenderer().renderPage(surface.getPage(), surface);
                }
            }
        } else {
            restoreSurfaceTextboxes(editor.getPatternViewPanel().getLeftSurface());
            if (renderLinked) {
                editor.getPatternViewPanel().render();
            }
        }

        TextItemWatchDog watchDog = editor.getTextItemWatchDog();
        watchDog.setBook(editor.getActiveBook());
        watchDog.setPage(null);
        // Each undo starts a new watchdog thread for the whole book, with the page set to null.
        new Thread(watchDog, "TextItemsWatchDog").start();
        TextEditsManager.ignoreTextEdits = false;

        // The base undo runs last, after the book and surfaces are restored.
        super.undo();
    }

    @Override
    public void redo() throws CannotRedoException {
        // False skips committing pending changes, taking a new snapshot and registering again,
        // because the map from the first run is reused on later undos.
        doEdit(false);

        super.redo();
    }

    public void doEdit() {
        doEdit(true);
    }

    public void doEdit(boolean needMap) {
        // With no active book nothing happens and nothing is registered.
        if (book != null) {
            if (needMap) {
                // Pending text changes are committed first, so the snapshot holds the latest text.
                editor.getTextEditsManager().acceptChanges();

                textItems.addAll(book.getKeywords());
                textItems.addAll(book.getWeblinks());
            }

            clearTextThingies(book.getContent(), needMap);

            if (book.getStudyGuide() != null) {
                clearTextThingies(book.getStudyGuide(), needMap);
            }

            TextEditsManager.ignoreTextEdits = true;

            if (editor.isLayoutView()) {
                clearTextboxes(editor.getSurfaceManager().getEastBookPageSurface());
                clearTextboxes(editor.getSurfaceManager().getWestBookPageSurface());

                if (editor.getSurfaceManager().isSGDoubleSided()) {
                    clearTextboxes(editor.getSurfaceManager().getWestSGPageSurface());
                    clearTextboxes(editor.getSurfaceManager().getEastSGPageSurface());
                } else {
                    clearTextboxes(editor.getSurfaceManager().getStudyGuideSurface());
                }
            } else {
                clearTextboxes(editor.getPatternViewPanel().getLeftSurface());
            }

            TextItemWatchDog watchDog = editor.getTextItemWatchDog();

            watchDog.setBook(editor.getActiveBook());
            watchDog.setPage(null);

            new Thread(watchDog, "TextItemsWatchDog").start();

            TextEditsManager.ignoreTextEdits = false;

            // Registered only when at least one thingy was saved; if every thingy was non-editable
            // or linked, no undo entry appears.
            if (needMap && thingies.size() > 0) {
                editor.getEditorUndoManager().getActiveManager().addEdit(this);
            }
        }
    }

    protected void clearTextThingies(Booklet booklet, boolean needMap) {
        for (TextThingy thingy : booklet.getAllTextThingiesAndRepeatingTextThingies()) {
            clearTextThingy(thingy, needMap);
        }
    }

    /**
     * Non-editable thingies are skipped. For editable ones, the on-screen text is written back to
     * the thingy before it is hashed, so edits not yet saved are kept.
     */
    private void clearTextThingy(TextThingy th, boolean needMap) {
        if (DrmManager.isEditable(th)) {
            PageItemComponent c = editor.getSurfaceManager().getRenderedComponent(th);

            if (c != null && c instanceof Textbox) {
                ((Textbox) c).saveTextToThingy();
            }

            if (needMap && (th.getLinkParent() == null)) {
                thingies.put(th, HashCache.saveData(th.getData()));
            }

            if (th.getLinkParent() == null) {
                th.setData((byte[]) null);
            }
        }
    }

    /**
     * Does nothing for a null surface. It gives each editable textbox, including textbox members
     * inside group boxes, a fresh empty SBDocument, then repaints the surface.
     */
    protected static void clearTextboxes(EditorSurface surface) {
        if (surface != null) {
            for (int i = 0; i < surface.getComponentCount(); i++) {
                Component c = surface.getComponent(i);
                if (c instanceof Textbox) {
                    if (DrmManager.isEditable(((ThingyComponent)c).getThingy())) {
                        ((Textbox) c).getTextPane().setDocument(new SBDocument());
                    }
                } else if (c instanceof GroupBox) {
                    GroupBox group = (GroupBox) c;

                    Iterator thingyIterator = group.getGroupThingy().getAllTextThingies().iterator();
                    while (thingyIterator.hasNext()) {
                        Thingy thingy = (TextThingy) thingyIterator.next();
                        if (DrmManager.isEditable(thingy)) {
                            ((Textbox)group.getComponentByMember(thingy)).getTextPane().setDocument(new SBDocument());
                        }
                    }
                }
            }

            surface.repaint();
        }
    }

    /**
     * Reloads every textbox and group box on the surface from its thingy's current data, which
     * undo has just restored.
     */
    protected static void restoreSurfaceTextboxes(EditorSurface surface) {
        if (surface != null) {
            for (int i = 0; i < surface.getComponentCount(); i++) {
                Component c = surface.getComponent(i);
                if (c instanceof Textbox) {
                    ((Textbox) c).refreshText();
                } else if (c instanceof GroupBox) {
                    ((GroupBox) c).refreshTextboxes();
                }
            }

            surface.repaint();
        }
    }

    @Override
    public String getPresentationName() {
        return LocaleBundle.getText("mit.Editor.Edit.EmptyTextboxes");
    }

}
