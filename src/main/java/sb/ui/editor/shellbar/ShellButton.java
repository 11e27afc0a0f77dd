/*
 * Shows one shell book (the prime metadata it was built with) as a toggle button in the shell bar,
 * and keeps a list of books for that shell. The list holds library books for the shell that exist,
 * are not open and whose DRM allows a preview, followed by the books the editor has open under the
 * shell. A normal click either opens the single open book or shows a ShellButtonFlyup with the
 * list. A popup trigger offers a menu that closes every open book of the shell on a separate
 * thread. The list is rebuilt by refresh and before each flyup, and the button text shows the list
 * size when it holds more than one book.
 */
package sb.ui.editor.shellbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Level;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorCloseBooksThread;
import sb.util.Platform;
import sb.widget.WidgetManager;

class ShellButton extends JToggleButton {
	/**
	 * Built during field initialisation, before the constructor body sets editor or shell; this
	 * works because CloseShellListener reads them only when the menu item fires.
	 */
	private final JPopupMenu popup = createPopup();
	private Collection<BookMetadata> bookMetadatas;
	private BookMetadata shell;
	private BookMetadata curBookMetadata;
	private final Editor editor;
	/**
	 * Taken once from an ordinary JButton so every shell button has the standard button height;
	 * the width is fixed at 162 in init.
	 */
	private static Dimension pref;
	private final ShellButtonFlyup flyup;
	
	static {
		pref = new JButton("preferred height").getPreferredSize();
	}
	
	ShellButton(Editor editor, BookMetadata primeBookMetadata) {
		super();
		WidgetManager.localize(this);
		this.editor = editor;
		// shell must be assigned before buildBookMetadataList, which queries the library by it.
		this.shell = primeBookMetadata;
		bookMetadatas = buildBookMetadataList();
		flyup = new ShellButtonFlyup(editor, this);
		flyup.setList(bookMetadatas);
		init();
	}
	
	public void refresh() {
		// Empties the old collection and then replaces it; the flyup is not refilled here and only
		// receives the new list when showFlyup runs.
		this.bookMetadatas.clear();
		this.bookMetadatas = buildBookMetadataList();
		refreshTitle();
	}
	
	void setShell(BookMetadata newShell) {
		this.shell = newShell;
		refresh();
	}
	
	void refreshTitle() {
		// The text stays unset until setSelection supplies a current book.
		if (curBookMetadata == null) {
			return;
		}
		String title = curBookMetadata.getPrimeBookMetadata().getTitle();
		// The title is the shell title taken from the selected book's prime metadata; with three
		// listed books it reads "(3) " followed by that title.
		if (bookMetadatas.size() > 1) {
			title = "(" + bookMetadatas.size() + ") " + title;
		}
		this.setText(title);
	}
	
	public void destroyLinks() {
		flyup.dispose();
	}

	private void init() {
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(162, pref.height));
		this.addMouseListener(new ButtonListener());
		this.setFocusPainted(false);
		
