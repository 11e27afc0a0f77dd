/*
 * Runs the autofill-chain command. It shows a modal dialog, and only when that dialog reports
 * result 0 does it pick one text item and build an AutofillChainEdit from the dialog's page count
 * and fill-page setting. The edit goes onto the active undo manager only if doEdit reports
 * success.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.AutofillChainDialog;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.link.AutofillChainEdit;

public class AutofillChainAction extends SBAction {

	protected Editor editor;
	
	protected AutofillChainDialog dlg;
	
	public AutofillChainAction(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public String getActionKey() {
		return "action.AutofillChainAction";
	}

	public void actionPerformed(ActionEvent e) {
		
		// The dialog is built once and then reused, so its fields keep the values from the last
		// run.
		if (dlg == null) {
			dlg = new AutofillChainDialog(editor);
		}
		dlg.pack();
		dlg.setLocationRelativeTo(editor);
		dlg.setVisible(true); //modal
		
		if (dlg.getModalResult() == 0) {
			TextThingy target = null;
			// The item in the text box being edited comes first. Otherwise the selection must be
			// exactly one TextThingy; any other selection leaves target null, and nothing is done.
			if (editor.getActiveTextbox() != null) {
				target = editor.getActiveTextbox().getTextThingy();
			} else { 
				List<PageItem> selection = editor.getSelectionModel().getSelections();
				if (selection.size() == 1 && selection.get(0) instanceof TextThingy) {
					target = (TextThingy)selection.get(0);
				}
			}
			
			if (target != null) {
				AutofillChainEdit edit = new AutofillChainEdit(editor, target, dlg.getPageCount(), dlg.getFillPage());
				if (edit.doEdit()) {
					editor.getEditorUndoManager().getActiveManager().addEdit(edit);
				}
			}
		}
	}

}
