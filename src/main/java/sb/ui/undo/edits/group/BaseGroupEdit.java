/*
 * Shared logic for undoable group and ungroup edits. doGroup puts a group thingy on its page, or
 * its repeat pattern on the booklet, and takes the members off their pages; doUngroup reverses
 * that. Both then redraw through updateSurfaces, adjust the outline tree and selection, and
 * persist pages that belong to no booklet. Subclasses fill groupThingy, page and the member lists
 * before calling them. doEdit then registers the edit, wrapped with any link-chain edits that
 * handleTextThingy queued.
 */
package sb.ui.undo.edits.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.dao.DaoManager;
import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.Renderer;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.ui.undo.edits.link.ChangeLinkByGroup;
import sb.ui.undo.edits.link.LinkChainChangeEdit;
import sb.ui.undo.edits.link.UnlinkChainChangeEdit;
import sb.util.comparator.ZOrderComparator;

public class BaseGroupEdit extends SBAbstractEdit {
    protected final Editor editor;
    /**
     * doGroup and doUngroup do nothing while this or page is null.
     */
    protected GroupThingy groupThingy;
    /**
     * GroupEdit keeps the thingies that sit on the page here and passes them to doGroup and
     * doUngroup; their coordinates stay absolute.
     */
    protected List<Thingy> originalMembers = new ArrayList<Thingy>(0);
    /**
     * GroupEdit puts clones here and makes them the group's own members.
     */
    protected List<Thingy> newMembers = new ArrayList<Thingy>(0);
    protected Page page;
    /**
     * Set by doUngroup when it removes a repeat pattern; MultipleUngroupEdit reads it to decide
     * whether text items need refreshing.
     */
    protected boolean repeatChanged;
    /**
     * When false, updateSurfaces does nothing and doUngroup leaves the outline selection unsynced
     * with the page, so a batch of edits can redraw once.
     */
    protected boolean updateImmediately = true;
    /**
     * Filled in unlink/link pairs by handleTextThingy.
     */
    protected List<UndoableEdit> unlinkEdits = new ArrayList<UndoableEdit>(0);

    protected BaseGroupEdit(Editor editor) {
        this.editor = editor;
    }

    /**
     * The edit is registered only for groups flagged as content or study guide; other groups are
     * changed but not registered. With queued link edits, the compound edit holds them first and
     * this edit last. A compound edit undoes in reverse order, so one undo step reverts the
     * grouping and then the link changes.
     */
    protected void doEdit() {
        if (groupThingy.isContent() || groupThingy.isStudyGuide()) {
            if (unlinkEdits.size() > 0) {
                CompoundEdit edit = new ChangeLinkByGroup();
                for (UndoableEdit unlinkEdit : unlinkEdits) {
                    edit.addEdit(unlinkEdit);
                }
                edit.addEdit(this);
                edit.end();
                editor.getEditorUndoManager().getActiveManager().addEdit(edit);
            } else {
                editor.getEditorUndoManager().getActiveManager().addEdit(this);
            }
        }
    }

    protected void doGroup(Iterable<Thingy> members) {
        if (groupThingy == null || page == null)
            return;

        // Repeat patterns are kept on the booklet, so a group on a page with no booklet is made
        // non-repeating before the next branch asks for the booklet.
        if (page.getBooklet() == null && groupThingy.isRepeating()) {
            groupThingy.stopRepeating();
        }
        if (groupThingy.isRepeating()) {
            page.getBooklet().addRepeatPattern(groupThingy.getThingyRepeatPattern());
        } else {
            page.addThingy(groupThingy);
        }

        for (Thingy member : members) {
            // Clears the active tool when the member is the thingy open in the temporary textbox,
            // before that member leaves its page.
            if (Textbox.getTemptextbox() != null && Textbox.getTemptextbox().getTextThingy().equals(member)) {
                editor.setActiveTool(null);
            }

            // Each member is removed from the page it is actually on, which may differ from page;
            // members with no page are skipped.
            if (member.getPage() != null) {
                member.getPage().removeThingy(member);
            }
        }

        if (page.getBooklet() == null) {
            DaoManager.getPageDao().makePersistent(page);
        }

        updateSurfaces();

        OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
        if (outlineView != null) {
            for (Thingy member : members) {
                outlineView.delete(member);
            }
            outlineView.add(groupThingy);
        }
        // The group becomes the only selection, on the page the pages handler maps it to, with
        // selection events switched off for both steps.
        editor.getSelectionModel().setDisableEvents(true);
        editor.getSelectionModel().deselectAll();
        Page selPage = editor.getPagesHandler().getPageFor(groupThingy);
        editor.getSelectionModel().select(groupThingy, selPage);
        editor.getSelectionModel().setDisableEvents(false);

        if (editor.isPatternView()) {
            editor.getPvModel().setActivePageItem(groupThingy);
        }
    }

