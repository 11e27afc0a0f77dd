package sb.biz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import sb.editor.comp.AbstractSurfaceComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.UnableDeletePageException;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.InsertDeletePageEdit;
import sb.ui.undo.edits.InsertDeletePagesEdit;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

/**
 * Turns, inserts, deletes and restores the pages of the active book. Page
 * indexes given to {@link #insert(int, int, boolean, boolean)} and
 * {@link #delete(int, int, boolean, boolean)} are content page numbers (1 is
 * the first content page).
 */
public class PagesHandler {
    protected final Editor editor;

    /** The booklet each removed page came from, for {@link #restore(List)}. */
    private final Map<Page, Booklet> removedFrom = new IdentityHashMap<Page, Booklet>();
    /** The number each removed page had. */
    private final Map<Page, Integer> removedNumber = new IdentityHashMap<Page, Integer>();

    public PagesHandler(Editor editor) {
        this.editor = editor;
    }

    // ----- finding and turning -----------------------------------------------

    /**
     * @return the page the item is on; for a repeating object the page of
     *         the surface showing it, or the first page it repeats on
     */
    public Page getPageFor(PageItem pageItem) {
        Page page = pageItem.getPage();
        if (page != null) {
            return page;
        }
        // A repeating object has no page of its own, so the surface currently rendering it
        // decides.
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
        if (comp instanceof AbstractSurfaceComponent) {
            Surface surface = ((AbstractSurfaceComponent) comp).getSurface();
            if (surface != null) {
                return surface.getPage();
            }
        }
        if (pageItem instanceof Thingy && ((Thingy) pageItem).getThingyRepeatPattern() != null) {
            // The pattern's pages are copied and sorted by number, so the lowest-numbered page is
            // returned without reordering the pattern's own list.
            List<Page> pages = new ArrayList<Page>(((Thingy) pageItem).getThingyRepeatPattern().getPages());
            if (!pages.isEmpty()) {
                Collections.sort(pages, BY_NUMBER);
                return pages.get(0);
            }
        }
        return null;
    }

    /** Shows the page of the item; @return the surface showing it, or null */
    public Surface turn(PageItem pageItem) {
        return turn(getPageFor(pageItem));
    }

    /**
     * Shows the page unless it is shown already.
     *
     * @return the surface showing the page, or null
     */
    public Surface turn(Page page) {
        if (page == null) {
            return null;
        }
        Surface surface = editor.getSurfaceManager().getSurfaceForPage(page);
        Booklet booklet = page.getBooklet();
        // A page already shown returns its surface without rendering again. A page with no booklet
        // cannot be turned to and returns null.
        if (surface != null || booklet == null) {
            return surface;
        }
        int index = booklet.getPages().indexOf(page);
        if (booklet.isStudyGuide()) {
            // A double-sided study guide is shown in spreads, a single-sided one a page at a time.
            turn(editor.getSurfaceManager().isSGDoubleSided() ? westIndex(index) : index,
                    StudyGuideSurface.class);
        } else {
            turn(westIndex(index), BookletPageSurface.class);
        }
        // The surface is looked up again after rendering. It is null if the page did not end up
        // shown.
        return editor.getSurfaceManager().getSurfaceForPage(page);
    }

    /**
     * Shows pages of the active book.
     *
     * @param index for the book or a double-sided study guide the index of
     *            the west page of the spread (below 0 the front cover alone),
     *            else the index of the study guide page
     * @param surfaceClass StudyGuideSurface for the study guide, else the book
     */
    public void turn(int index, Class<?> surfaceClass) {
        Selnovik book = editor.getActiveBook();
        if (book == null) {
            return;
        }
        if (StudyGuideSurface.class.equals(surfaceClass)) {
            Booklet studyGuide = book.getStudyGuide();
            if (studyGuide == null) {
                return;
            }
            BookletState state = editor.getStudyGuideState(book);
            if (editor.getSurfaceManager().isSGDoubleSided()) {
                renderSpread(studyGuide, state, index, editor.getSurfaceManager().getSgTableTopSurface());
            } else {
                List<Page> pages = studyGuide.getPages();
                // The index is clamped into the page list. The study guide needs at least one
                // page, or get(0) throws.
                index = Math.max(0, Math.min(index, pages.size() - 1));
                Page page = pages.get(index);
                state.setActivePage(page);
                StudyGuideSurface surface = editor.getSurfaceManager().getStudyGuideSurface();
                editor.getRenderer().renderPage(page, surface);
                editor.getPasteHandler().setPasteSurface(surface);
            }
            PageNavigationToolBar toolBar = editor.getStudyGuidePanel().getNavigationToolBar();
            // The toolbar receives the index as clamped for a single-sided guide, or as given for
            // spreads.
            toolBar.refreshGotoField(index);
            toolBar.setButtonStatus(index);
            editor.getStudyGuidePanel().refreshSpiral();
        } else {
            BookletState state = editor.getContentState(book);
            renderSpread(book.getContent(), state, index, editor.getSurfaceManager().getBookTableTopSurface());
            // The toolbar is given the west index the state holds after rendering, not the
            // requested index.
            int west = state.getWestPageIndex();
            editor.getBookNavigationToolBar().refreshGotoField(west);
            editor.getBookNavigationToolBar().setButtonStatus(west);
        }
    }

