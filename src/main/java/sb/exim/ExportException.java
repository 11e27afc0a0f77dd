package sb.exim;

/**
 * A failure while exporting to a SEF file.
 */
public class ExportException extends EximException {

	/**
	 * An EximException, so one catch covers import and export failures.
	 */
	public ExportException(String message) {
		super(message);
	}

	public ExportException(Throwable cause) {
		super(cause);
	}

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
