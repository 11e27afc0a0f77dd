/*
 * Applies one fixed paragraph alignment to the active text pane. The pending text edits are
 * settled before the paragraph attributes change and again after the alignment operation is added,
 * so the alignment stands apart from earlier typing. A linked chain's pane is then refreshed
 * across its boxes.
 */
package sb.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sb.editor.comp.ChainEditorPane;
import sb.ui.editor.Editor;

/**
 * Sets the alignment of the selected paragraphs, recorded as one text operation.
 */
public class AlignmentAction extends SBStyledTextAction {

    private final int alignment;

    /**
     * @param alignment one of the StyleConstants.ALIGN_ values
     */
    public AlignmentAction(Editor editor, String nm, int alignment) {
        super(editor, nm);
        this.alignment = alignment;
    }

    public void actionPerformed(ActionEvent e) {
        JEditorPane editorPane = getActiveEditor(e);
        if (editorPane == null) {
            return;
        }
        editor.getTextEditsManager().acceptChanges();
        editor.getTextEditsManager().updateOriginalContent();
        MutableAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setAlignment(attr, alignment);
        setParagraphAttributes(editorPane, attr, false);
        editor.getTextEditsManager().addOperation(StyleConstants.Alignment);
        editor.getTextEditsManager().acceptChanges();
        // The chain's pane is shared by the linked boxes, so the new alignment must be laid out
        // again in all their sections.
        if (editorPane instanceof ChainEditorPane) {
            ((ChainEditorPane) editorPane).updateChain();
        }
    }
}
