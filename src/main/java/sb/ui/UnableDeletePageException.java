package sb.ui;

/**
 * Thrown when a page cannot be deleted; the message is shown to the user.
 */
public class UnableDeletePageException extends RuntimeException {

    public UnableDeletePageException(String message) {
        super(message);
    }
}
