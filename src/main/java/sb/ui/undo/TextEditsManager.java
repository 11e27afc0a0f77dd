/*
 * Turns document events from the active textbox into undoable edits for the active book's
 * BookUndoManager. undoableEditHappened records what kind of change happened, or the changed range
 * for attribute changes; unless an ignore flag is set, handleEdit then collects typed text and
 * accepts the changes on a newline or a removal. acceptChanges compares the textbox's current text
 * with originalContent, which updateContext captures. It builds an attribute, bullet or plain
 * TextEdit, folds in any edits the book manager has cached, and either adds the result to that
 * manager or holds it in editsCache. Pending operations, typed text and attribute state are reset
 * after each accept, and clearContent drops the textbox and all pending state.
 */
package sb.ui.undo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.BulletsNumberingEdit;
import sb.ui.undo.edits.CompoundTextEdit;
import sb.ui.undo.edits.TextEdit;

/**
 * Manager of text edits undo policy in a textbox,
 * i.e. what should happen with the text for undo and what should be buffered.
 */

public class TextEditsManager implements UndoableEditListener {

    private final Editor editor;
    /**
     * Textbox whose changes are tracked; while it is null, document events are dropped and
     * acceptChanges builds no edit.
     */
    protected Textbox currTextBox;
    /**
     * Pending change kinds since the last accept, without duplicates: DocumentEvent types, or
     * markers added through addOperation. The first entry decides a plain edit's type.
     */
    protected List operations = new ArrayList(0);
    /**
     * Range of the last attribute change, taken from a CHANGE event or from setSelection; a plain
     * text edit overwrites offset with the caret position.
     */
    protected int offset, length;
    //for bullet numbering
    protected int oldOffset, oldLength;

    /**
     * Text inserted since the last accept, handed to a plain TextEdit as its typed text.
     */
    protected StringBuffer typedText = new StringBuffer();
    /**
     * Textbox text at the last accept or context update; an edit is built only when the current
     * text differs from it, and the new text then becomes the baseline.
     */
    protected String originalContent;
    protected Boolean attrsState;

    /**
     * Shared by every instance: ignoreTextEdits or ignoreComplexTextEdits stops
     * undoableEditHappened before handleEdit, though the change kind is still recorded;
     * clearContent(true) resets all three flags.
     */
    public static boolean ignoreTextEdits;
    public static boolean ignoreComplexTextEdits;
    public static boolean ignoreDeleteEdits;

    /*
    * Used in special cases, when we need to unite some edits along with text
    * changes and to treat these combined edit as one; it is possible when
    * manually combine undo edits.
    */
    protected boolean cacheEdits;
    /**
     * Finished edits held back while cacheEdits is true, kept in acceptance order, with duplicates
     * dropped.
     */
    protected Set<UndoableEdit> editsCache = new LinkedHashSet<UndoableEdit>(0);

    /**
     * Constructs a new text edits manager
     */
    public TextEditsManager() {
        this(null);
    }
    /**
     * Constructs a new text edits manager
     */
    public TextEditsManager(Editor editor) {
        this.editor = editor;
    }

    public void addOperation(Object operation) {
        // Duplicates are ignored, so repeated markers of one kind count once.
        if (!operations.contains(operation))
            operations.add(operation);
    }

    /**
     * @param _attrsState - TRUE for add attrs; FALSE for remove attrs; NULL if "styled text" button is off
     */
    public void setAttrsState(Boolean _attrsState) {
        attrsState = _attrsState;
    }
    public List getOperation() {
        return operations;
    }

    public void setSelection(int _offset, int _length) {
        offset = _offset;
        length = _length;
    }
    public void setOldSelection(int _offset, int _length) {
        oldOffset = _offset;
        oldLength = _length;
    }

