/*
 * Ungroups every selected group inside one data transaction and collects each per-group edit, plus
 * any study-link breaks, into one compound edit. If that edit can be undone, surfaces and text
 * items are refreshed and the former group members become the new selection. The compound edit
 * goes into the undo history only when the selection is not on the tabletop.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import sb.dao.DaoManager;
import sb.model.GroupThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.surface.SelectionModel;
import sb.ui.undo.edits.group.MultipleUngroupEdit;
import sb.ui.undo.edits.group.UnGroupEdit;
import sb.util.comparator.ZOrderComparator;

public class UnGroupAction extends SBAction
{
	private final Editor editor;


	public UnGroupAction(Editor editor)
	{
		this.editor = editor;
	}


	public void actionPerformed(ActionEvent ae)
	{
		MultipleUngroupEdit deeds = new MultipleUngroupEdit(editor);
		SelectionModel selectionModel = editor.getSelectionModel();
		boolean tabletop = selectionModel.isSelectionOnTabletop();
		List<PageItem> selection = selectionModel.getSelections();
		List<Thingy> newSelection = new LinkedList<>();

		//  Make changes that reflect the edit
		DaoManager.startTransaction();

		for (PageItem pageItem : selection) {

			// Take care of StudyLinks
			if (pageItem.getStudyLink() != null) {
				UndoableEdit unlinkEdit = editor.getStudyLinkManager().breakLink(pageItem);
				deeds.addEdit(unlinkEdit);
			}

			if (pageItem instanceof GroupThingy) {
				GroupThingy compoGroup = (GroupThingy) pageItem;
				Page page = editor.getPagesHandler().getPageFor(compoGroup);
				UnGroupEdit edit;

				if (compoGroup.isRepeating())
					edit = new UnGroupEdit(editor, compoGroup, page);
				else
					edit = new UnGroupEdit(editor, compoGroup);

				edit.setUpdateImmediately(tabletop);
				// doEdit returns the group's former members, which are collected here and selected
				// after the transaction commits.
				newSelection.addAll(edit.doEdit(false));
				deeds.addEdit(edit);
			}
		}
		deeds.end();
		DaoManager.commitTransaction();


		// If ungrouping was done then select all former group members
		if (deeds.canUndo()) {
			deeds.updateSurfaces();
			deeds.updateTextItems();

			selectionModel.setDisableEvents(true);

			selectionModel.deselectAll();
			// Members are selected in the reverse of the z-order comparator's order, while
			// selection events are off.
			Collections.sort(newSelection, Collections.reverseOrder(ZOrderComparator.getPageItemSorder()));

			for (Thingy member : newSelection) {
				Page selPage = editor.getPagesHandler().getPageFor(member);
				selectionModel.select(member, selPage);
			}

			selectionModel.setDisableEvents(false);
		}


		// Undo/Redo deeds
		if (!tabletop)
			editor.getEditorUndoManager().getActiveManager().addEdit(deeds);
	}


	@Override
	public String getActionKey()
	{
		return "mit.RightClickMenu.GroupingUGr";
	}

}
