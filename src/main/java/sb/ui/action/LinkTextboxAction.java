package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;
import sb.ui.textbox.Textbox;

/**
 * Action implementation for activating the Link Textbox tool to allow
 * linking up to a "next" Textbox.
 * 
 */
public class LinkTextboxAction extends SBAction {

	private final Editor editor;
	
	/**
	 * Constructor.
	 * @param editor the Editor
	 */
	public LinkTextboxAction(Editor editor) {
		this.editor = editor;
	}

	/**
	 * Setup for link-and-go functionality.
	 */
	public void actionPerformed(ActionEvent e) {
		List<PageItem> selection = editor.getSelectionModel().getSelections();
		// should just be one Textbox selected that does not already have a child
		if(selection.size() == 1 && selection.get(0) instanceof TextThingy) {
			TextThingy textThingy = (TextThingy)selection.get(0);
			if(textThingy.getLinkChild() == null) {
				Textbox textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent(textThingy);
				// When the textbox is not on a visible page, the book is turned to its page and it
				// is selected again so a rendered component exists for the link tool.
				if(textbox == null) {
					editor.getPagesHandler().turn(textThingy);
					textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent(textThingy);
					Page page = editor.getPagesHandler().getPageFor(textThingy);
					editor.getSelectionModel().select(textThingy, page);
				}
				// The static link flag and temporary fields carry the link source to the link
				// tool; they are shared by all textboxes.
				Textbox.linkFlag = true;
				Textbox.setTemptextbox(textbox);
				Textbox.setTempTextThingy(textThingy);
				editor.getDrawingToolBar().reset();
				editor.getThingyToolBar().setActiveTool(SurfaceTool.LINK_TEXTBOX);
				editor.setActiveTool(SurfaceTool.LINK_TEXTBOX);
			}
		}
	}

	/** {@inheritDoc} */
	public String getActionKey() {
		return "action.LinkTextboxAction";
	}

	/** {@inheritDoc} */
	public String getIconKey() {
		return "tbr.btn.chain";
	}

	/** {@inheritDoc} */
	public String getShortDescriptionKey() {
		return getActionKey();
	}

}