    private void renderSpread(Booklet booklet, BookletState state, int westIndex, TableTopSurface tableTop) {
        editor.getRenderer().renderPagePair(booklet, state, westIndex, tableTop);
        Surface pasteSurface = tableTop.getWestBookPageSurface();
        state.setActivePage(state.getWestPage());
        // When only the front cover is shown there is no west page, so the east page becomes the
        // active page and the paste target.
        if (state.getWestPage() == null) {
            pasteSurface = tableTop.getEastBookPageSurface();
            state.setActivePage(state.getEastPage());
        }
        editor.getPasteHandler().setPasteSurface(pasteSurface);
    }

    /** The west page index of the spread showing the page index. */
    private static int westIndex(int index) {
        // Odd indexes are west pages and even ones are east pages. For example, 4 and 3 both give
        // 3, and 0 (the front cover) gives -1, the cover alone.
        return index % 2 == 0 ? index - 1 : index;
    }

    // ----- inserting and deleting --------------------------------------------

    /**
     * Inserts blank content pages into a booklet of the active book.
     *
     * @param index content page number the first new page gets; one past the
     *            last appends
     */
    public void insert(int index, int count, boolean inContent, boolean undoable) {
        insert(getBooklet(inContent), index, count, undoable);
    }

    /**
     * Inserts count blank content pages so that the first has the number
     * index; repeat patterns reaching to the page before grow with them.
     *
     * @return the new pages
     */
    public List<Page> insert(Booklet booklet, int index, int count, boolean undoable) {
        List<Page> contentPages = booklet.getContentTypePages();
        // Numbers below 1 become 1, and numbers past the end append.
        index = Math.max(1, Math.min(index, contentPages.size() + 1));
        // The anchor is the page just before the content page now at that number (the cover for
        // number 1), or the last content page when appending.
        Page anchor = index > contentPages.size()
                ? booklet.getLastContentTypePage()
                : booklet.getPages().get(booklet.getPages().indexOf(contentPages.get(index - 1)) - 1);
        List<Page> inserted = new ArrayList<Page>(count);
        for (int i = 0; i < count; i++) {
            Page page = new Page(IdGen.page(), PageType.CONTENT_PAGE, index + i);
            // Each new page goes after the one added before it, keeping the new pages in order.
            booklet.addPageAfter(page, anchor);
            anchor = page;
            inserted.add(page);
        }
        // Patterns ending at or after the page before the new ones grow by count. For example,
        // inserting 2 pages at number 5 moves a pattern ending at 4 to end at 6.
        List<ThingyRepeatPattern> changed = shiftRepeatPatterns(booklet, index - 1, count);
        if (undoable) {
            addEdit(new InsertDeletePagesEdit(editor, index, count, true, booklet.isBook(), changed));
        }
        // count must be at least 1, or get(0) throws.
        refresh(booklet, inserted.get(0));
        return inserted;
    }

    /** Inserts a blank content page after the page shown on the surface. */
    public void insert(Surface surface, boolean undoable) {
        insert(surface.getPage(), undoable);
    }

