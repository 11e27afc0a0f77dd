package sb.ui;

/**
 * Unchecked failure of a user interface operation, mostly wrapping the cause.
 */
public class UIException extends RuntimeException {

    public UIException(String message, Throwable cause) {
        super(message, cause);
    }

    public UIException(Throwable cause) {
        super(cause);
    }
}
