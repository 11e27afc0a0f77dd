/*
 * Toggles bold on the selection, or on the word at the caret when nothing is selected, in the
 * editor's active styled pane. It also keeps the editor's edit tracking and formatting toolbar in
 * step. getInstance hands out one shared instance per editor, and actionPerformed copies the kit's
 * input attributes first so that all of them except Bold can be put back after the toggle.
 */
package sb.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.editor.comp.ChainEditorPane;
import sb.ui.editor.Editor;

public class BoldAction extends SBStyledTextAction {
    /**
     * A single cached instance shared by all callers; it belongs to whichever editor last asked
     * for it.
     */
    static BoldAction boldAction;

    protected BoldAction(Editor editor) {
        super(editor, "font-bold");
    }

    public static BoldAction getInstance(Editor editor) {
        // A request from a different editor replaces the cached action, so the previous editor's
        // instance is no longer returned.
        if (boldAction == null || boldAction.editor != editor) {
            boldAction = new BoldAction(editor);
        }
        return boldAction;
    }

    /**
     * The operation to perform when this action is triggered.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        JEditorPane editorPane = getActiveEditor(e);
        StyledEditorKit kit = editorPane != null ? getStyledEditorKit(editorPane) : null;
        //Save input attributes
        MutableAttributeSet oldInputAttes = kit != null ? new SimpleAttributeSet(kit.getInputAttributes()) : null;
        // Only a focused pane is toggled. Otherwise the toolbar is just refreshed, with null when
        // there is no active pane or with the saved input attributes when the pane lacks focus.
        if (editorPane != null && editorPane.hasFocus()) {//Toggle Bold
            editor.getTextEditsManager().acceptChanges(); //so content comes from the document
            editor.getTextEditsManager().updateOriginalContent();
            MutableAttributeSet attr = kit.getInputAttributes();
            // The new state is the opposite of the caret's input attributes: bold input makes the
            // text plain, and anything else makes it bold.
            boolean bold = !(StyleConstants.isBold(attr));
            MutableAttributeSet sas = new SimpleAttributeSet();
            StyleConstants.setBold(sas, bold);
            if (editorPane.getSelectedText() == null || editorPane.getSelectedText().length() == 0) {
                selectWordAtCaretPosition(editorPane);
            }
            try {
                setCharacterAttributes(editorPane, sas, false);
            } catch (IllegalArgumentException e1) {
                UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
                return;
            }
            // The bold state and operation are recorded only after the attributes were applied,
            // because an IllegalArgumentException returns before this.
            editor.getTextEditsManager().setAttrsState(bold);
            editor.getTextEditsManager().addOperation(StyleConstants.Bold);
            editor.getTextEditsManager().acceptChanges();
            if (editorPane instanceof ChainEditorPane) {
                ((ChainEditorPane) editorPane).updateChain();
            }
            //Restore the other input attributes, keeping the new Bold state
            oldInputAttes.removeAttribute(StyleConstants.Bold);
            kit.getInputAttributes().addAttributes(oldInputAttes);
        }
        //Restore Input Attributes
        else if (editorPane == null) {
            editor.getFormattingToolBar().setCharacterAttributes(null);
        } else {
            editor.getFormattingToolBar().setCharacterAttributes(oldInputAttes);
        }
    }
}
