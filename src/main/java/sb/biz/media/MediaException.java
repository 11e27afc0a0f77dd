package sb.biz.media;

/**
 * Thrown when media data cannot be played.
 */
public class MediaException extends Exception {

    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, Throwable cause) {
        // Keeps the underlying failure, such as the IOException from storing the data.
        super(message, cause);
    }
}
