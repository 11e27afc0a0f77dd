package sb.exim;

/**
 * A failure while reading or writing SEF files.
 */
public class EximException extends RuntimeException {

	/**
	 * Unchecked, so SEF failures need no throws clauses.
	 */
	public EximException() {
		super();
	}

	public EximException(String message) {
		super(message);
	}

	public EximException(Throwable cause) {
		super(cause);
	}

	public EximException(String message, Throwable cause) {
		super(message, cause);
	}
}
