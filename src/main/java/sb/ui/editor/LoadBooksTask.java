/*
 * Background task that resolves book codes to books and opens them in the editor. The constructor
 * sizes the progress indicator from calculateTaskLength. doTask runs loadBooks, which reuses books
 * that are already open and fetches the rest through the book DAO. finished then opens the
 * collected books on the event dispatch thread. Progress steps line up: one for initializing plus
 * two for each book not yet open.
 */
package sb.ui.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.dialog.EducatingDialog;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.task.AbstractTask;
import sb.util.bundle.LocaleBundle;

public class LoadBooksTask extends AbstractTask {
	
	protected final Collection<String> bookCodes;
	
	protected final Editor editor;
	
	private boolean loaded;
	protected List<Selnovik> shellbooks = new ArrayList<Selnovik>();
	
	public LoadBooksTask(final Collection<String> bmIds, final Editor editor) {
		super("LoadBooksTask", editor.getSystemIndicator());
		this.editor = editor;
		bookCodes = bmIds;
		init();
	}
	
	private void init() {
		setPriority(2);
		if (bookCodes == null) {
			throw new IllegalArgumentException();
		}
		// For example, three codes with two already open give 1 + 2 = 3. A maximum of 3 means
		// exactly one book to load, and in that case the indicator's button is hidden.
		indicator.setMaximum(calculateTaskLength());
		if (indicator.getMaximum() == 3) {
			indicator.setButtonVisible(false);
		}
		indicator.setTitle(LocaleBundle.loadText("sb.ui.editor.LoadBooksTask.Loading"));
		indicator.show();
	}
	
	@Override
	protected int calculateTaskLength() {
		int result = 1; // 1 == initializing
		for (String bookCode : bookCodes) {
			if (!editor.hasOpenBook(bookCode)) {
				result += 2; // 2 == loading book title + load book data
			}
		}
		return result;
	}
	
	@Override
	protected Object doTask() {
		indicator.setText(" ");
		indicator.increment();
		indicator.setButtonText(LocaleBundle.getText("btn.Default.Cancel"));
		
		loadBooks();
		
		return null;
	}
	
	private void loadBooks() {
		shellbooks.clear();
		for (String bookCode : bookCodes) {
			// Stopping the indicator ends the loop early, but finished still opens the books
			// gathered so far.
			if (indicator.isStopped())
				break;
			
			Selnovik selnovik = getBook(bookCode);
			shellbooks.add(selnovik);
		}
	}
	
	/**
	 * Loads every book, then opens only the last one so that it is the visible one. In layout
	 * view, that last book then gets an educational message about published or not-owned books,
	 * except for one fixed book code.
	 */
	protected void openBooks(List<Selnovik> booksToOpens) {
		Selnovik selnovik = null;
		for (Selnovik aBooksToOpen : booksToOpens) {
			selnovik = aBooksToOpen;
			editor.loadBook(selnovik);
		}
		// load selnovik for visibility
		if (!booksToOpens.isEmpty()) {
			editor.openBook(booksToOpens.get(booksToOpens.size() - 1));
		}
		
		editor.getSurfaceManager().getBookTableTopSurface().requestFocus();
		
		if (editor.isLayoutView() && selnovik != null
				&& !selnovik.getBookMetadata().getBookCode().equals("BMWDJ63SZIL2-JNDQC56KHU-170")) {
			if (selnovik.isPublished()) {
				String message = LocaleBundle.getText("lbl.AboutPublishedBooksDialog.Message");
				EducatingDialog.showMessage(editor, "lbl.AboutPublishedBooksDialog.Title", message,
						"creating_versions.htm", SelnovikUser.Education.PUBLISHED_BOOKS);
			} else if (!DrmManager.hasOwnership(selnovik.getBookMetadata())) {
				String message = LocaleBundle.getText("lbl.NotOwnedBooksAboutDialog.Message");
				EducatingDialog.showMessage(editor, "lbl.NotOwnedBooksAboutDialog.Title", message,
						"adding_a_new_user.htm", SelnovikUser.Education.NOT_OWNED_BOOKS);
			}
		}
	}
	
	protected void openBook(Selnovik selnovik) {
		// getBook sets loaded to true when the book came from the DAO and to false when it was
		// already open. When true, the content and study guide west page indexes are reset before
		// opening.
		if (loaded) {
			((BookState) editor.getBookStateMap().get(selnovik)).getContentState().setWestPageIndex(-1);
			((BookState) editor.getBookStateMap().get(selnovik)).getStudyGuideState().setWestPageIndex(2);
		}
		editor.openBook(selnovik);
	}
	
	private Selnovik getBook(String id) {
		Selnovik selnovik;
		if (editor.hasOpenBook(id)) {
			selnovik = editor.getOpenBook(id);
			loaded = false;
		} else {
			indicator.increment();
			// The fetch runs inside a transaction, and this branch spends the two indicator steps
			// counted for each unopened book.
			DaoManager.startTransaction();
			selnovik = DaoManager.getBookDao().findByBookCodeInitialized(id);
			DaoManager.commitTransaction();
			indicator.setText("... \"" + selnovik.getTitle() + '"');
			indicator.increment();
			loaded = true;
		}
		return selnovik;
	}
	
	@Override
	public void finished() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				indicator.setButtonText(LocaleBundle.loadText("sb.util.ProgressIndicator.Stop"));
				openBooks(shellbooks);
			}
		});
	}
	
}
