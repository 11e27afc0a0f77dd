/*
 * Lets the user switch between open books. A click queues run on the Swing event thread. run
 * refills the dialog from the open books' metadata, preselects a book, shows the dialog and opens
 * the chosen book if it is not the active one.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import sb.dialog.BookSwitchDialog;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.ui.editor.Editor;

public class BookSwitchAction 
extends SBAction 
implements Runnable {

	private Editor editor;
	/**
	 * This list is cleared and rebuilt on every run, so it only holds the books open at that
	 * moment.
	 */
	private Collection<BookMetadata> bookMetadatas = new LinkedList<BookMetadata>();
	private final BookSwitchDialog dialog;

	public BookSwitchAction( Editor frame ) {
		editor = frame;
		dialog = new BookSwitchDialog( frame );
	}

	public void actionPerformed( ActionEvent e  ){
		// The work is deferred rather than done inside the event handler; run does it later on the
		// event thread.
		SwingUtilities.invokeLater( this );
	}

	@Override
	public void run() {
		bookMetadatas.clear();
		// With no open books, run returns before the dialog is shown.
		if( editor.getOpenBooks().isEmpty() ){
			return;
		}
		for (Selnovik selnovik : editor.getOpenBooks().values()) {
			bookMetadatas.add(selnovik.getBookMetadata());
		}
		dialog.refreshMetadatas( bookMetadatas );
		Selnovik activeSelnovik = editor.getActiveBook();
		Selnovik prevSelnovik = editor.getBookSwitcher().getPrevBook();
		// The previous book is preselected when one exists, so accepting at once flips back to it.
		// Otherwise the active book is preselected.
		Selnovik selectedSelnovik = prevSelnovik == null ? activeSelnovik : prevSelnovik;
		dialog.setSelectedBook( selectedSelnovik.getBookMetadata() );
		dialog.pack();
		dialog.setLocationRelativeTo( editor );
		dialog.setVisible(true);
		// The selection is read as soon as setVisible returns.
		String selectedBookCode = dialog.getSelectedBook().getBookCode(); 
		// Choosing the active book does nothing; only a different book code opens a book.
		if( !activeSelnovik.getBookCode().equals( selectedBookCode ) ){
			editor.openBook( selectedBookCode );
		}
	}

}
