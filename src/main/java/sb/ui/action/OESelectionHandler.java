/*
 * Reacts to selection changes in either of the editor's two outline trees, the one from
 * getOutlineEditorTree(true) and the one from false. It first sets the enabled state of copy, cut,
 * paste and the empty-textboxes action from the selected nodes and the book's editability. It then
 * mirrors the tree selection onto the page, clears the other tree's selection and repaints the
 * editor, so at most one tree keeps a selection.
 */
package sb.ui.action;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.datatransfer.SBClipboard;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.editor.ActionsManager;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;

public class OESelectionHandler implements TreeSelectionListener
{
	private final Editor editor;

	public OESelectionHandler(final Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void valueChanged(final TreeSelectionEvent e)
	{
		handleActionsState(e);

		final OutlineEditorTree outlineTree = (OutlineEditorTree) e.getSource();
		outlineTree.syncSelectionFromTreeToPage();

		final JTree bookTree = editor.getOutlineEditorTree(true);

		// clear the selection of the other tree without re-entering this listener
		if (outlineTree.equals(bookTree))
		{
			final JTree sgTree = editor.getOutlineEditorTree(false);
			if (sgTree != null)
			{
				sgTree.removeTreeSelectionListener(this);
				sgTree.clearSelection();
				sgTree.addTreeSelectionListener(this);
			}
		}
		else
		{
			if (bookTree != null)
			{
				bookTree.removeTreeSelectionListener(this);
				bookTree.clearSelection();
				bookTree.addTreeSelectionListener(this);
			}
		}

		editor.repaint();
	}

	protected void handleActionsState(final TreeSelectionEvent e)
	{
		if (!(e.getSource() instanceof JTree))
		{
			return;
		}

		final JTree tree = (JTree) e.getSource();
		final Selnovik selnovik = editor.getActiveBook();
		final ActionsManager manager = editor.getActionManager();

		manager.getCopy().setEnabled(false);
		manager.getCut().setEnabled(false);
		manager.getPaste().setEnabled(false);

		// Disable editable actions if the book is not editable.
		final boolean allowCut = DrmManager.isEditable(selnovik);
		manager.getEmptyTextboxesAction().setEnabled(allowCut);

		if (allowCut)
		{
			// Paste depends only on the clipboard being non-empty, not on what is selected.
			manager.getPaste().setEnabled(!SBClipboard.getInstance().isEmpty());

			final TreePath[] selected = tree.getSelectionPaths();
			if (selected != null)
			{
				DefaultMutableTreeNode node;
				Object object;

				// Cut and copy start disabled, and each selected page item may turn them on. Each
				// page item resets cut, so the last one decides: a restricted Thingy after an
				// unrestricted item leaves cut disabled.
				for (final TreePath element : selected)
				{
					node = (DefaultMutableTreeNode) element.getLastPathComponent();
					object = node.getUserObject();

					// Only page items can be cut or copied.
					if (object instanceof PageItem)
					{
						if (object instanceof Thingy)
						{
							manager.getCut().setEnabled(!((PageItem) object).isRestricted(UserManager.getActiveUser()));
						}
						else
						{
							manager.getCut().setEnabled(true);
						}

						manager.getCopy().setEnabled(true);
					}
				}
			}
		}
	}
}