    /**
     * Members are put back with whatever coordinates they hold, so GroupEdit passes its original
     * thingies, whose positions were never made relative to the group.
     */
    protected void doUngroup(List<Thingy> members) {
        if (groupThingy == null || page == null)
            return;
        Selnovik selnovik = editor.getActiveBook();
        OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
        if (outlineView != null) {
            outlineView.delete(groupThingy);
        }
        // A repeating group exists as a pattern in the active book rather than on the page.
        if (groupThingy.isRepeating()) {
            selnovik.removeThingyRepeatPattern(groupThingy.getThingyRepeatPattern());
            repeatChanged = true;
        } else
            page.removeThingy(groupThingy);

        for (Thingy member : members) {
            member.setGroupThingy(null);
            page.addThingy(member);
            if (outlineView != null) {
                outlineView.add(member);
            }
        }

        updateSurfaces();

        if (page.getBooklet() == null) {
            DaoManager.getPageDao().makePersistent(page);
        } else {
            // Members are selected in the book or study-guide outline tree in reverse z order.
            List<PageItem> list = new LinkedList<PageItem>(members);
            Collections.sort(list, Collections.reverseOrder(ZOrderComparator.getPageItemSorder()));

            OutlineEditorTree outlineEditor = editor.getOutlineEditorTree(page.isBookPage());
            outlineEditor.select(list);
            if (updateImmediately) {
                outlineEditor.syncSelectionFromTreeToPage();
            }
        }
        // In pattern view the first member of the given list becomes the active page item; an
        // empty list leaves it unchanged.
        if (editor.isPatternView() && members.size() > 0) {
            editor.getPvModel().setActivePageItem(members.get(0));
        }
    }

    public boolean isRepeatChanged() {
        return repeatChanged;
    }

    public Page getPage() {
        return page;
    }

    /**
     * The shared buffer is reused on every call, so it is emptied before the group's name is
     * formatted in as the only parameter.
     */
    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        nameParams[0] = groupThingy.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    public boolean isUpdateImmediately() {
        return updateImmediately;
    }

    public void setUpdateImmediately(boolean updateImmediately) {
        this.updateImmediately = updateImmediately;
    }

    /**
     * Clears the selection and redraws the surface showing page in its full-screen or normal
     * variant. A page without a booklet goes to the book table top. A study-guide booklet goes to
     * its table top when double-sided, otherwise only its active page is drawn. Any other booklet
     * goes to the book table top with the content state. Booklet pages draw nothing without an
     * active book. Outside layout view the pattern view model is told to refresh.
     */
    public void updateSurfaces() {
        if (updateImmediately) {
            editor.getSelectionModel().deselectAll();
            if (editor.isLayoutView()) {
                Renderer renderer = editor.getRenderer();
                if (page.getBooklet() == null) {
                    TableTopSurface tableTop;
                    if (editor.isFullScreen()) {
                        tableTop = editor.getSurfaceManager().getBookTableTopSurfaceFS();
                    } else {
                        tableTop = editor.getSurfaceManager().getBookTableTopSurface();
                    }
                    renderer.renderTableTop(tableTop);
                    tableTop.repaint();
                } else {
                    Selnovik selnovik = editor.getActiveBook();
                    if (selnovik != null) {
                        Booklet booklet = page.getBooklet();
                        if (booklet.isStudyGuide()) {
                            BookletState state = editor.getStudyGuideState(selnovik);
                            if (editor.isFullScreen()) {
                                if (editor.getSurfaceManager().isSGDoubleSided()) {
                                    renderer.render(booklet, state, editor.getSurfaceManager().getSgTableTopSurfaceFS());
                                    editor.getSurfaceManager().getSgTableTopSurfaceFS().repaint();
                                } else {
                                    renderer.renderPage(editor.getActiveSgPage(), editor.getSurfaceManager().getStudyGuideSurfaceFS());
                                    editor.getSurfaceManager().getStudyGuideSurfaceFS().repaint();
                                }
                            } else {
                                if (editor.getSurfaceManager().isSGDoubleSided()) {
                                    renderer.render(booklet, state, editor.getSurfaceManager().getSgTableTopSurface());
                                    editor.getSurfaceManager().getSgTableTopSurface().repaint();
                                } else {
                                    renderer.renderPage(editor.getActiveSgPage(), editor.getStudyGuidePanel().getStudyGuideSurface());
                                    editor.getStudyGuidePanel().getStudyGuideSurface().repaint();
                                }
                            }
                        } else {
                            TableTopSurface tableTop;
                            if (editor.isFullScreen()) {
                                tableTop = editor.getSurfaceManager().getBookTableTopSurfaceFS();
                            } else {
                                tableTop = editor.getSurfaceManager().getBookTableTopSurface();
                            }
                            BookletState contentState = editor.getContentState(selnovik);
                            renderer.render(booklet, contentState, tableTop);
                            tableTop.repaint();
                        }
                    }
                }
            } else {
                editor.getPvModel().fireModelChanged();
            }
        }
    }

    /**
     * Both arguments are cast to TextThingy. For a linked original the link edit is applied right
     * away, while the unlink edit is only queued, ahead of it. doEdit later wraps both ahead of
     * this edit. An unlinked original queues nothing.
     */
    protected void handleTextThingy(Thingy originalThingy, Thingy newThingy) {
        TextThingy textThingy = (TextThingy) originalThingy;
        if (textThingy.isLinked()) {
            TextThingy newTextThingy = (TextThingy) newThingy;
            SurfaceManager manager = editor.getSurfaceManager();
            UnlinkChainChangeEdit unlinkEdit = new UnlinkChainChangeEdit(manager, textThingy, newTextThingy);
            LinkChainChangeEdit linkEdit = new LinkChainChangeEdit(manager, textThingy, newTextThingy);
            linkEdit.doEdit();
            unlinkEdits.add(unlinkEdit);
            unlinkEdits.add(linkEdit);
        }
    }
}
