package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.SecurityProperties;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.ui.editor.Editor;

public class CopyObjectPropertiesAction extends SBAction
{
	private final Editor editor;

	public CopyObjectPropertiesAction(Editor editor)
	{
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Runs only for a single selection; with zero or several items selected, nothing is
		// copied.
		if (editor.getSelectionModel().size() == 1)
		{
			PageItem selected = editor.getSelectionModel().get(0);

			// ideas carry no metadata to copy.
			if (selected instanceof Idea)
			{
				return;
			}

			else
			{
				// Every non-Idea selection must be a Thingy for this cast to succeed.
				Thingy thingy = (Thingy) selected;
				ThingyMetadata tm = thingy.getThingyMetadata();

				SecurityProperties.getInstance().setCopyrightHolderName(tm.getCopyrightHolder());
				SecurityProperties.getInstance().setAddress(tm.getCopyrightAddress());
				SecurityProperties.getInstance().setEmail(tm.getCopyrightEmail());
				SecurityProperties.getInstance().setUrl(tm.getCopyrightUrl());
				SecurityProperties.getInstance().setPublishingDate(tm.getCopyrightYear());
				SecurityProperties.getInstance().setDescription(tm.getDescriptionOfWork());
			}
		}
	}

	public String getActionKey()
	{
		return "mit.RightClickMenu.CopyProperties";
	}
}
