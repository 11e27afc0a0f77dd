/*
 * Switches the editor into one insertion tool chosen at construction (text, picture, audio, video,
 * idea or page) and supplies the matching action, icon and tooltip localization keys. Each key
 * getter maps the tool through the same chain of comparisons and throws a RuntimeException for any
 * other tool, so a new tool needs an entry in all three getters.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.surface.SurfaceTool;

public class InsertThingyAction extends SBAction {
	
	protected final Editor editor;
	protected SurfaceTool tool;
	
	public InsertThingyAction(Editor editor, SurfaceTool tool) {
		super(true, false);
		this.editor = editor;
		this.tool = tool;
		// editor and tool are assigned before setProperties() runs, so any overridden key getter
		// it reaches already sees the tool.
		setProperties();
	}

	public void actionPerformed(ActionEvent e) {
		ThingyToolBar toolBar = editor.getThingyToolBar();
		// The event source must be an AbstractButton, otherwise the cast throws.
		AbstractButton button = (AbstractButton)e.getSource();
		// если кнопка с фиксацией отжата - сбросить инструмент
		if((button instanceof JToggleButton) && !button.isSelected()) {
			// Clicking an already selected toggle button deselects it, and the editor is then left
			// with no active tool.
			editor.setActiveTool(null);
		}else
		{
		// Otherwise the drawing toolbar is reset first, so a drawing tool does not stay selected
		// alongside this insertion tool.
		editor.getDrawingToolBar().reset();
			toolBar.setActiveTool(tool);
		editor.setActiveTool(tool);
	}
	}

	@Override
	public String getActionKey() {
		if(tool.equals(SurfaceTool.INSERT_TEXT)) {
			return "mit.Editor.Insert.TextBox";
		}

		if(tool.equals(SurfaceTool.INSERT_IMAGE)) {
			return "mit.Editor.Insert.PictureBox";
		}
		
		if(tool.equals(SurfaceTool.INSERT_AUDIO)) {
			return "mit.Editor.Insert.AudioClip";
		}
		
		if(tool.equals(SurfaceTool.INSERT_VIDEO)) {
			return "mit.Editor.Insert.VideoClip";
		}
		
		if(tool.equals(SurfaceTool.INSERT_IDEA)) {
			return "mit.Editor.Insert.Idea";
		}
		
		if(tool.equals(SurfaceTool.INSERT_PAGE)) {
			return "mit.Editor.Insert.Page";
		}
		
		throw new RuntimeException("Unknown tool");
	}
	
	@Override
	public String getIconKey() {
		if(tool.equals(SurfaceTool.INSERT_TEXT)) {
			return "tbr.btn.Text";
		}
		if(tool.equals(SurfaceTool.INSERT_IMAGE)) {
			return "tbr.btn.PictureBox";
		}
		if(tool.equals(SurfaceTool.INSERT_AUDIO)) {
			return "audio34";
		}
		if(tool.equals(SurfaceTool.INSERT_VIDEO)) {
			return "video34";
		}
		if(tool.equals(SurfaceTool.INSERT_IDEA)) {
			return "tbr.btn.Idea";
		}
		if(tool.equals(SurfaceTool.INSERT_PAGE)) {
			return "tbr.btn.Page";
		}
		throw new RuntimeException("Unknown tool");
		
	}

	@Override
	public String getShortDescriptionKey() {
		if(tool.equals(SurfaceTool.INSERT_TEXT)) {
			return "tooltip.InsertTextBox";
		}
		if(tool.equals(SurfaceTool.INSERT_IMAGE)) {
			return "tooltip.InsertPictureBox";
		}
		if(tool.equals(SurfaceTool.INSERT_AUDIO)) {
			return "tooltip.InsertAudioClip";
		}
		if(tool.equals(SurfaceTool.INSERT_VIDEO)) {
			return "tooltip.InsertVideoClip";
		}
		if(tool.equals(SurfaceTool.INSERT_IDEA)) {
			return "tooltip.InsertIdea";
		}
		if(tool.equals(SurfaceTool.INSERT_PAGE)) {
			return "tooltip.InsertPage";
		}
		throw new RuntimeException("Unknown tool");
	}	

}
