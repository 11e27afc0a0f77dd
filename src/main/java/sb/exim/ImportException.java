package sb.exim;

/**
 * A failure while importing from a SEF file.
 */
public class ImportException extends EximException {

	/**
	 * DuplicateBookException extends this, so catching it also catches duplicates.
	 */
	public ImportException() {
		super();
	}

	public ImportException(String message) {
		super(message);
	}

	public ImportException(Throwable cause) {
		super(cause);
	}

	public ImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
