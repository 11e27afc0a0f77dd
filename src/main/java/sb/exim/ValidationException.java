package sb.exim;

/**
 * A written SEF file that does not read back as valid.
 */
public class ValidationException extends ExportException {

	public ValidationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Used when the name of the written file is known.
	 */
	public ValidationException(String file, Throwable cause) {
		super(file, cause);
	}
}
