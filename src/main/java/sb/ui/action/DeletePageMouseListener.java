/*
 * Switches the editor's active surface tool to the page deletion tool whenever an action event
 * arrives.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;

public class DeletePageMouseListener implements ActionListener
{
	private final Editor editor;

	public DeletePageMouseListener(Editor editor)
	{
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent ae)
	{
		editor.setActiveTool(SurfaceTool.DELETE_PAGE);
	}
}
