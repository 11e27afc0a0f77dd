package sb.ui.editor;

import java.util.Collection;

import sb.model.Selnovik;
import sb.ui.lb.LibraryBrowserListener;

/**
 * Library browser listener
 */
public class EditorLibraryBrowserListener implements LibraryBrowserListener {
	private Editor editor;

	public EditorLibraryBrowserListener(Editor editor) {
		this.editor = editor;
	}

	public void booksOpened(Collection<String> bookCodes) {
		editor.openBooks(bookCodes);
	}

	/**
	 * Imported books need no action in the editor.
	 */
	public void booksImported(Collection<String> bookCodes) {
	}
	
	/**
	 * Method handles shutting down open books in provided set<br>
	 * The users view is switched to Layout view first and, if a book was
	 * closed, the next book is opened.
	 */
	@Override
	public void booksDeleted(Collection<String> bookCodes) {
		if (bookCodes.isEmpty()) {
			return;
		}
		
		// The view is switched before books are shut down. Only codes of books that are actually
		// open are shut; other codes are skipped.
		editor.getViewSwitcher().switchToLayoutView();
		Selnovik lastClosedSelnovik = null;
		for (String bookCode: bookCodes) {
			Selnovik selnovik = editor.getOpenBook(bookCode);
			if (selnovik != null) {
				editor.shutBook(selnovik);
				lastClosedSelnovik = selnovik;
			}
		}
		// Only the book closed last decides which book is opened next. If none of the codes were
		// open, no book is opened, but the shell bar and recent book list are still refreshed.
		if (lastClosedSelnovik != null) {
			editor.openNextBook(editor.getNextBook(lastClosedSelnovik.getShellId()));
		}
		editor.refreshShellBar();
		editor.getEditorMenuBar().refreshRecentOpenBooks();
	}
}