		this.addMouseListener(new ShellButton.PopupListener());
	}
	
	private JPopupMenu createPopup() {
		JPopupMenu result = WidgetManager.getPopupMenu();
		
		JMenuItem miCloseBook = WidgetManager.getMenuItem("mi.CloseBooks.Title");
		miCloseBook.addActionListener(new CloseShellListener());
		result.add(miCloseBook);
		
		return result;
	}
	
	void setSelection(BookMetadata bookMetadata) {
		curBookMetadata = bookMetadata;
		refreshTitle();
	}
	
	void bookSelected(BookMetadata bookMetadata) {
		// Opens the chosen book only when there is an active book with metadata that differs from
		// it, so picking the book already active does nothing, and so does any pick while no book
		// is active.
		if (editor.getActiveBook() != null && editor.getActiveBook().getBookMetadata() != null && !editor.getActiveBook().getBookMetadata().equals(bookMetadata)) {
			editor.openBook(bookMetadata.getBookCode());
		}
	}
	
	BookMetadata getShell() {
		return shell;
	}
	
	private Collection<BookMetadata> buildBookMetadataList() {
		Collection<BookMetadata> result = new LinkedList<>();
		
		// The library query and the per-book existence checks share one transaction, committed
		// before the open books are appended.
		boolean starter = DaoManager.startTransaction();
		
		Collection<BookMetadata> bms = DaoManager.getBookMetadataDao().getBookMetadatasInLibraryForShell(shell);
		
		for (BookMetadata bm : bms) {
			// Books the editor already has open are skipped here because they are added afterwards
			// from the editor's open-book map.
			if (DaoManager.getBookDao().existsByBookCode(bm.getBookCode()) && !editor.hasOpenBook(bm.getBookCode()) && DrmManager.bookDrmAllows(bm, Level.BOOK_PREVIEW))
				result.add(bm);
		}
		
		DaoManager.commitTransaction(starter);
		result.addAll(getOpenBookMetadatas(shell.getBookCode()));
		
		return result;
	}
	
	private void showPopup(Point p) {
		if (popup != null) {
			popup.show(this, p.x, p.y);
			// The popup is named after the button's current text each time it is shown.
			popup.setName(this.getText());
		}
	}
	
	boolean containsBook(BookMetadata bookMetadata) {
		return bookMetadatas.contains(bookMetadata);
	}
	
	private class ButtonListener extends MouseAdapter {
		/**
		 * Records the selection state at press time, before a click toggles the model, so
		 * handleSelectClick knows whether the button was already selected.
		 */
		private boolean buttonSelected;
		public void mousePressed(MouseEvent ae) {
			buttonSelected = ShellButton.this.getModel().isSelected();
			// On Windows the click is handled on release, elsewhere on press; popup triggers are
			// left to PopupListener.
			if (!ae.isPopupTrigger() && !Platform.isWin()) {
				handleSelectClick();
			}
		}

		public void mouseReleased(MouseEvent ae) {
			if (!ae.isPopupTrigger() && Platform.isWin()) {
				handleSelectClick();
			}
		}
		
		private void handleSelectClick() {
			final Collection<BookMetadata> openBooks = getOpenBookMetadatas(shell.getBookCode());
			// Shows the flyup when the button was already selected or more than one book of this
			// shell is open; otherwise the single open book is selected directly.
			if (buttonSelected || openBooks.size() > 1) {
				showFlyup();
			}
			else {
				// With one open book and an unselected button, that book goes to bookSelected,
				// which opens it if it is not the active book.
				BookMetadata openBook = openBooks.iterator().next();
				bookSelected(openBook);
			}
		}
		
		private void showFlyup() {
			// Rebuilt so the flyup reflects current library and open-book state rather than what
			// was last refreshed.
			bookMetadatas = buildBookMetadataList();
			flyup.setList(bookMetadatas);
			// Places the flyup so its bottom edge meets the top of the button.
			flyup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y - flyup.getHeight());
			flyup.setSelectedBook(curBookMetadata);
			flyup.setVisible(true);
		}
	}

	private Collection<BookMetadata> getOpenBookMetadatas(String shellId) {
		List<BookMetadata> result = new LinkedList<>();
		for (Selnovik selnovik : editor.getOpenBooks().values()) {
			// An open book belongs to this shell when its shell id equals the shell's book code.
			if (selnovik.getShellId().equals(shellId))
				result.add(selnovik.getBookMetadata());
		}
		return result;		
	}

	public Collection<BookMetadata> getOpenBookMetadatas() {
		return getOpenBookMetadatas(this.shell.getBookCode());
	}
	
	private class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e.getPoint());
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e.getPoint());
			}
		}
	}
	
	private class CloseShellListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			final List<Selnovik> booksInShells = new LinkedList<>();
			for (Selnovik selnovik : editor.getOpenBooks().values()) {
				// A book counts as part of the shell if its prime metadata is the shell or it is a
				// proof of the shell's shell code; this differs from the shell-id test used by
				// getOpenBookMetadatas.
				if (shell.equals(selnovik.getBookMetadata().getPrimeBookMetadata()) ||
					shell.getShellCode().equals(selnovik.getBookMetadata().getProofOf())) {
					booksInShells.add(selnovik);
				}
			}
			// Closing runs in EditorCloseBooksThread, so the menu action returns at once.
			new EditorCloseBooksThread(editor, booksInShells).start();
		}
	}
}
