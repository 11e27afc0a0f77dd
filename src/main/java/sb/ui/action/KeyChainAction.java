package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.datatransfer.SBKTransferHandler;
import sb.model.KeyType;
import sb.ui.KeyChainDialog;
import sb.ui.editor.Editor;

public class KeyChainAction extends SBAction {
	protected final Editor editor;
    protected KeyChainDialog dlg;

	public KeyChainAction(Editor editor) {
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e) {
		// The dialog is created on the first call and reused after that.
		if(dlg == null)
			dlg = new KeyChainDialog(editor);
		
		// Step 1. Set acceptable types. Save old value and restore them in the end
		SBKTransferHandler sbkHandler = editor.getTransferManager().getSbkTransferHandler();
		KeyType[] acceptableTypes = sbkHandler.getAcceptableTypes();
		// accept any type of idea, including detached ones
		sbkHandler.setAcceptableTypes(null);

		dlg.initKeysTable();
		
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

		// restore acceptable types
		sbkHandler.setAcceptableTypes(acceptableTypes);
		
	}

	@Override
	public String getActionKey() {
		return "mit.Editor.Tools.KeyChainDialog";
	}
    
}
