/*
 * An undoable edit of one text thingy. It keeps the content's markup from before and after the
 * change in HashCache under two keys. On undo or redo it writes the matching markup back into the
 * content, refreshes the rendered textbox and puts the tracked text items back into the book.
 * handle() switches off TextEditsManager's edit recording while it swaps the data, then restores
 * the flags and resyncs the manager's baseline. Caret, selection and focus are restored later
 * through SwingUtilities.invokeLater, and two flags can turn that off. The presentation name is
 * built from locale bundle patterns the first time it is needed.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.TextItemWatchDog;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.HashCache;
import sb.util.bundle.LocaleBundle;

public class TextEdit extends SBAbstractEdit {
    protected final Editor editor;
    protected TextThingy content;
    protected Object editType;
    /**
     * HashCache keys, not markup: getOriginalXML and getNewXML read the stored bytes back each
     * time they are called.
     */
    protected String originalHash;
    protected String newHash;
    /**
     * Caret offset and selection span restored after undo or redo; a length of 0 or less places
     * only the caret.
     */
    protected int offset;
    protected int length;
    /**
     * Used only for the presentation name; it has no part in undo or redo.
     */
    protected String text;

    /**
     * Tri-state: true gives the Apply label, false gives Remove, and null leaves that part of the
     * name empty.
     */
    protected Boolean attrsState;

    /**
     * Both flags start on; when off, handle and restoreSelection leave the editor selection and
     * keyboard focus alone.
     */
    private boolean focusManagement = true;
    private boolean selectionManagement = true;

    /**
     * Items put back into the book on undo (removed) or on redo (added); the setters replace the
     * contents rather than the collections.
     */
    private Collection<TextItem> removedTextItems = new ArrayList<TextItem>(0);
    private Collection<TextItem> addedTextItems = new ArrayList<TextItem>(0);

    public TextEdit(final Editor editor, TextThingy content, Object editType, String original, String changed,
                    int offset, int length) {
        this.editor = editor;
        // When the content is a proxy, the underlying object is kept so that undo and redo write
        // into the real thingy and not the wrapper.
        if (content.getProxiedObject() == null) {
            this.content = content;
        } else {
            this.content = (TextThingy) content.getProxiedObject();
        }
        this.editType = editType;
        // Both markup strings go into HashCache at construction; the edit keeps only the returned
        // keys.
        originalHash = HashCache.saveData(HashCache.stringToBytes(original));
        newHash = HashCache.saveData(HashCache.stringToBytes(changed));
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void undo() throws CannotUndoException {
        // The markup is restored before the text items, so the book gets its items back after the
        // content already holds the matching markup.
        handle(getOriginalXML());
        handleTextItems(removedTextItems);
        super.undo();
    }

    @Override
    public void redo() throws CannotRedoException {
        handle(getNewXML());
        handleTextItems(addedTextItems);
        super.redo();
    }

    public void setText(String _text) {
        this.text = _text;
    }

    public Thingy getContent() {
        return content;
    }

    public Object getEditType() {
        return editType;
    }

    public String getOriginalXML() {
        return HashCache.bytesToString(HashCache.getData(originalHash));
    }

    public String getNewXML() {
        return HashCache.bytesToString(HashCache.getData(newHash));
    }

    public String getText() {
        return text;
    }

    public Boolean getAttrsState() {
        return attrsState;
    }

    public void setAttrsState(Boolean _attrsState) {
        this.attrsState = _attrsState;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Identity hash in hex, e.g. a hashCode of 255 gives "TextEdit@ff".
        buf.append("TextEdit").append('@').append(Integer.toString(hashCode(), 16));
        buf.append("{content=").append(content);
        buf.append(", editType=").append(editType);
        // The keys are printed here, not the markup they point to.
        buf.append(", originalXML=").append(originalHash);
        buf.append(", newXML=").append(newHash);
        buf.append('}');
        return buf.toString();
    }

    public String getPresentationName() {
        super.getPresentationName();

        // The shared buffer is cleared and slot 2 is set on every call, so the content's current
        // name is always used; slots 0 and 1 stay as initPresentation built them.
        buffer.delete(0, buffer.length());
        nameParams[2] = content.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        // Runs only while nameFormatter is null, so editType, attrsState and text must be set
        // before the first call; later changes to them do not alter the cached name parts.
        if (nameFormatter == null) {
            nameFormatter = new MessageFormat(LocaleBundle.loadText(
                    "sb.ui.undo.edits.TextEdit.PresentName"));
            nameParams = new Object[3];

            MessageFormat operationFormatter =
                    new MessageFormat(LocaleBundle.loadText(
                            "sb.ui.undo.edits.TextEdit.OperationPattern"));
            Object[] operationParams = new Object[2];
            StringBuffer operationBuffer = new StringBuffer();
            // A list edit type joins every operation label with ", ", e.g. [Bold, Italic] gives
            // the localized "Bold, Italic" as parameter 0; more than one entry sets parameter 1 to
            // the multi-attribute label.
            if (editType instanceof List<?>) {
                for (Object operation : ((List<?>) editType)) {
                    if (operationBuffer.length() > 0) {
                        operationBuffer.append(", ");
                    }
                    operationBuffer.append(getOperationString(operation));
                }
                operationParams[0] = operationBuffer.toString();
                // Cleared after its text is copied out, so the same buffer can take the formatted
                // result.
                operationBuffer.delete(0, operationBuffer.length());
                if (((List<?>) editType).size() > 1) {
                    operationParams[1] = LocaleBundle.loadText(
                            "sb.ui.undo.edits.TextEdit.MutliAttrs");
                } else {
                    if (attrsState != null) {
                        operationParams[1] =
                                attrsState ?
                                        LocaleBundle.loadText(
                                                "sb.ui.undo.edits.TextEdit.Apply") :
                                        LocaleBundle.loadText(
                                                "sb.ui.undo.edits.TextEdit.Remove");
                    } else {
                        operationParams[1] = "";
                    }
                }
                operationFormatter.format(operationParams, operationBuffer, position);
            } else {
                // StyleConstants instances (Bold, FontSize and so on) and the bullet attribute
                // name take the Apply or Remove label. Unlike the list branch, here that label is
                // parameter 0 and the operation name is parameter 1.
                if (editType instanceof StyleConstants || editType.equals("bn-attribute-name")) {
                    if (attrsState != null) {
                        operationParams[0] =
                                attrsState ?
                                        LocaleBundle.loadText(
                                                "sb.ui.undo.edits.TextEdit.Apply") :
                                        LocaleBundle.loadText(
                                                "sb.ui.undo.edits.TextEdit.Remove");
                    } else {
                        operationParams[0] = "";
                    }
                } else {
                    operationParams[0] = "";
                }
                operationParams[1] = getOperationString(editType);
                operationFormatter.format(operationParams, operationBuffer, position);
            }
            nameParams[0] = operationBuffer.toString();

            // Text summary: a single newline uses the paragraph label, text longer than 20
            // characters is cut, e.g. 25 characters become the first 20 in quotes plus "...", and
            // empty text gives "".
            if (text != null) {
                if ("\n".equals(text)) {
                    nameParams[1] = LocaleBundle.loadText(
                            "sb.ui.undo.edits.TextEdit.Paragraph");
                } else if (text.length() > 20) {
                    nameParams[1] = '"' + text.substring(0, 20) + "...\""; // NOI18N
                } else {
                    nameParams[1] = text.length() > 0 ? '"' + text + '"' : "";
                }
            } else {
                nameParams[1] = "";
            }
        }
    }

    /**
     * Maps an insert or remove event type, a known style attribute or the bullet attribute name to
     * its localized label; any other value gives "". The argument must not be null, because equals
     * is called on it.
     */
    protected static String getOperationString(Object operation) {
        String result = "";
        if (operation.equals(DocumentEvent.EventType.INSERT)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Insertion");
        } else if (operation.equals(DocumentEvent.EventType.REMOVE)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Deletion");
        } else if (operation.equals(StyleConstants.FontFamily)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.FontName");
        } else if (operation.equals(StyleConstants.FontSize)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.FontSize");
        } else if (operation.equals(StyleConstants.Background)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Background");
        } else if (operation.equals(StyleConstants.Foreground)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Foreground");
        } else if (operation.equals(StyleConstants.Bold)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Bold");
        } else if (operation.equals(StyleConstants.Italic)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Italic");
        } else if (operation.equals(StyleConstants.Underline)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Underline");
        } else if (operation.equals(StyleConstants.Alignment)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Alignment");
        } else if (operation.equals(StyleConstants.LeftIndent)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.LeftIndent");
        } else if (operation.equals(StyleConstants.RightIndent)) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.RightIndent");
        } else if (operation.equals("bn-attribute-name")) {
            result = LocaleBundle.loadText("sb.ui.undo.edits.TextEdit.Bullets");
        }
        return result;
    }

    protected void handle(final String xml) {
        // The three ignore flags are saved and forced to true so that the document changes caused
        // by setData are not recorded as new edits. They are restored afterwards, even if they
        // were already true.
        boolean savedIgnoreTextEdits = TextEditsManager.ignoreTextEdits;
        boolean savedIgnoreComplexTextEdits = TextEditsManager.ignoreComplexTextEdits;
        boolean savedIgnoreDeleteEdits = TextEditsManager.ignoreDeleteEdits;
        TextEditsManager.ignoreTextEdits = true;
        TextEditsManager.ignoreComplexTextEdits = true;
        TextEditsManager.ignoreDeleteEdits = true;

        content.setData(xml);
        Textbox t = getTextBox();
        if (t != null) {
            // Navigation in a linked chain is switched off while the text refreshes and switched
            // back on below; unlinked content instead gets selection and focus handling.
            if (content.isLinked()) {
                t.getChain().setNavigationEnabled(false);
            } else {
                if (selectionManagement) {
                    // Other items are deselected when more than one is selected or when this
                    // content is not selected, so this content ends up as the only selected item.
                    if (
                            editor.getSelectionModel().size() >
                            1 || !editor.getSelectionModel()
                                    .isSelected(content, content.getPage())) {
                        editor.getSelectionModel().deselectAllExcluding(content, content.getPage());
                    }
                }

                if (focusManagement) {
                    if (!t.getTextPane().hasFocus()) {
                        t.getTextPane().requestFocus();
                    }
                }
            }
            t.refreshText();
            t.updateRepeating();

            handleChain(t);

            // Deferred so the caret and selection are set after the refresh and chain update have
            // been processed on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    restoreSelection();
                }
            });

            if (t.getChain() != null) {
                t.getChain().setNavigationEnabled(true);
            }
        }

        TextEditsManager.ignoreTextEdits = savedIgnoreTextEdits;
        TextEditsManager.ignoreComplexTextEdits = savedIgnoreComplexTextEdits;
        TextEditsManager.ignoreDeleteEdits = savedIgnoreDeleteEdits;

        // Called after the flags are restored, so the manager's baseline matches the markup just
        // restored.
        editor.getTextEditsManager().updateOriginalContent();
    }

    protected void restoreSelection() {
        Textbox t = getTextBox();
        if (t != null && t.getDocument() != null) {
            if (selectionManagement) {
                // The caret is clamped to the document, e.g. offset 50 in a 30-character document
                // puts it at 30.
                t.setCaretPosition(Math.min(offset, t.getDocument().getLength()));
                StyledEditorKit kit = (StyledEditorKit) t.getEditorKit();
                MutableAttributeSet inputAttributes = kit.getInputAttributes();
                // If the kit has no input attributes, the default font attributes are added, so
                // text typed next gets the default font.
                if (inputAttributes.getAttributeCount() == 0) {
                    inputAttributes.addAttributes(Textbox.defaultFontAttrs);
                }
                if (length > 0) {
                    t.getTextPane().select(offset, offset + length);
                }
            }

            if (focusManagement) {
                // A second deferral: it finds the surface showing the textbox, selects the content
                // on that page and focuses the text pane, and does nothing when there is no
                // surface or page.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Textbox t = getTextBox();
                        Surface sf =
                                SwingSurface.getSurfaceForComponent(t);
                        if (sf != null && sf.getPage() != null) {
                            Page page = sf.getPage();
                            editor.getSelectionModel().select(content, page);
                            t.getTextPane().requestFocus();
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the rendered textbox. For linked content it walks from the chain top through the link
     * children and takes the first component rendered. Repeating content goes through
     * CutCopyUtils, and a GroupBox yields its active textbox. It returns null when nothing is
     * rendered.
     */
    protected Textbox getTextBox() {
        Textbox t = null;

        if (content.isLinked()) {
            TextThingy linkedContent = content.getChainTop();
            while (linkedContent != null) {
                t = (Textbox) editor.getSurfaceManager().getRenderedComponent(linkedContent);
                if (t != null) {
                    break;
                }

                linkedContent = linkedContent.getLinkChild();
            }
        } else if (content.isRepeating()) {
            PageItemComponent repeatingComp = CutCopyUtils
                    .getRepeatingComponent(editor, content);
            if (repeatingComp instanceof Textbox) {
                t = (Textbox) repeatingComp;
            } else if (repeatingComp instanceof GroupBox) {
                t = ((GroupBox) repeatingComp).getActiveTextbox();
            } else {
                t = null;
            }
        } else {
            t = (Textbox) editor.getSurfaceManager().getRenderedComponent(content);
        }

        return t;
    }

    protected static void handleChain(Textbox t) {
        if (t.getChain() != null) {
            t.getChain().updateChain();
        }
    }

    /**
     * The passed items are added back to the book only if there are any. The watchdog runs
     * whenever either stored collection is non-empty, whichever collection was passed.
     */
    protected void handleTextItems(Collection<TextItem> changedTextItems) {
        Selnovik book = content.getBook();
        if (changedTextItems != null && changedTextItems.size() > 0) {
            book.addTextItems(changedTextItems);
        }

        if (removedTextItems.size() > 0 || addedTextItems.size() > 0) {
            TextItemWatchDog watchDog = editor.getTextItemWatchDog();
            watchDog.setBook(book);
            watchDog.setPage(content.getPageSafe());
            // Each call starts a new thread on the editor's single watchdog instance, after
            // setting its book and page.
            new Thread(watchDog, "TextItemsWatchDog").start(); // NOI18N
        }
    }

    public void setFocusManagementEnabled(boolean enabled) {
        focusManagement = enabled;
    }

    public void setSelectionManagement(boolean enabled) {
        selectionManagement = enabled;
    }

    /**
     * The items are copied into the edit's own collection; null leaves it empty.
     */
    public void setAddedTextItems(Collection<TextItem> textItems) {
        addedTextItems.clear();
        if (textItems != null) {
            addedTextItems.addAll(textItems);
        }
    }

    public void setRemovedTextItems(Collection<TextItem> textItems) {
        removedTextItems.clear();
        if (textItems != null) {
            removedTextItems.addAll(textItems);
        }
    }

    /**
     * The key is replaced as given and nothing is stored in HashCache, so it must already refer to
     * stored data or getNewXML reads nothing valid.
     */
    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOriginalHash(String originalHash) {
        this.originalHash = originalHash;
    }
}
