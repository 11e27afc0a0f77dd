/*
 * ImportException subtype that carries only a message.
 */
package sb.exim;

public class UnsupportedException extends ImportException {

	public UnsupportedException(String msg) {
		super(msg);
	}
}
