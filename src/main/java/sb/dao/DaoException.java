/*
 * Unchecked exception for a failed data access, built from a message, a cause, or both.
 */
package sb.dao;

/**
 * Unchecked failure of a data access.
 */
public class DaoException extends RuntimeException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(Throwable cause) {
        super(cause);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
