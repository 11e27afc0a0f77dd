package sb.ui.lb;

import java.util.Collection;

/**
 * Told by the library browser which books the user opened, imported or deleted, by book code.
 */
public interface LibraryBrowserListener {

	void booksOpened(Collection<String> bookCodes);

	void booksImported(Collection<String> bookCodes);

	void booksDeleted(Collection<String> bookCodes);
}
