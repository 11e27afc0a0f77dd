/*
 * Applies the attributes chosen in a FontDialog to the active textbox, after storing the dialog's
 * font substitution settings. Selected text is restyled and an undo edit is built from text
 * snapshots taken before and after. With no selection, only the input attributes for new typing
 * change. The dialog is hidden at the end on every path.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledEditorKit;

import sb.biz.UserManager;
import sb.biz.font.FontListManager;
import sb.ui.FontDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.FontAttributesEdit;
import sb.util.ExceptionHandler;

public class SetFontListener implements ActionListener {

    private final Editor editor;

    private FontDialog dlg;

    public SetFontListener(Editor editor, JDialog dlg) {
        this.editor = editor;
        // The dialog passed in must be a FontDialog, or construction fails with a
        // ClassCastException.
        this.dlg = (FontDialog) dlg;
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e the event that caused the action to occur.
     */
    public void actionPerformed(ActionEvent e) {
        // Substitution settings are saved even when no textbox is active.
        saveSubstitutions();
        editor.getTextEditsManager().acceptChanges();

        Textbox tbx = editor.getActiveTextbox();
        if (tbx != null) {
            int start = tbx.getSelectionStart();
            int end = tbx.getSelectionEnd();
            AttributeSet newAttrs = dlg.getAttributes();
            StyledEditorKit kit = (StyledEditorKit) tbx.getEditorKit();
            DefaultStyledDocument doc = tbx.getDocument();

            String oldXMLContent = null;
            String newXMLContent = null;

            try {
                // Merging into the input attributes makes text typed at the caret use the new
                // font, even when nothing is selected.
                kit.getInputAttributes().addAttributes(newAttrs);

                // Snapshots are taken only for a non-empty selection, so an empty one never
                // records an undo edit.
                if (start != end) {
                    oldXMLContent = tbx.getText();
                    doc.setCharacterAttributes(start, end - start, newAttrs, false);
                    newXMLContent = tbx.getText();
                }

                FormattingToolBar tb = editor.getFormattingToolBar();
                tb.setCharacterAttributes(newAttrs);

                // Undo is recorded only when the text thingy belongs to a booklet and an undo
                // manager is active.
                boolean undoable = tbx.getTextThingy().getBooklet() != null && editor.getEditorUndoManager().getActiveManager() != null;
                if (newXMLContent != null && oldXMLContent != null && undoable) {
                    FontAttributesEdit fontAttributesEdit = new FontAttributesEdit(editor, tbx, newXMLContent, oldXMLContent);
                    editor.getEditorUndoManager().getActiveManager().addEdit(fontAttributesEdit);
                }

                editor.getTextEditsManager().updateContext(true);
                editor.getTextEditsManager().updateOriginalContent();
                // Linked textboxes have their chain updated after the restyle.
                if (tbx.isLinked()) {
                    tbx.getChain().updateChain();
                }
            } catch (Exception e1) {
                // Failures go to ExceptionHandler, and the dialog is still hidden afterwards.
                ExceptionHandler.handle(e1);
            }

        }

        dlg.setVisible(false);
    }

    private void saveSubstitutions() {
        UserManager.getActiveUser().setParameter("font_substitution", dlg.getFontSubstitutionFlag());

        Map<String, String> substitutions = dlg.getSubstitutions();
        // An empty map keeps the current substitution table; a non-empty one replaces it
        // completely.
        if (substitutions.size() > 0) {
            FontListManager.getSubstitutions().clear();
            FontListManager.getSubstitutions().putAll(substitutions);
        }

    }

}
