package sb.exim;

/**
 * A SEF file of a format version this program does not read.
 */
public class IncompatibleVersionException extends ImportException {

	public IncompatibleVersionException(String message) {
		super(message);
	}

	/**
	 * The message names the version found, for example "Unsupported SEF file version: 9".
	 */
	public IncompatibleVersionException(int version) {
		super("Unsupported SEF file version: " + version);
	}
}