    /**
     * Records the edit type or changed range and hands the edit on for undo handling.
     * @param event Event
     */
    public void undoableEditHappened(UndoableEditEvent event) {
        if (currTextBox == null) return;
        // Edits to a thingy that is not placed in any booklet are not tracked.
        if (currTextBox.getThingy() != null && currTextBox.getThingy().getBooklet() == null) return;

        DocumentEvent edit = (DocumentEvent) event.getEdit();
        // Attribute changes record the affected range; inserts and removals record only their
        // type, and only when nothing is pending, so the first kind recorded stands until the next
        // accept.
        if (edit.getType().equals(DocumentEvent.EventType.CHANGE)) {    // add or remove attributes
            offset = edit.getOffset();
            length = edit.getLength();
        }
        else
        if (operations.isEmpty())
            operations.add(edit.getType());

        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        // The change kind is recorded above even when these flags or a missing book manager skip
        // further handling.
        if (ignoreComplexTextEdits || ignoreTextEdits || undoManager == null) return;

        handleEdit(edit);

    }

    /**
     * Turns the pending changes of the textbox into an undoable edit.
     */
    public void acceptChanges() {
        acceptChanges(null);
    }

    public void acceptChanges(Collection<TextItem> textItems) {
        //Refresh items for text edit
        if (currTextBox != null && currTextBox.getThingy() != null) {
            currTextBox.saveTextToThingy();
            Thingy thingy = currTextBox.getThingy();
            // A grouped thingy is judged by its topmost group.
            if (thingy.getGroupThingy() != null) {
                thingy = thingy.getTopGroupThingy();
            }
            // For a thingy that is neither content nor a study guide, updateContext(true) empties
            // operations, so the check below returns without building an edit.
            if (!thingy.isContent() && !thingy.isStudyGuide()) {
                updateContext(true);
            }
        }

        if (operations.isEmpty()) return;   // was nothing to process

        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        if (undoManager != null && currTextBox != null) {
            String xml = currTextBox.getText();
            // Unchanged text builds no edit and leaves originalContent as it is; pending state is
            // still cleared below.
            if (!xml.equals(originalContent)) {
                // Redo history is dropped before the new edit enters the undo history.
                undoManager.discardRedoEdits();
                TextThingy content = (TextThingy) currTextBox.getPageItem();
                TextEdit edit;

                // Attribute edits take precedence over bullet edits, and bullet edits over plain
                // text edits, when several markers are pending.
                if (isAttributesEdit()) {
                    // operations is copied because it is cleared at the end of this method.
                    edit = new TextEdit(editor, content, new ArrayList(operations), originalContent, xml, offset, length);
                    edit.setAttrsState(attrsState == null ? null : attrsState);
                }
                else
                if (isBulletEdit()) {
                    BulletsNumberingEdit bulletsEdit = new BulletsNumberingEdit(editor, content, originalContent, xml, offset, length);
                    bulletsEdit.setOldSelection(oldOffset, oldLength);
                    bulletsEdit.setAttrsState(attrsState == null ? null : attrsState);
                    edit = bulletsEdit;
                }
                else {
                    // A plain edit is placed at the current caret with zero length and takes the
                    // first recorded change kind, such as INSERT or REMOVE.
                    offset = currTextBox.getCaretPosition();
                    edit = new TextEdit(editor, content, operations.get(0), originalContent, xml, offset, 0);
                    edit.setText(typedText.toString());
                }

                // Edits the book manager cached through addCached go first, in cache order, so the
                // compound undoes them together with this text edit; the cache is cleared
                // afterwards.
                Iterator cache = undoManager.getCache().iterator();
                UndoableEdit newEdit;
                if (cache.hasNext()) {
                    CompoundTextEdit compountEdit = new CompoundTextEdit(editor);
                    while(cache.hasNext())
                        compountEdit.addEdit((UndoableEdit) cache.next());

                    compountEdit.addEdit(edit);
                    compountEdit.end();
                    // The given text items are stored as removed for a REMOVE edit and as added
                    // for any other kind; textItems may be null.
                    if (edit.getEditType().equals(DocumentEvent.EventType.REMOVE)) {
                        compountEdit.setRemovedTextItems(textItems);
                    } else {
                        compountEdit.setAddedTextItems(textItems);
                    }
                    undoManager.clearCache();
                    newEdit = compountEdit;
                } else {
                    if (edit.getEditType().equals(DocumentEvent.EventType.REMOVE)) {
                        edit.setRemovedTextItems(textItems);
                    } else {
                        edit.setAddedTextItems(textItems);
                    }
                    newEdit = edit;
                }

                Logger.getLogger(getClass()).debug("TextEditsManager.acceptChanges");
                // While caching is on, the edit waits in editsCache for getCached instead of
                // entering the undo history.
                if (cacheEdits) {
                    editsCache.add(newEdit);
                } else {
                    undoManager.addEdit(newEdit);
                }
                originalContent = xml;
            }
        }

        attrsState = null;
        operations.clear();
        typedText.delete(0, typedText.length());
    }