    /**
     * Inserts a blank content page after the page; after a front cover it
     * becomes the first content page, before the back covers the last.
     */
    public void insert(Page page, boolean undoable) {
        if (page == null || page.getBooklet() == null) {
            return;
        }
        Booklet booklet = page.getBooklet();
        int number;
        if (page.getPageType().isContentTypePage()) {
            number = page.getPageNumber() + 1;
        } else if (booklet.getPages().indexOf(page) < 2) {
            number = 1;
        } else {
            number = booklet.getContentTypePages().size() + 1;
        }
        // This inserts without its own edit, because the single-page edit below is added instead.
        // The patterns are gathered after the insert, so they have their shifted ends.
        List<Page> inserted = insert(booklet, number, 1, false);
        if (undoable) {
            addEdit(new InsertDeletePageEdit(editor, inserted.get(0), true,
                    patternsEndingFrom(booklet, number)));
        }
    }

    /**
     * Deletes content pages from a booklet of the active book.
     *
     * @param index number of the first content page to delete
     * @return the deleted pages
     */
    public List<Page> delete(int index, int count, boolean inContent, boolean undoable) {
        return delete(getBooklet(inContent), index, count, undoable);
    }

    /**
     * Deletes count content pages from number index on; repeat patterns
     * ending after them shrink by the pages deleted.
     *
     * @return the deleted pages
     * @throws UnableDeletePageException if fewer pages than a booklet needs
     *             would remain
     */
    public List<Page> delete(Booklet booklet, int index, int count, boolean undoable) {
        List<Page> contentPages = booklet.getContentTypePages();
        // The whole range must lie within the existing content pages.
        if (index < 1 || index + count - 1 > contentPages.size()) {
            throw new IllegalArgumentException("no pages " + index + " to " + (index + count - 1));
        }
        // This is checked before anything changes, so a refused delete leaves the booklet
        // untouched.
        if (contentPages.size() - count < getMinimumPages(booklet)) {
            throw new UnableDeletePageException(LocaleBundle.loadText("sb.biz.PagesHandler.MinimumPages"));
        }
        // This is a copy, because the subList view would change as pages are removed.
        List<Page> deleted = new ArrayList<Page>(contentPages.subList(index - 1, index - 1 + count));
        for (Page page : deleted) {
            // Booklet and number are recorded before removal so that restore can put each page
            // back.
            removedFrom.put(page, booklet);
            removedNumber.put(page, page.getPageNumber());
        }
        for (Page page : deleted) {
            booklet.removePage(page);
        }
        // Deleting pages 3 to 4 moves a pattern ending at 6 to end at 4, and a pattern ending at 3
        // to end at 2.
        List<ThingyRepeatPattern> changed = patternsEndingFrom(booklet, index);
        // The old ends are kept for the undo edit.
        List<Integer> ends = new ArrayList<Integer>();
        for (ThingyRepeatPattern pattern : changed) {
            ends.add(pattern.getRepeatEnd());
            // A pattern ending inside the deleted range now ends on the page before it.
            pattern.setRepeatEnd(Math.max(pattern.getRepeatEnd() - count, index - 1));
        }
        if (undoable) {
            InsertDeletePagesEdit edit = new InsertDeletePagesEdit(editor, index, count, false,
                    booklet.isBook(), changed);
            edit.setDeletedPages(deleted);
            edit.setRepeatEnds(ends);
            addEdit(edit);
        }
        List<Page> remaining = booklet.getContentTypePages();
        // This shows the page that followed the deleted ones, or the last page if they were at the
        // end. For example, deleting 9 and 10 of 10 shows page 8.
        refresh(booklet, remaining.get(Math.min(index, remaining.size()) - 1));
        return deleted;
    }

    /**
     * Deletes the content page shown on the surface.
     *
     * @throws UnableDeletePageException for a cover or when the booklet has
     *             no page to spare
     */
    public void delete(Surface surface, boolean undoable) {
        Page page = surface.getPage();
        if (page == null || page.getBooklet() == null || !page.getPageType().isContentTypePage()) {
            throw new UnableDeletePageException(LocaleBundle.loadText("sb.biz.PagesHandler.CoverPage"));
        }
        Booklet booklet = page.getBooklet();
        // The patterns are gathered before the delete changes their ends. The inner delete adds no
        // edit of its own.
        List<ThingyRepeatPattern> changed = patternsEndingFrom(booklet, page.getPageNumber());
        delete(booklet, page.getPageNumber(), 1, false);
        if (undoable) {
            addEdit(new InsertDeletePageEdit(editor, page, false, changed));
        }
    }

