/*
 * Clears the line color of every selected item when the no-line-color choice is picked, and
 * records the change for undo. The action hides the color dialog and walks the editor's selection,
 * applying a LineColorEdit with a null color to each item. For a group, the member edits are first
 * gathered into one compound edit. The first item that has a rendered component is kept for focus,
 * then the stripe icon is reset to no color and both toolbars are repainted.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.ObjectPropertyClearer;
import sb.editor.comp.PageItemComponent;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Thingy;
import sb.ui.ColorDialog;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.FormattingEdit;
import sb.ui.undo.edits.LineColorEdit;
import sb.ui.undo.edits.group.GroupFormattingEdit;
import sb.widget.ColorStripeIcon;

public class NoLineColorListener extends Formatting
{
	protected ColorDialog swatch;
	protected ColorStripeIcon icn;

	public NoLineColorListener(final Editor editor, final ColorDialog swatch, final ColorStripeIcon icn)
	{
		super(editor);

		this.icn = icn;
		this.swatch = swatch;
	}

	public void actionPerformed(final ActionEvent e)
	{
		swatch.setVisible(false);

		// -1.) Is this development on the tabletop?
		final boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();

		// 0.) Set selection variables
		final List<Thingy> selection = editor.getSelectionModel().getThingies();
		final Collection<UndoableEdit> deeds = new ArrayList<>(selection.size());

		boolean warningDisplayed = false;
		PageItemComponent focusComp = null;

		// 1.) For each selected Thingy, change it's line color
		for (final Thingy pageItem : selection)
		{
			if (pageItem instanceof GraphicsThingy)
			{
				// The value returned for one graphics item is negated and passed into the next
				// call, so whether the next item may show its warning depends on the previous
				// result.
				warningDisplayed = ObjectPropertyClearer.checkToClearProperties(editor, pageItem, !warningDisplayed);
			}

			FormattingEdit lineColorEdit;

			if (pageItem instanceof GroupThingy)
			{
				final GroupThingy groupThingy = (GroupThingy) pageItem;
				final CompoundEdit lineColorEdits = new GroupFormattingEdit(groupThingy, "sb.ui.undo.edits.LineColorEdit.PresentName");

				gatherLineColorEdits(groupThingy, lineColorEdits, null);

				lineColorEdits.end();
				deeds.add(lineColorEdits);

				// The group's own edit is applied but not added to deeds; undo for a group comes
				// from the compound edit gathered from its members above.
				lineColorEdit = new LineColorEdit(editor, groupThingy, groupThingy.getForegroundColor(), null);
				lineColorEdit.doEdit();
			}
			else
			{
				lineColorEdit = new LineColorEdit(editor, pageItem, pageItem.getForegroundColor(), null);
				lineColorEdit.doEdit();

				deeds.add(lineColorEdit);
			}

			final PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(pageItem);
			if (focusComp == null && pic != null)
				focusComp = pic;
		}

		handleSelectionFocus(selection, focusComp);

		icn.setColor(null);

		editor.getDrawingToolBar().repaint();
		editor.getFormattingToolBar().repaint();

		// Changes made on the tabletop are applied but never handed to the undo manager.
		if (!tabletop)
			editor.getEditorUndoManager().handleUndo(deeds, 7);
	}
}