    /**
     * Handles changes on text edit manager.
     * @param edit Document event
     */
    protected void handleEdit(DocumentEvent edit) {
        AbstractDocument doc = (AbstractDocument) edit.getDocument();

        // Example: typing a, b and then Enter appends "a", "b" and "\n" to typedText, and the
        // newline accepts one edit for all three characters.
        if (edit.getType().equals(DocumentEvent.EventType.INSERT)) {
            String text = null;
            try {
                text = doc.getText(edit.getOffset(), edit.getLength());
                typedText.append(text);
            } catch (BadLocationException e) {
                Logger.getLogger(TextEditsManager.class).info("Unable to get text of undoable edit", e);
            }

            if (text != null && text.equals("\n"))
                acceptChanges();

        } else if (edit.getType().equals(DocumentEvent.EventType.REMOVE)) {
            // Any removal accepts at once, so each deletion that changes the text becomes its own
            // undo step.
            acceptChanges();
        }
    }

    /**
     * Sets the change context of the textbox displayed, its caret position and text content at the moment.
     */
    public void updateContext(boolean clear) {
        // Switching to another textbox takes its text as the new baseline; staying on the same
        // textbox keeps the old baseline, and with no active textbox the current one is kept.
        Textbox activeTextBox = editor.getActiveTextbox();
        if (activeTextBox != null) {
            if (currTextBox != null) {
                if (!activeTextBox.equals(currTextBox)) {
                    currTextBox = activeTextBox;
                    originalContent = currTextBox.getText();
                }
            }
            else {
                currTextBox = activeTextBox;
                originalContent = currTextBox.getText();
            }
        }

        if (clear) {
            attrsState = null;
            operations.clear();
            typedText.delete(0, typedText.length());
        }
    }

    public void updateOriginalContent() {
        if (currTextBox != null)
            originalContent = currTextBox.getText();
    }

    /**
     * Clears the content and also resets all ignore flags.
     */
    public void clearContent() {
        clearContent(true);
    }

    /**
     * With all set to false, the static ignore flags keep their values; caching is turned off and
     * held edits are dropped either way.
     */
    public void clearContent(boolean all) {
        currTextBox = null;
        operations.clear();
        offset = length = 0;
        oldOffset = oldLength = 0;
        typedText.delete(0, typedText.length());
        originalContent = null;
        attrsState = null;
        if (all) {
            ignoreTextEdits = ignoreComplexTextEdits = ignoreDeleteEdits = false;
        }

        cacheEdits = false;
        editsCache.clear();
    }



    public boolean isRemoveEdits() {
        if (operations != null)
            for (Object operation : operations)
                if (operation.equals(DocumentEvent.EventType.REMOVE))
                    return true;

        return false;
    }

    protected boolean isAttributesEdit() {
        for (Object operation : operations)
            if (operation instanceof StyleConstants)
                return true;

        return false;
    }

    /**
     * Bullet edits are marked by adding the string "bn-attribute-name" through addOperation.
     */
    protected boolean isBulletEdit() {
        for (Object operation : operations)
            if (operation.equals("bn-attribute-name"))
                return true;

        return false;
    }

    public boolean isCacheEdits() {
        return cacheEdits;
    }

    public void setCacheEdits(boolean cacheEdits) {
        this.cacheEdits = cacheEdits;
    }

    /**
     * Returns the held set itself, so callers see and can change its contents.
     */
    public Set<UndoableEdit> getCached() {
        return editsCache;
    }

    public String getOriginalContent() {
        return originalContent;
    }
}
