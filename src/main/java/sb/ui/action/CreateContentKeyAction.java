/*
 * Collects the content items the user may key and opens the editor's shared key creation dialog on
 * them in non-advanced mode. Candidates come from three sources in turn: the outline tree obtained
 * with true, where an item needs ownership; the tree obtained with false, where an item only needs
 * to be editable; and the page selection model, also filtered by editability.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.dialog.KeyCreationDialog;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;

@SuppressWarnings("serial")
public class CreateContentKeyAction extends SBAction
{
	private final Editor editor;
	
	public CreateContentKeyAction(Editor editor)
	{
		super(false, false);
		this.editor = editor;
		// Enabled when key creation is permitted and either no book is open or the user owns the
		// active book; this is evaluated once, at construction.
		setEnabled(Permissions.isKeyCreationAllowed() && (editor.getActiveBook() == null || DrmManager.hasOwnership(editor.getActiveBook().getBookMetadata())));
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		Collection<Thingy> piCodes = getSelectedOEObjects();
		
		// Nothing opens when no eligible item was found.
		if (piCodes.size() > 0)
		{		
			KeyCreationDialog dlg = editor.getEditorDialogManager().getKeyCreationDialog();
			dlg.setPageItems(piCodes);
			dlg.setAdvancedMode(false);
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
		}
	}

	protected List<Thingy> getSelectedOEObjects()
	{
		List<Thingy> result = new ArrayList<Thingy>();
		
		OutlineEditorTree tree = editor.getOutlineEditorTree(true);
		
		if (tree != null)
		{
			// JTree returns null here when nothing is selected, hence the check below.
			TreePath[] treePaths = tree.getSelectionPaths();
			
			if (treePaths != null)
			{
				for (TreePath treePath : treePaths)
				{			
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();

					if (node.getUserObject() instanceof Thingy)
					{
						Thingy th = (Thingy)node.getUserObject();
					
						if (DrmManager.hasOwnership(th))
						{
							result.add(th);
						}
					}
				}
			}
		}
		
		tree = editor.getOutlineEditorTree(false);
		
		if (tree != null)
		{
			TreePath[] treePaths = tree.getSelectionPaths();
			
			if (treePaths != null)
			{
				for (TreePath treePath : treePaths)
				{			
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
					
					if (node.getUserObject() instanceof Thingy)
					{
						Thingy pi = (Thingy) node.getUserObject();
					
						// if this item is editable...
						if (DrmManager.isEditable(pi))
						{
							result.add(pi);
						}
					}
				}
			}
		}

		List<PageItem> list = editor.getSelectionModel().getSelections();
		
		if (list.size() > 0)
		{
			for (PageItem pi : list)
			{
				// if this item is editable and not yet collected...
				if (pi instanceof Thingy && DrmManager.isEditable(pi) && !result.contains(pi))
				{
					result.add((Thingy)pi);
				}
			}
		}
		
		return result;
	}

	public String getActionKey()
	{
		return "action.CreateBookKeyAction.lblCreateContentKey";
	}

	@Override
	public String getShortDescriptionKey()
	{
		return getActionKey();
	}	
}
