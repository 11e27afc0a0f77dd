package sb.biz;

/**
 * Unchecked exception for failures in the business layer.
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }

    /**
     * RuntimeException takes the cause's toString as this exception's message.
     */
    public BizException(Throwable cause) {
        super(cause);
    }

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }
}
