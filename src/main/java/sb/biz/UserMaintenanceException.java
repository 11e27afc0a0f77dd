package sb.biz;

/**
 * Thrown when a user maintenance request fails; the message names one of the
 * <code>UserManager.RESULT_*</code> codes.
 */
public class UserMaintenanceException extends BizException {

    public UserMaintenanceException(int result) {
        // The result code is kept only in this message text, not in a field.
        super("user maintenance result " + result);
    }
}
