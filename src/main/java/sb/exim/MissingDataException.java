package sb.exim;

/**
 * A SEF file that lacks data one of its books refers to.
 */
public class MissingDataException extends ImportException {

	/**
	 * The message names what is missing, such as the book code.
	 */
	public MissingDataException(String message) {
		super(message);
	}
}
