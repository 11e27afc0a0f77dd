/*
 * Finds and replaces the dialog's word, ignoring case, across an ordered list of searchable
 * objects that getSearchables rebuilds on each call: text boxes, and with allInBook also ideas,
 * keywords and web links. Three fields shared by find and replace hold the state: the object
 * searched last, where the next search starts, and the offset of the match shown last. replace
 * acts only on a match that an earlier find recorded in lastFound; init, setPosition and
 * setCurrContent clear that record. Each change goes through replaceIn, which rewrites the model,
 * refreshes the view and adds an undoable edit to a CompoundEdit that goes to the active undo
 * manager.
 */
package sb.biz;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CompoundEdit;

import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Keyword;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Weblink;
import sb.ui.FindReplaceDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.TextEdit;
import sb.ui.undo.edits.replace.IdeaReplaceEdit;
import sb.ui.undo.edits.replace.ReplaceAllTextEdit;
import sb.ui.undo.edits.replace.ReplaceTextEdit;
import sb.ui.undo.edits.replace.TextItemReplaceEdit;
import sb.util.SBDocument;
import sb.util.XmlMarkupUtil;
import sb.util.bundle.LocaleBundle;

/**
 * Finds and replaces the find dialog's word in the active book, ignoring
 * case. Searched are the text boxes (linked boxes once, through the first of
 * the chain), and with "all in book" also the ideas' names and the keywords'
 * and web links' descriptions.
 */
public class FindReplaceProcessor {
    protected final Editor editor;
    /**
     * When true, the search also covers idea names and the descriptions of keywords and web links,
     * not just text boxes.
     */
    private boolean allInBook;
    /** the text box, idea or text item searched last; null for the start */
    private Object currContent;
    /** where the next search in the current content starts */
    private int position;
    /** offset of the match shown last in the current content, or -1 */
    private int lastFound = -1;

    public FindReplaceProcessor(Editor editor) {
        this.editor = editor;
    }

    /** Starts over at the active text box, or at the book's start. */
    public void init() {
        Textbox textbox = editor.getActiveTextbox();
        // A linked box's thingy is not in the searchable list, so find then starts from the first
        // searchable object.
        currContent = textbox == null ? null : textbox.getTextThingy();
        position = 0;
        lastFound = -1;
    }

    public void setAllInBook(boolean allInBook) {
        this.allInBook = allInBook;
    }

    public void setPosition(int position) {
        this.position = position;
        // Clearing lastFound means replace changes nothing until the next find records a match.
        lastFound = -1;
    }

    public void setCurrContent(Object content) {
        // Passing the same object again keeps the position and the recorded match.
        if (content != currContent) {
            currContent = content;
            position = 0;
            lastFound = -1;
        }
    }

    /** Shows the next match after the current position, wrapping around. */
    public void find() {
        String word = getDialog().getFindWord();
        Selnovik book = editor.getActiveBook();
        // With an empty word or no book, nothing is searched and no message is shown.
        if (word == null || word.length() == 0 || book == null) {
            return;
        }
        editor.saveText();
        List<Object> targets = getSearchables(book);
        // indexOf gives -1 when currContent is null or not searchable, so the search starts at the
        // first object.
        int start = Math.max(0, targets.indexOf(currContent));
        // The loop runs size + 1 times, so the starting object is visited again at the end, from
        // offset 0, to catch matches before the position; with 3 objects and start 1 it visits 1,
        // 2, 0, 1. The isEmpty test guards the modulo against zero.
        for (int n = 0; n <= targets.size() && !targets.isEmpty(); n++) {
            Object target = targets.get((start + n) % targets.size());
            String text = getText(target).toLowerCase();
            // Only the first visit of the current object starts at the stored position; every
            // other visit starts at 0.
            int from = target == currContent && n == 0 ? position : 0;
            int found = text.indexOf(word.toLowerCase(), from);
            if (found >= 0) {
                currContent = target;
                lastFound = found;
                // The next search starts after this match; "cat" found at 10 gives position 13.
                position = found + word.length();
                show(target, found, word.length());
                return;
            }
        }
        lastFound = -1;
        message("sb.biz.FindReplaceProcessor.NotFound");
    }

    /** Replaces the match shown last, then shows the next one. */
    public void replace() {
        FindReplaceDialog dialog = getDialog();
        String word = dialog.getFindWord();
        // A null replacement counts as empty, so the matches are deleted.
        String replacement = dialog.getReplaceWord() == null ? "" : dialog.getReplaceWord();
        if (word != null && word.length() > 0 && currContent != null && lastFound >= 0) {
            editor.saveText();
            String text = getText(currContent);
            // Checks that the word is still at the recorded offset, ignoring case; if the text
            // changed since the find, nothing is replaced, but find still runs.
            if (text.regionMatches(true, lastFound, word, 0, word.length())) {
                ReplaceTextEdit edit = new ReplaceTextEdit(word, replacement);
                replaceIn(editor.getActiveBook(), currContent, word, replacement, lastFound, edit);
                edit.end();
                addEdit(edit);
                // The next search starts after the inserted text, so a replacement that contains
                // the word is not matched again; "a" to "aa" at 5 gives position 7.
                position = lastFound + replacement.length();
            }
        }
        find();
    }

