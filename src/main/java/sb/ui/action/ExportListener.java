package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Idea;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.task.SaveBookTask;
import sb.ui.editor.Editor;
import sb.ui.exim.ExportFileUI;
import sb.ui.save.SaveUI;

public class ExportListener implements ActionListener {
	
	private Editor editor;
	
	public ExportListener(Editor editor) {
		this.editor = editor;
	}
	
	/**
	 * Published books are exported as they are; unpublished ones are saved first so the export
	 * reads persisted data.
	 */
	public void actionPerformed(ActionEvent e) {
		SelnovikUser user = UserManager.getActiveUser();
		Selnovik selnovik = editor.getActiveBook();
		editor.saveText();
		// Need to check for a couple of things if the book isn't published
		if (!(selnovik.isPublished())) {		
			// Make sure that the book has been saved and given a title
			if (selnovik.getId() == null) {
				if (!SaveUI.setTitles(editor, selnovik)) {
					return;
				}					
				SaveBookTask.updateBookFonts(selnovik);
				handleFakeIdea(selnovik);	
				// Update the model
				selnovik.stamp(user);
				// Persist (save) to file
				DaoManager.startTransaction();
				DaoManager.getBookDao().makePersistent(selnovik);
				DaoManager.commitTransaction();
			} else if (selnovik.isDirty()) {
				// Update the book fonts
				SaveBookTask.updateBookFonts(selnovik);
				handleFakeIdea(selnovik);
				// Update the model
				selnovik.stamp(user);
				// Persist (save) to file
				DaoManager.startTransaction();
				DaoManager.getBookDao().makePersistent(selnovik);
				DaoManager.commitTransaction();
			}
		}	
		// The export works on a list of book codes; here the list holds just this book.
		Collection<String> books = new LinkedList<String>();
		books.add(selnovik.getBookCode());
		ExportFileUI.export(editor, books, editor.getSystemIndicator());
	}
	
	// Removes the placeholder first idea without changing the book's dirty state
	protected static void handleFakeIdea(Selnovik selnovik) {
		boolean dirty = selnovik.isDirty();
		Idea idea = selnovik.getContent().getFirstIdea();
		// An "FMI" first idea is the placeholder. Removing it would mark the book dirty, so a
		// clean book is reset to clean.
		if ((idea != null) && (idea.getPageItemCode().equals("FMI")))
			idea.getPage().removeIdea(idea);
		if (!dirty)
			selnovik.setClean();
	}
	
}
