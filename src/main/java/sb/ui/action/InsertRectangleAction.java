/*
 * Supplies the rectangle variant of InsertGraphicAction: it names SurfaceTool.INSERT_RECTANGLE as
 * its tool, the drawing toolbar's rectangle toggle as its button, and the localization keys for
 * its label and tooltip.
 */
package sb.ui.action;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;

public class InsertRectangleAction extends InsertGraphicAction {

	public InsertRectangleAction(Editor editor) {
		super(editor);
	}

	@Override
	public SurfaceTool getTool() {
		return SurfaceTool.INSERT_RECTANGLE;
	}

	@Override
	public JToggleButton getButton() {
		return editor.getDrawingToolBar().getRectangleButton();
	}

	@Override
	public String getActionKey() {
		return "tbr.btn.Rectangle";
	}

	@Override
	public String getShortDescriptionKey() {
		return "tooltip.Rectangle";
	}
	
}
