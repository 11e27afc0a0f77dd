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

/**
 * Font italic toggle button
 *
 */
public class ItalicAction extends SBStyledTextAction
{
    /**
     * static instance of this class.
     */
    static ItalicAction italicAction;

    /**
     * Constructs action <code>ItalicAction</code>
     * @param editor
     *      Instance of <code>editor</code>
     */
    protected ItalicAction(Editor editor)
    {
        super(editor,"font-italic");
    }

    /**
     * Creates new instance of ItalicAction if not created
     * @param editor instnce of Editor
     * @return returns ItalicAction object
     */
    public static ItalicAction getInstance(Editor editor)
    {
        // One shared instance is kept; it is replaced when requested for a different editor, so
        // the action always acts on the latest one.
        if(italicAction == null || italicAction.editor != editor){
            italicAction = new ItalicAction(editor);
        }
        return italicAction;
    }

    /**
     * Invoked when the action occurs on the component.
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        JEditorPane editorPane = getActiveEditor(e);
        StyledEditorKit kit = editorPane != null ? getStyledEditorKit(editorPane) : null;
        // Copies the input attributes before any word is selected, so they can be restored after
        // formatting.
        MutableAttributeSet oldInputAttes = kit != null ? new SimpleAttributeSet(kit.getInputAttributes()) : null;
        if(editorPane !=null && editorPane.hasFocus()){
            editor.getTextEditsManager().acceptChanges();
            //Update it as it may be text fragment and original position gets changed because of formatting being applied.
            editor.getTextEditsManager().updateOriginalContent();
            MutableAttributeSet attr = kit.getInputAttributes();
            // Toggles relative to the current input attributes: italic text becomes plain and the
            // reverse.
            boolean italic = !StyleConstants.isItalic(attr);

            MutableAttributeSet sas = new SimpleAttributeSet();
            StyleConstants.setItalic(sas, italic);

            // selectPos is never changed here, so the selection reset below never runs.
            int selectPos = -1;
            if (editorPane.getSelectedText() == null || editorPane.getSelectedText().length() == 0) {
                // With no selection the word at the caret is styled instead.
                selectWordAtCaretPosition(editorPane);

            }
            try {
                setCharacterAttributes(editorPane, sas, false);
            } catch (IllegalArgumentException exp) {
                UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
                return;
            }
            editor.getTextEditsManager().setAttrsState(italic);
            editor.getTextEditsManager().addOperation(StyleConstants.Italic);
            editor.getTextEditsManager().acceptChanges();
            if (selectPos > -1) {
                editorPane.setSelectionStart(selectPos);
                editorPane.setSelectionEnd(selectPos);
            }
            if(editorPane instanceof ChainEditorPane) {
                ((ChainEditorPane)editorPane).updateChain();
            }
                //To set the input attributes stored before the word selected.

            oldInputAttes.removeAttribute(StyleConstants.Italic);
            kit.getInputAttributes().addAttributes(oldInputAttes);
        }
        else if(editorPane == null){
            // With no active pane the toolbar is cleared; an unfocused pane shows its saved
            // attributes.
            editor.getFormattingToolBar().setCharacterAttributes(null);
        }
        else{
            editor.getFormattingToolBar().setCharacterAttributes(oldInputAttes);
        }
    }

}
