package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.kit.XMLStyledDocument;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.KeywordTabPane;
import sb.ui.editor.tabpane.WeblinkTabPane;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.textbox.Textbox;
import sb.util.FontConverter;

/**
 * Applies the size chosen in the combo box to the text pane of the single selected text item.
 * Events that arrive while FormattingToolBar.userAction is false are ignored.
 */
public class FontSizeListener implements ActionListener {
    private final Editor editor;
    private JComboBox comboBox;

    public FontSizeListener(Editor editor, JComboBox c) {
        this.editor = editor;
        comboBox = c;
    }

    public void actionPerformed(ActionEvent e) {
        if (!FormattingToolBar.userAction) {
            return;
        }

        int selectionSize = editor.getSelectionModel().size();
        KeywordTabPane keywordTabPane = editor.getEditorTabPane().getKeywordPane();
        WeblinkTabPane webLinkTabPane = editor.getEditorTabPane().getWeblinkPane();
        int selStart = 0;
        int selEnd = 0;
        JEditorPane editorPane = null;
        Textbox textbox = null;
        // Acts only when neither the keyword nor the weblink tab is editing and exactly one item
        // is selected. In every other case editorPane stays null and the whole method does
        // nothing.
        if (!keywordTabPane.isEditing() && !webLinkTabPane.isEditing() && selectionSize == 1) {
            PageItem pageItem = editor.getSelectionModel().get();
            if (pageItem instanceof TextThingy) {
                textbox = (Textbox) editor.getSurfaceManager().getRenderedComponent(pageItem);
                if (textbox != null) {
                    editorPane = textbox.getTextPane();
                    selStart = editorPane.getSelectionStart();
                    selEnd = editorPane.getSelectionEnd();
                }
            }
        }
        if (editorPane != null) {
            try {
                int fontSize = Integer.parseInt(comboBox.getSelectedItem().toString());
                // The combo lists real sizes, and FontConverter turns one into the size handed to
                // Swing.
                fontSize = FontConverter.getJavaSizeForRealSize(fontSize);
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setFontSize(attrs, fontSize);
                XMLStyledDocument doc = (XMLStyledDocument) editorPane.getDocument();
                // Some sort of hack here. If the textpane document is empty and the
                // user adjusts the font size via the
                // ComboBox the attrs SHOULD be applied to the next character
                // typed.
                // Unfortunatly the document's own setCharacterAttributes does
                // nothing for an empty selection.
                //
                // So if it appears that the caret is on the end of a paragraph
                // element then call the super class's setCharacterAttributes
                // method.
                if (selStart == selEnd) {
                    Element par = doc.getParagraphElement(selStart);
                    // A paragraph spanning exactly one offset holds only its closing newline, so
                    // it is empty.
                    if (par.getEndOffset() == par.getStartOffset() + 1) {
                        doc.superSetCharacterAttributes(par.getStartOffset(), 1, attrs, false);
                    }
                } else {
                    // With a caret and no selection in a non-empty paragraph, the document is left
                    // alone and only the input attributes below change.
                    doc.setCharacterAttributes(selStart, selEnd - selStart, attrs, false);
                }
                // The following statement re-sets the same for the input
                // attributes.
                StyleConstants.setFontSize(((StyledEditorKit) editorPane.getEditorKit()).getInputAttributes(),
                        fontSize);

                editor.getTextEditsManager().addOperation(StyleConstants.FontSize);
                editor.getTextEditsManager().acceptChanges();
                // A textbox that belongs to a chain passes the change on to the whole chain.
                if (textbox != null && textbox.getChain() != null) {
                    textbox.getChain().updateChain();
                }
            } catch (NumberFormatException ex) {
            } catch (IllegalArgumentException ex) {
                UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
            }
            editorPane.requestFocus();
            // The above "requestFocus" call appears to "reset" the input
            // attributes, so we need to query for the (new) input attributes.
            AttributeSet attrs = ((StyledEditorKit) editorPane.getEditorKit()).getInputAttributes();
            editor.getFormattingToolBar().setCharacterAttributes(attrs);

            editor.getFormattingToolBar().setCharacterAttributes(null);

        }
    }

}
