/*
 * Toggles bullets on the active text box from the formatting toolbar button. It runs only for
 * user-driven clicks. It suspends text-edit recording while it removes any existing list and
 * either inserts an unordered list or removes the list. It then refreshes the whole document and
 * restores the selection. Finally it re-enables recording and logs the change as one
 * "bn-attribute-name" operation with the old and new selection.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.SBDocument;

public class BulletAction extends SBAction {
    private final Editor editor;
    
    public BulletAction(Editor editor) {
        this.editor = editor;
    }
    
    public void actionPerformed(ActionEvent e) {

        // Returns early unless FormattingToolBar.userAction is set, so the action does nothing for
        // any call made while that flag is off.
        if (!FormattingToolBar.userAction)
            return;
        
        TextEditsManager editsManager = editor.getTextEditsManager();
        // Pending edits are committed before both static ignore flags are raised. This keeps
        // earlier typing out of this bullet change.
        editsManager.acceptChanges();
        TextEditsManager.ignoreTextEdits = true;
        TextEditsManager.ignoreComplexTextEdits = true;

        Textbox textBox = editor.getActiveTextbox();
        
        // With no textbox the button is reset to unselected and nothing happens; the edit flags
        // are cleared again on this path.
        if (textBox == null) {
            // Resets the toggle so the button does not stay pressed with nothing to apply it to.
            JToggleButton source = (JToggleButton)e.getSource();
            if (source.isSelected()) {
                source.setSelected(false);
            }
            TextEditsManager.ignoreTextEdits = false;
            TextEditsManager.ignoreComplexTextEdits = false;
            return;
        }
        
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        
        // Saved as start and length. Example: a selection of 5..12 is recorded as (5, 7).
        editor.getTextEditsManager().setOldSelection(selectionStart, selectionEnd-selectionStart);

        ActionListener bulletAction;
        
        // The button's state has already toggled by the time this runs, so selected means bullets
        // are being turned on.
        if (editor.getFormattingToolBar().getBulletsButton().isSelected()) {
            editor.getTextEditsManager().setAttrsState(Boolean.TRUE);
            
            // If numbered list exists remove it
            RemoveListListener.getInstance(textBox).removeList();
            
            bulletAction = new InsertUnorderedListListener(textBox);
            
        } else {
            editor.getTextEditsManager().setAttrsState(Boolean.FALSE);
            bulletAction = new RemoveListListener(textBox);
        }
        
        bulletAction.actionPerformed(e);
        
        SBDocument document = textBox.getDocument();
        // The whole document is refreshed, not just the selection, because list changes can affect
        // paragraphs outside it.
        document.refresh(0, document.getLength());
        
        // The selection is read again because the list change may have shifted offsets.
        selectionStart = textBox.getSelectionStart();
        selectionEnd = textBox.getSelectionEnd();
        // Moving the caret to 0 first lets select set both ends afresh.
        textBox.getTextPane().setCaretPosition(0);
        textBox.getTextPane().select(selectionStart, selectionEnd);
        textBox.getTextPane().requestFocus();
        
        // Recording is re-enabled before addOperation, so that call is not suppressed.
        TextEditsManager.ignoreTextEdits = false;
        TextEditsManager.ignoreComplexTextEdits = false;
        
        editsManager.setSelection(selectionStart, selectionEnd - selectionStart);
        editsManager.addOperation("bn-attribute-name");
        editsManager.acceptChanges();
    }

	public String getActionKey() {
		return "tbr.btn.Bullets";
	}	
	public String getIconKey() {
		return "tbr.btn.Bullets";
	}	
	public String getShortDescriptionKey() {
		return "tooltip.Bullets";
	}	
}