    /** Replaces every match in the book as one undoable edit. */
    public void replaceAll() {
        FindReplaceDialog dialog = getDialog();
        String word = dialog.getFindWord();
        String replacement = dialog.getReplaceWord() == null ? "" : dialog.getReplaceWord();
        Selnovik book = editor.getActiveBook();
        if (word == null || word.length() == 0 || book == null) {
            return;
        }
        editor.saveText();
        ReplaceAllTextEdit edit = new ReplaceAllTextEdit(word, replacement);
        // Calls the overload below, which adds one edit per changed object to this compound edit.
        int count = replaceAll(book, word, replacement, edit);
        edit.end();
        // Nothing goes to the undo manager when no match was found, but the count is shown even
        // when it is 0.
        if (count > 0) {
            addEdit(edit);
        }
        // The recorded offset no longer fits the changed text, so replace stays idle until the
        // next find.
        lastFound = -1;
        JOptionPane.showMessageDialog(getDialog(), LocaleBundle.loadText(
                "sb.biz.FindReplaceProcessor.Replaced") + ' ' + count,
                getDialog().getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Replaces every match of word in what the scope searches.
     *
     * @param edits receives an undoable edit per changed object, or null
     * @return the number of replaced matches
     */
    public int replaceAll(Selnovik book, String word, String replacement, CompoundEdit edits) {
        int count = 0;
        // An offset of -1 makes replaceIn replace every match in the object.
        for (Object target : getSearchables(book)) {
            count += replaceIn(book, target, word, replacement, -1, edits);
        }
        return count;
    }

    /**
     * @return the searched objects of the book in order: text boxes by
     *         booklet, page and position, then (all in book) ideas, keywords
     *         and web links
     */
    protected List<Object> getSearchables(Selnovik book) {
        List<PageItem> items = new ArrayList<PageItem>();
        for (TextThingy thingy : book.getAllTextThingiesAndRepeatingTextThingies()) {
            // Boxes with a link parent are left out, so a chain is searched once, through its
            // thingy that has none.
            if (thingy.getLinkParent() == null) {
                items.add(thingy);
            }
        }
        if (allInBook) {
            items.addAll(book.getContent().getIdeas());
            if (book.getStudyGuide() != null) {
                items.addAll(book.getStudyGuide().getIdeas());
            }
        }
        Collections.sort(items, new Comparator<PageItem>() {
            public int compare(PageItem a, PageItem b) {
                // Text boxes come before ideas: a text box compared with an idea gives 0 - 1 = -1.
                int result = (a instanceof Idea ? 1 : 0) - (b instanceof Idea ? 1 : 0);
                if (result == 0) {
                    result = rank(a) - rank(b);
                }
                return result != 0 ? result : PageItem.POSITIONAL_COMPARATOR.compare(a, b);
            }
        });
        // Keywords and web links are appended after the sorted page items, each group sorted by
        // name.
        List<Object> result = new ArrayList<Object>(items);
        if (allInBook) {
            result.addAll(sortedTextItems(book.getKeywords()));
            result.addAll(sortedTextItems(book.getWeblinks()));
        }
        return result;
    }

    /** Orders items by booklet (content first) and page; repeating items last. */
    private static int rank(PageItem item) {
        Page page = item.getPage();
        Booklet booklet = page == null ? null : page.getBooklet();
        // Items with no page or booklet, such as repeating ones, rank after all others.
        if (booklet == null) {
            return Integer.MAX_VALUE;
        }
        // Content pages rank by their index; other booklets add 100000, so index 3 of the study
        // guide ranks 100003.
        return (booklet.isBook() ? 0 : 100000) + booklet.getPages().indexOf(page);
    }

    private static List<TextItem> sortedTextItems(java.util.Collection<? extends TextItem> textItems) {
        List<TextItem> result = new ArrayList<TextItem>(textItems);
        Collections.sort(result, new Comparator<TextItem>() {
            public int compare(TextItem a, TextItem b) {
                // Names are compared ignoring case, and String.valueOf compares a null name as the
                // text "null".
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        });
        return result;
    }

    /** @return the plain text searched in the object */
    protected String getText(Object target) {
        if (target instanceof TextThingy) {
            // The markup is parsed, and its plain text is searched, so offsets are document
            // positions, the same ones replaceIn and select use.
            SBDocument doc = XmlMarkupUtil.parseDocument(((TextThingy) target).getDataAsString());
            try {
                return doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                throw new BizException(e);
            }
        } else if (target instanceof Idea) {
            return nonNull(((Idea) target).getName());
        }
        // Any object that is neither a text box nor an idea is treated as a TextItem, and its
        // description is searched.
        return nonNull(((TextItem) target).getDescription());
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Replaces the match at offset, or every match if offset is below 0.
     *
     * @return the number of replaced matches
     */
    protected int replaceIn(Selnovik book, Object target, String word, String replacement,
            int offset, CompoundEdit edits) {
        String text = getText(target);
        List<Integer> matches = new ArrayList<Integer>();
        if (offset >= 0) {
            // The given offset is used as it is; replace has already checked the word is there.
            matches.add(offset);
        } else {
            String lower = text.toLowerCase();
            String lowerWord = word.toLowerCase();
            // The next search skips past the whole match, so matches never overlap: "aa" in "aaaa"
            // matches at 0 and 2.
            for (int i = lower.indexOf(lowerWord); i >= 0; i = lower.indexOf(lowerWord, i + word.length())) {
                matches.add(i);
            }
        }
        if (matches.isEmpty()) {
            return 0;
        }
        if (target instanceof TextThingy) {
            TextThingy thingy = (TextThingy) target;
            String original = thingy.getDataAsString();
            SBDocument doc = XmlMarkupUtil.parseDocument(original);
            try {
                // Replacing from the last match back keeps the earlier offsets valid when the
                // lengths differ; with matches at 2 and 10, changing 10 first leaves 2 in place.
                for (int i = matches.size() - 1; i >= 0; i--) {
                    int at = matches.get(i);
                    // The replacement takes the character attributes found at the start of the
                    // match.
                    AttributeSet attrs = ((StyledDocument) doc).getCharacterElement(at).getAttributes();
                    doc.replace(at, word.length(), replacement, attrs.copyAttributes());
                }
            } catch (BadLocationException e) {
                throw new BizException(e);
            }
            String changed = XmlMarkupUtil.writeMarkup(doc);
            if (edits != null) {
                // The edit records both the markup before and after, and it is added before the
                // thingy gets the new data.
                edits.addEdit(new TextEdit(editor, thingy, DocumentEvent.EventType.CHANGE, original,
                        changed, 0, 0));
            }
            thingy.setData(changed);
            refreshTextbox(thingy);
        } else {
            StringBuilder changed = new StringBuilder(text);
            // The same backward order keeps the offsets valid in the plain text.
            for (int i = matches.size() - 1; i >= 0; i--) {
                changed.replace(matches.get(i), matches.get(i) + word.length(), replacement);
            }
            if (target instanceof Idea) {
                Idea idea = (Idea) target;
                if (edits != null) {
                    edits.addEdit(new IdeaReplaceEdit(editor, idea, changed.toString()));
                }
                idea.setName(changed.toString());
                repaint(idea);
            } else {
                TextItem item = (TextItem) target;
                if (edits != null) {
                    edits.addEdit(new TextItemReplaceEdit(editor, item, changed.toString()));
                }
                item.setDescription(changed.toString());
                // Keywords and web links are also passed to the book's own replace methods after
                // their description changes.
                if (item instanceof Keyword) {
                    book.replaceKeyword((Keyword) item);
                } else if (item instanceof Weblink) {
                    book.replaceWeblink((Weblink) item);
                }
            }
        }
        return matches.size();
    }

    /** Shows the changed text in the text box displaying it. */
    protected void refreshTextbox(TextThingy thingy) {
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(thingy);
        if (comp instanceof Textbox) {
            // The static flag is set while the box refills its text and set back to its former
            // value afterwards.
            boolean saved = TextEditsManager.ignoreTextEdits;
            TextEditsManager.ignoreTextEdits = true;
            ((Textbox) comp).refreshText();
            ((Textbox) comp).updateRepeating();
            TextEditsManager.ignoreTextEdits = saved;
        }
    }

    protected void repaint(Idea idea) {
        PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(idea);
        if (comp != null) {
            ((Component) comp).repaint();
        }
    }

    /** Turns to the object and selects the match. */
    protected void show(Object target, int offset, int length) {
        if (target instanceof TextThingy) {
            // The page is turned first, so the box can be looked up on the surface shown.
            editor.getPagesHandler().turn((TextThingy) target);
            PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent((TextThingy) target);
            if (comp instanceof Textbox) {
                Textbox textbox = (Textbox) comp;
                editor.setActiveTextbox(textbox);
                textbox.getTextPane().requestFocus();
                textbox.getTextPane().select(offset, offset + length);
            }
        } else if (target instanceof Idea) {
            editor.getPagesHandler().turn((Idea) target);
            PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent((Idea) target);
            if (comp != null) {
                ((Component) comp).requestFocus();
            }
        } else {
            // Keywords and web links only get their tab selected (1 for keywords, 2 otherwise); no
            // text is selected.
            editor.getEditorTabPane().setSelectedIndex(target instanceof Keyword ? 1 : 2);
        }
    }

    private FindReplaceDialog getDialog() {
        return editor.getEditorDialogManager().getFindReplaceDialog();
    }

    private void addEdit(CompoundEdit edit) {
        BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
        // With no active undo manager the edit is dropped, but the changes stay in the model.
        if (manager != null) {
            manager.addEdit(edit);
        }
    }

    private void message(String key) {
        JOptionPane.showMessageDialog(getDialog(), LocaleBundle.loadText(key),
                getDialog().getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
