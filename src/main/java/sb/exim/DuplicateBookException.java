package sb.exim;

/**
 * The book to import is already in the library.
 */
public class DuplicateBookException extends ImportException {

	public DuplicateBookException(String bookCode) {
		// An ImportException, so code catching import failures catches this too.
		super("Book already exists: " + bookCode);
	}
}
