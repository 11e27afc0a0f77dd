/*
 * Opens the properties dialog for a page item, either one preset through setPageItem or the first
 * selected item. actionPerformed only queues run on the Swing event thread. run chooses the idea
 * dialog or the thingy dialog and then calls reset, so a preset item and editable flag apply to
 * one run only. The checks in the show methods can lower the editable flag but never raise it.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.IdeaPropertiesDialog;
import sb.ui.ThingyPropertiesDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;

/**
 * Shows the properties dialog for the given page item, or for the
 * first selected item if none was given.
 */
public class ObjectPropertiesAction extends SBAction implements Runnable
{
	private final Editor editor;
	private boolean editable;
	private PageItem pageItem;

	public ObjectPropertiesAction(final Editor editor)
	{
		this.editor = editor;
		reset();
	}

	@Override
	public void actionPerformed(final ActionEvent ae)
	{
		SwingUtilities.invokeLater(this);
	}

	@Override
	public void run()
	{
		if (pageItem == null)
		{
			// With nothing preset and an empty selection, run returns without calling reset, so an
			// editable value set by a caller stays in place for the next run.
			pageItem = editor.getSelectionModel().get(0);

			if (pageItem == null)
			{
				return;
			}
		}

		if (pageItem instanceof Idea)
		{
			showIdeaProperties();
		}
		else
		{
			showThingyProperties();
		}

		reset();
	}

	private void showThingyProperties()
	{
		Thingy thingy = (Thingy) pageItem;
		// An item without a booklet, while the selection is in the book, is swapped for the single
		// selected object when exactly one is selected. Grouped items then resolve to their top
		// group.
		if (thingy.getBooklet() == null && editor.getSelectionModel().isSelectionInBook())
		{
			if (editor.getSelectionModel().getSelections().size() == 1)
				thingy = (Thingy) editor.getSelectionModel().getSelections().get(0);
		}
		if (thingy.getTopGroupThingy() != null)
		{
			thingy = thingy.getTopGroupThingy();
		}

		final ThingyPropertiesDialog dlg = editor.getEditorDialogManager().getThingyPropertiesDialog();
		dlg.initData(thingy);

		if (!DrmManager.isEditable(thingy))
			editable = false;

		dlg.setEditable(editable);
		dlg.setVisible(true);

		// Only a modal result of 0 saves the properties, repaints the item and refreshes the
		// outline.
		if (dlg.getModalResult() == 0)
		{
			dlg.saveProperties();

			final PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(thingy);
			if (pic != null)
				((Component) pic).repaint();

			if (editable)
			{
				final Booklet booklet = thingy.getBooklet();
				final OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(booklet);

				if (outlineView != null)
				{
					if (thingy instanceof TextThingy)
					{
						TextThingy topThingy = (TextThingy) thingy;
						// Walks up the link parents, marking each text item's node as changed. The
						// topmost item, which has no link parent, is not itself marked.
						while (topThingy.getLinkParent() != null)
						{
							outlineView.nodeChanged(outlineView.findNodeForObject(topThingy));
							topThingy = topThingy.getLinkParent();
						}
					}
					editor.getOutlineEditorTree(booklet.isBook()).updateCellRenderers();
				}
			}
		}
	}

	private void showIdeaProperties()
	{
		Idea idea = null;

		if (pageItem instanceof Idea)
			idea = (Idea) pageItem;

		final IdeaPropertiesDialog ideaDialog = editor.getEditorDialogManager().getIdeaPropertiesDialog();
		ideaDialog.setIdea(idea);
		ideaDialog.setEditable(editable);

		// Without idea-creation permission the dialog is read-only, whatever the editable flag
		// says.
		if (!Permissions.isIdeaCreationAllowed())
			ideaDialog.setEditable(false);

		ideaDialog.setLocationRelativeTo(null);
		ideaDialog.setVisible(true);

		final Selnovik selnovik = pageItem.getBook();
		// The outline node is refreshed after setVisible returns, and only for an idea whose item
		// belongs to a book.
		if (selnovik != null && idea != null)
		{
			final OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(idea.getPage().getBooklet());
			if (outlineView != null)
			{
				final TreeNode node = outlineView.findNodeForObject(pageItem);
				outlineView.nodeChanged(node);
			}
		}
	}

	private void reset()
	{
		this.pageItem = null;
		this.editable = true;
	}

	@Override
	public String getActionKey()
	{
		return "mit.RightClickMenu.Properties";
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(final boolean editable)
	{
		this.editable = editable;
	}

	public PageItem getPageItem()
	{
		return pageItem;
	}

	public void setPageItem(final PageItem pageItem)
	{
		this.pageItem = pageItem;
	}
}
