/*
 * Captures a Textbox's or a text thingy's content for copying. It keeps a plain-text
 * StringSelection for the system clipboard and passes the styled document to the parent's
 * fillExtendedContent. From a live Textbox it also keeps the input attributes and caret position
 * for a later paste. With no Textbox, the thingy's stored string is loaded into a throwaway
 * HtmlEditorPane to get the same two forms.
 */
package sb.datatransfer.transferable;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.text.AttributeSet;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;

import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.textbox.Textbox;
import sb.util.HtmlEditorPane;
import sb.util.SBDocument;

/**
 * This one has additional arguments inputAttrs and caretPos - extras specific for the Textbox
 */
public class TextboxTransferable extends TextItemsTransferable {
    /**
     * Plain-text form that getTransferableForSystemClipboard hands out unchanged.
     */
    private Transferable it;
    private AttributeSet inputAttrs;
    private int caretPosition;

    public TextboxTransferable(Selnovik selnovik, TextThingy textThingy, Textbox textBox) {
        super(selnovik, textThingy);

        if (textBox != null) {
            // Writes the box's current edits into its thingy, so the thingy holds what is on
            // screen.
            textBox.saveTextToThingy();

            EditorKit ek = textBox.getEditorKit();
            if (ek instanceof StyledEditorKit)
                inputAttrs = new SimpleAttributeSet(((StyledEditorKit) ek).getInputAttributes());

            caretPosition = textBox.getCaretPosition();


            it = new StringSelection(textBox.getDocumentText());

            fillExtendedContent(textBox.getDocument());
        } else {
            HtmlEditorPane editorPane = new HtmlEditorPane();
            editorPane.setText(textThingy.getDataAsString());
            // The cast assumes HtmlEditorPane always builds an SBDocument; any other document type
            // throws ClassCastException here.
            fillExtendedContent((SBDocument) editorPane.getDocument());
            it = new StringSelection(editorPane.getText());
        }
    }

    public Transferable getTransferableForSystemClipboard() {
        return it;
    }


    public AttributeSet getInputAttrs() {
        return inputAttrs;
    }

    public int getCaretPosition() {
        return caretPosition;
    }
}
