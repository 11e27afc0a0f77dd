package sb.ui.undo.edits;

import java.text.MessageFormat;

import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;

/**
 * Undo edit allowing undo and redo some font attributes (applied to textContent).
 */
public class FontAttributesEdit extends SBAbstractEdit {

    private final Editor editor;
    /**
     * the content this edit applies to
     */
    protected Thingy content;
    /**
     * the previous content state as XML string
     */
    protected String oldXMLContent;
    /**
     * current content state as XML string
     */
    protected String newXMLContent;
    /**
     * position of the text selection
     */
    protected int offset;

    /**
     * length of the text selection
     */
    protected int length;

    /**
     *
     * Constructor for a edit which can undo and redo textbox attributes.
     *
     * @param textBox       the attribute applied to.
     * @param newXMLContent the string which contains the new content.
     * @param oldXMLContent the string which contains the old content.
     */
    public FontAttributesEdit(Editor editor, Textbox textBox, String newXMLContent, String oldXMLContent) {
        this.editor = editor;
        this.content = (Thingy) textBox.getPageItem();
        this.oldXMLContent = oldXMLContent;
        this.newXMLContent = newXMLContent;
        // The selection is captured when the edit is made and restored after each undo and redo,
        // so the text is reselected at the same offset and length.
        this.offset = textBox.getSelectionStart();
        this.length = textBox.getSelectionEnd() - offset;
    }

    @Override
    public void undo() {
        applyProperties(oldXMLContent);
        super.undo();
    }

    @Override
    public void redo() {
        applyProperties(newXMLContent);
        super.redo();
    }

    protected void applyProperties(String text) {
        editor.getPagesHandler().turn(content);
        Textbox textbox = (Textbox) editor.getSurfaceManager().getRenderedComponent(content);
        // If the textbox is not rendered, nothing is applied; the thingy's content stays as it is.
        if (textbox != null) {
            try {
                if (textbox.getChain() != null) {
                    textbox.getChain().setNavigationEnabled(false);
                }
                // Static flag so that setting the text here is not recorded as new text edits; it
                // is reset in finally, even if applying fails.
                TextEditsManager.ignoreTextEdits = true;
                textbox.setText(text);
                textbox.saveTextToThingy();
                textbox.setSelectionStart(offset);
                textbox.setSelectionEnd(offset + length);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            } finally {
                // Chain navigation was turned off while the text was replaced; it is turned back
                // on and the chain updated even when an exception was handled.
                if (textbox.getChain() != null) {
                    textbox.getChain().setNavigationEnabled(true);
                    textbox.getChain().updateChain();
                }
                TextEditsManager.ignoreTextEdits = false;
                editor.getTextEditsManager().updateContext(true);
                editor.getTextEditsManager().updateOriginalContent();
            }
        }
    }

    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());
        nameParams[0] = this.content.getName();
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            nameParams = new Object[1];
            this.nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.FontAttributesEdit.PresentName"));
        }
    }

}
