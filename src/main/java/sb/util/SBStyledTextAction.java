/*
 * Base for styled-text actions that work on an Editor. getActiveEditor finds the pane to act on:
 * the editor pane from the event, or else the text pane of the textbox currently selected in the
 * editor. It returns null when there is no such pane or when the textbox's content allows neither
 * editing nor markup. selectWordAtCaretPosition widens the selection to the word under the caret.
 */
package sb.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JToggleButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.model.PageItem;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

public abstract class SBStyledTextAction extends StyledEditorKit.StyledTextAction {

    protected final Editor editor;

    protected SBStyledTextAction(Editor editor, String nm) {
        super(nm);
        this.editor = editor;
    }

    protected JEditorPane getActiveEditor(ActionEvent e) {
        JEditorPane textEditorPane = getEditor(e);
        if (textEditorPane == null) {
            PageItem pageItem = editor.getSelectionModel().get();
            PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(pageItem);
            // With no rendered component to act on, a toggle button that fired is switched back
            // off, so it does not show a style as applied.
            if (component == null && e.getSource() instanceof JToggleButton) {       // avoid toggling
                AbstractButton source = (AbstractButton) e.getSource();
                if (source.isSelected()) {
                    source.setSelected(false);
                }
            } else if (component instanceof Textbox) {     // use the selected textbox's text pane
                textEditorPane = ((Textbox) component).getTextPane();
            }
        }
        // A textbox pane is refused only when its content is neither editable nor open to textbox
        // markup.
        if (textEditorPane instanceof BaseTextboxEditorPane) {
            TextboxPane pane = (TextboxPane) textEditorPane;
            if (!DrmManager.isEditable(pane.getTextbox().getTextThingy())) {
                if (!DrmManager.isTextboxMarkupAllowed(pane.getTextbox().getTextThingy())) {
                    return null;
                }
            }
        }
        return textEditorPane;
    }

    /**
     * With the caret inside "hello", the word bounds select the whole word; on a
     * BadLocationException the selection stays unchanged and the error is logged at debug level.
     */
    protected void selectWordAtCaretPosition(JTextComponent editorPane) {
        try {
            int pos = editorPane.getCaretPosition();
            int start = Utilities.getWordStart(editorPane, pos);
            int end = Utilities.getWordEnd(editorPane, pos);
            editorPane.select(start, end);
        } catch (BadLocationException e1) {
            Logger.getLogger(getClass()).debug("Unable to get word's bounds", e1);
        }
    }
}
