/*
 * Breaks the onward link of the selected text thingy through its rendered textbox. If the thingy
 * has no rendered component yet, the pages handler is asked to turn to it and the lookup is
 * repeated. If there is still none, nothing happens.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

public class UnlinkTextboxAction extends SBAction
{
	private final Editor editor;


	public UnlinkTextboxAction(Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		PageItem selection = editor.getSelectionModel().get();

		if (selection != null && selection instanceof TextThingy) {
			TextThingy textThingy = (TextThingy) selection;
			// Only a thingy with a link child has anything to unlink.
			if (textThingy.getLinkChild() != null) {
				Textbox textbox = (Textbox) editor.getSurfaceManager().getRenderedComponent(textThingy);
				if (textbox == null) {
					editor.getPagesHandler().turn(textThingy);
					textbox = (Textbox) editor.getSurfaceManager().getRenderedComponent(textThingy);
				}
				if (textbox != null)
					textbox.unlink();
			}
		}
	}


	@Override
	public String getActionKey()
	{
		return "action.UnlinkTextboxAction";
	}


	@Override
	public String getIconKey()
	{
		return "tbr.btn.chainbreak";
	}


	@Override
	public String getShortDescriptionKey()
	{
		return getActionKey();
	}
}
