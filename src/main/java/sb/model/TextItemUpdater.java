/*
 * Works out, for a book's keywords and web links, which pages of the content booklet and of the
 * study guide have text boxes marking them. It stores the result on each item as a page list and a
 * comma-separated number string. Each update parses every text box of the booklet once to collect
 * its marked words, then matches the items against those words. gatherTextItems uses the same
 * parsing to collect the items marked inside one page item. The volatile running flag is only
 * stored and read back here.
 */
package sb.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.apache.log4j.Logger;

import sb.util.PageNumberType;
import sb.util.SBDocument;
import sb.util.SBEditorKit;

/**
 * Finds where a book's keywords and web links are marked in its text, and keeps their page lists
 * up to date.
 */
public class TextItemUpdater {

    private final Selnovik book;

    private volatile boolean running;

    public TextItemUpdater(Selnovik book) {
        this.book = book;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    //----- updates of the page lists ---------------------------

    public void updateTextItems(boolean notify) {
        // The content pass never notifies, so listeners hear at most once, after the study guide
        // pass.
        updateContentTextItems(false);
        updateStudyguideTextItems(notify);
    }

    public void updateTextItems(TextItem textItem, boolean notify) {
        updateContentTextItem(textItem, false);
        updateStudyguideTextItem(textItem, notify);
    }

    public void updateContentTextItems(boolean notify) {
        update(book.getContent(), allItems(), notify);
    }

    public void updateStudyguideTextItems(boolean notify) {
        update(book.getStudyGuide(), allItems(), notify);
    }

    public void updateContentTextItem(TextItem textItem, boolean notify) {
        update(book.getContent(), Collections.singletonList(textItem), notify);
    }

    public void updateStudyguideTextItem(TextItem textItem, boolean notify) {
        update(book.getStudyGuide(), Collections.singletonList(textItem), notify);
    }

    private List<TextItem> allItems() {
        // Keywords come first, then web links; each item is matched on its own, so the order only
        // sets the order of the setPages calls.
        List<TextItem> items = new ArrayList<TextItem>(book.getKeywords());
        items.addAll(book.getWeblinks());
        return items;
    }

    /**
     * Sets for each item the pages of the booklet where it is marked; tells the listeners if asked.
     */
    private void update(Booklet booklet, Collection<? extends TextItem> items, boolean notify) {
        // A missing booklet leaves the items untouched, but listeners are still told when notify
        // is set.
        if (booklet != null) {
            // Each box is parsed once up front rather than once per item.
            Map<TextThingy, Set<String>[]> marks = new LinkedHashMap<TextThingy, Set<String>[]>();
            for (TextThingy thingy : booklet.getAllTextThingiesAndRepeatingTextThingies()) {
                marks.put(thingy, getMarkedTexts(thingy.getDataAsString()));
            }
            for (TextItem item : items) {
                Set<Page> pages = new LinkedHashSet<Page>();
                for (Map.Entry<TextThingy, Set<String>[]> entry : marks.entrySet()) {
                    if (isMarked(item, entry.getValue())) {
                        // A repeating box adds every page of its pattern; the set drops duplicates
                        // when several boxes on one page mark the item.
                        pages.addAll(getPages(entry.getKey()));
                    }
                }
                List<Page> ordered = new ArrayList<Page>();
                // Walking the booklet's own page list sorts the result by page order, whatever the
                // order of the boxes.
                for (Page page : booklet.getPages()) {
                    if (pages.contains(page)) {
                        ordered.add(page);
                    }
                }
                // An item marked nowhere gets an empty list and an empty number string.
                item.setPages(booklet, ordered);
            }
        }
        if (notify) {
            book.keywordsChanged();
            book.weblinksChanged();
        }
    }

    private static Set<Page> getPages(TextThingy thingy) {
        if (thingy.isRepeating()) {
            // A grouped repeating box takes its top group's pattern; an ungrouped one uses its
            // own.
            Thingy top = thingy.getTopGroupThingy() == null ? thingy : thingy.getTopGroupThingy();
            return top.getThingyRepeatPattern().getPages();
        }
        Set<Page> pages = new LinkedHashSet<Page>();
        // A box with no page adds nothing.
        if (thingy.getPageSafe() != null) {
            pages.add(thingy.getPageSafe());
        }
        return pages;
    }

    private static boolean isMarked(TextItem item, Set<String>[] marked) {
        if (item instanceof Keyword) {
            // A keyword matches on its name or, if set, its text against the keyword set. A web
            // link matches only on its text against the web link set.
            return marked[0].contains(item.getName()) || (item.getText() != null && marked[0].contains(item.getText()));
        }
        return item.getText() != null && marked[1].contains(item.getText());
    }

    static String toPageNumbers(List<Page> pages) {
        StringBuilder numbers = new StringBuilder();
        for (Page page : pages) {
            if (numbers.length() > 0) {
                numbers.append(", ");
            }
            // Numbers are always arabic, so pages front cover, 3 and 4 give "FC, 3, 4".
            numbers.append(PageNumbering.getPageNumberByType(page.getPageType(), page.getPageNumber(),
                    PageNumberType.arabic));
        }
        return numbers.toString();
    }

    //----- reading the marks in a text -------------------------

    /**
     * The marked words of a text: keywords at index 0, web links at index 1.
     */
    @SuppressWarnings("unchecked")
    private static Set<String>[] getMarkedTexts(String text) {
        Set<String>[] result = new Set[] {new LinkedHashSet<String>(), new LinkedHashSet<String>()};
        // Null text or text without either markup skips the editor-kit parse and returns two empty
        // sets.
        if (!hasTextItems(text)) {
            return result;
        }
        try {
            SBEditorKit kit = new SBEditorKit();
            SBDocument doc = (SBDocument) kit.createDefaultDocument();
            kit.read(new StringReader(text), doc, 0);
            for (Element element : doc.getElementsWithAttr(SBDocument.SBKW)) {
                // Marked words are trimmed, so spaces at the edges of a marked span do not block a
                // match.
                result[0].add(doc.getTextForTextItem(element).trim());
            }
            for (Element element : doc.getElementsWithAttr(SBDocument.SBWL)) {
                result[1].add(doc.getTextForTextItem(element).trim());
            }
        } catch (BadLocationException e) {
            // A read failure is logged and the words collected so far are returned, so one text
            // box cannot stop a whole update.
            Logger.getLogger(TextItemUpdater.class).warn("Unable to read text items", e);
        } catch (IOException e) {
            Logger.getLogger(TextItemUpdater.class).warn("Unable to read text items", e);
        }
        return result;
    }

    /**
     * True if the stored text holds keyword or web link markup.
     */
    public static boolean hasTextItems(String text) {
        return text != null && (text.contains(SBDocument.SBKW) || text.contains(SBDocument.SBWL));
    }

    /**
     * Adds the book's keywords and web links marked in the text of the item: a text box, the text
     * boxes of a group, or the text boxes under an idea.
     */
    public static void gatherTextItems(Selnovik book, PageItem pageItem, List<TextItem> textItems) {
        // A null book or item leaves the caller's list unchanged.
        if (book == null || pageItem == null) {
            return;
        }
        Set<TextThingy> texts = new LinkedHashSet<TextThingy>();
        if (pageItem instanceof TextThingy) {
            texts.add((TextThingy) pageItem);
        } else if (pageItem instanceof GroupThingy) {
            ((GroupThingy) pageItem).gatherTextThingies(texts);
        } else if (pageItem instanceof Idea && pageItem.getPage() != null) {
            // An idea's text boxes are gathered only when the idea lies on a page.
            texts.addAll(((Idea) pageItem).getTextboxesUnderIdea());
        }
        // The marks of all gathered boxes are merged, so each item is tested once against the
        // union.
        Set<String>[] marked = new Set[] {new LinkedHashSet<String>(), new LinkedHashSet<String>()};
        for (TextThingy text : texts) {
            Set<String>[] found = getMarkedTexts(text.getDataAsString());
            marked[0].addAll(found[0]);
            marked[1].addAll(found[1]);
        }
        for (TextItem item : book.getKeywords()) {
            // Items already in the caller's list are not added again, so the list can be built up
            // over several calls.
            if (isMarked(item, marked) && !textItems.contains(item)) {
                textItems.add(item);
            }
        }
        for (TextItem item : book.getWeblinks()) {
            if (isMarked(item, marked) && !textItems.contains(item)) {
                textItems.add(item);
            }
        }
    }
}