    /**
     * Puts deleted pages back at their numbers, lowest first. Repeat patterns
     * are left to the caller.
     */
    public void restore(List<Page> pages) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        List<Page> sorted = new ArrayList<Page>(pages);
        Collections.sort(sorted, new Comparator<Page>() {
            public int compare(Page a, Page b) {
                // Only pages removed through delete have numbers here. Any other page throws when
                // its number is unboxed.
                return removedNumber.get(a) - removedNumber.get(b);
            }
        });
        Booklet booklet = null;
        // Lowest first, so each page's predecessor is already back. For example, page 3 goes after
        // page 2, then page 4 after page 3.
        for (Page page : sorted) {
            booklet = removedFrom.remove(page);
            int number = removedNumber.remove(page);
            Page anchor = number > 1 ? booklet.getContentTypePage(number - 1) : null;
            if (anchor == null) {
                List<Page> contentPages = booklet.getContentTypePages();
                // Without a predecessor, a page numbered above 1 is appended, page 1 goes before
                // the first content page, and an empty booklet appends.
                anchor = number > 1 || contentPages.isEmpty()
                        ? booklet.getLastContentTypePage()
                        : booklet.getPages().get(booklet.getPages().indexOf(contentPages.get(0)) - 1);
            }
            booklet.addPageAfter(page, anchor);
        }
        // All pages are expected to come from one booklet. The last page's booklet is refreshed,
        // showing the lowest restored page.
        refresh(booklet, sorted.get(0));
    }

    // ----- helpers ------------------------------------------------------------

    private Booklet getBooklet(boolean inContent) {
        Selnovik book = editor.getActiveBook();
        return inContent ? book.getContent() : book.getStudyGuide();
    }

    /** Two pages for the book or a double-sided study guide, else one. */
    private int getMinimumPages(Booklet booklet) {
        return booklet.isBook() || editor.getSurfaceManager().isSGDoubleSided() ? 2 : 1;
    }

    /** @return the booklet's repeat patterns that end at or after the page number */
    private static List<ThingyRepeatPattern> patternsEndingFrom(Booklet booklet, int number) {
        List<ThingyRepeatPattern> result = new ArrayList<ThingyRepeatPattern>();
        for (ThingyRepeatPattern pattern : booklet.getThingyRepeatPatterns()) {
            // A pattern ending exactly at the number is included.
            if (pattern.getRepeatEnd() >= number) {
                result.add(pattern);
            }
        }
        return result;
    }

    /** Moves the end of the patterns ending at or after the number by delta. */
    private static List<ThingyRepeatPattern> shiftRepeatPatterns(Booklet booklet, int number, int delta) {
        List<ThingyRepeatPattern> changed = patternsEndingFrom(booklet, number);
        for (ThingyRepeatPattern pattern : changed) {
            pattern.setRepeatEnd(pattern.getRepeatEnd() + delta);
        }
        return changed;
    }

    private void addEdit(UndoableEdit edit) {
        BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
        if (manager != null) {
            manager.addEdit(edit);
        }
    }

    /**
     * Brings the editor up to date after the pages of a booklet changed and
     * shows the page.
     */
    protected void refresh(Booklet booklet, Page page) {
        Selnovik book = booklet.getSelnoVik();
        if (booklet.isStudyGuide()) {
            book.getTextItemHandler().updateStudyguideTextItems(true);
        } else {
            book.getTextItemHandler().updateContentTextItems(true);
            editor.getStatusBar().setNrOfPages(String.valueOf(booklet.getContentTypePages().size()));
        }
        OutlineEditorTreeModel outline = editor.getViewManager().getOutlineView(booklet);
        if (outline != null) {
            outline.createTreeFromBook();
        }
        // Outside the layout view only the pattern view is rendered, and no page is turned to.
        if (!editor.isLayoutView()) {
            editor.getPatternViewPanel().render();
            return;
        }
        int index = booklet.getPages().indexOf(page);
        if (booklet.isStudyGuide()) {
            turn(editor.getSurfaceManager().isSGDoubleSided() ? westIndex(index) : index,
                    StudyGuideSurface.class);
        } else {
            turn(westIndex(index), BookletPageSurface.class);
        }
    }

    private static final Comparator<Page> BY_NUMBER = new Comparator<Page>() {
        public int compare(Page a, Page b) {
            return a.getPageNumber() - b.getPageNumber();
        }
    };
}
