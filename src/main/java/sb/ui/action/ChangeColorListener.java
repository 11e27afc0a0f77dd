/*
 * Applies the colour shown in a toolbar button's colour stripe, with the button's name choosing
 * what gets coloured. Highlight and font colour act on text through Background/ForegroundAction.
 * Fill and line colour build one undoable edit per selected item, move focus to the first rendered
 * item, and pass the edits to the undo manager unless the selection is on the tabletop.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;

import sb.editor.comp.PageItemComponent;
import sb.model.GroupThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.FillColorEdit;
import sb.ui.undo.edits.LineColorEdit;
import sb.ui.undo.edits.group.GroupFormattingEdit;
import sb.util.BackgroundAction;
import sb.util.ForegroundAction;
import sb.widget.ColorStripeIcon;

public class ChangeColorListener extends Formatting {
	protected JButton button;

	public ChangeColorListener(Editor editor, JButton btn) {
		super(editor);
		button = btn;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// On first use the plain ImageIcon is wrapped in a ColorStripeIcon, which has no colour
		// yet. Later clicks reuse that icon and read its colour.
		if (!(button.getIcon() instanceof ColorStripeIcon)) {
			ColorStripeIcon icon = new ColorStripeIcon(
					null, (ImageIcon)button.getIcon() );
			button.setIcon( icon );
		}

		ColorStripeIcon icn = (ColorStripeIcon)button.getIcon();

		// A null colour means nothing has been picked. The text branches then only log, while the
		// fill branch passes null to each edit.
		Color color = icn.getColor();

		String name = button.getName();

		// Names are compared ignoring case, and a name that matches no branch does nothing.
		if( name.equalsIgnoreCase("tbr.btn.Highlight") ) {

			if (color != null) {
				Action a = new BackgroundAction (editor, "set-background", color);
				a.actionPerformed(e);
				
				if (editor.getActiveTextbox() != null) {
					editor.getActiveTextbox().getTextPane().requestFocus();
				}
			}else{
				Logger.getLogger(getClass()).debug("Color NOT selected");
			}

		} else if (name.equalsIgnoreCase( "FONT" )) {

			if (color != null) {
				Action action = new ForegroundAction (editor, "set-foreground", color);
				action.actionPerformed(e);
				if (editor.getActiveTextbox() != null) {
					editor.getActiveTextbox().getTextPane().requestFocus();
				}
			}else{
				Logger.getLogger(getClass()).debug("Color NOT selected");
			}

		} else if( name.equalsIgnoreCase( "btnColoring" )) {
			boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();
			List<Thingy> selection = editor.getSelectionModel().getThingies();

			List deeds = new ArrayList( selection.size() );

			PageItemComponent focusComp = null;
			for (Iterator it = selection.iterator(); it.hasNext();) {
				Thingy pageItem = (Thingy) it.next();
				// A group gets a GroupFormattingEdit holding its members' fill edits, and that
				// compound edit is what gets recorded. The FillColorEdit applied to the group
				// itself is run but not added to the undo list.
				if (pageItem instanceof GroupThingy) {
					GroupThingy groupThingy = (GroupThingy) pageItem;
					CompoundEdit fillColorEdits = new GroupFormattingEdit(
							groupThingy, "sb.ui.undo.edits.FillColorEdit.PresentName");
					gatherFillColorEdits(groupThingy, fillColorEdits, color);
					// end closes the compound edit so no further edits can be added to it.
					fillColorEdits.end();
					deeds.add(fillColorEdits);
					new FillColorEdit(editor, groupThingy, color).doEdit();
				} else {
					FillColorEdit bgColorEdit = new FillColorEdit(editor, pageItem, color);
					bgColorEdit.doEdit();
					deeds.add(bgColorEdit);
				}

				PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
				// Only the first item that has a rendered component gets focus; items without one
				// are skipped.
				if (focusComp == null && comp != null) {
					focusComp = comp;
				}
			}
			handleSelectionFocus( selection, focusComp );
			// Tabletop selections still change colour, but their edits are not handed to the undo
			// manager.
			if( !tabletop ){
				editor.getEditorUndoManager().handleUndo( deeds, 6 );
			}
		} else if( name.equalsIgnoreCase("btnLineColor") ) {

			boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();
			List<Thingy> selection = editor.getSelectionModel().getThingies();
			List deeds = new ArrayList( selection.size() );

			editor.getDrawingToolBar().getLineColorButton().getForeground();
			Color color_FontButton = editor.getFormattingToolBar().getForeground();

			PageItemComponent focusComp = null;
			for (Iterator it = selection.iterator(); it.hasNext();) {
				Thingy pageItem = (Thingy) it.next();
				Color oldColor = pageItem.getForegroundColor();
				LineColorEdit lineColorEdit;
				// A colour that is null, or equal to the formatting toolbar's foreground, is
				// passed as null. Example: with a black toolbar foreground, picking black gives a
				// LineColorEdit with a null new colour.
				if( color != null && !color.equals(color_FontButton) ) {
					lineColorEdit = new LineColorEdit(editor, pageItem, oldColor, color);
				}else{
					lineColorEdit = new LineColorEdit(editor, pageItem, oldColor, null);
				}
				lineColorEdit.doEdit();
				// Each item's edit keeps its own previous foreground, so undo restores each item
				// separately.
				deeds.add( lineColorEdit );

				PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
				if (focusComp == null && comp != null) {
					focusComp = comp;
				}
			}

			handleSelectionFocus( selection, focusComp );
			if( !tabletop ){
				editor.getEditorUndoManager().handleUndo( deeds, 7 );
			}
		}
	}
}
