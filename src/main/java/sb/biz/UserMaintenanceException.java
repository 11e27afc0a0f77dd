package sb.biz;

/**
 * Thrown when a user maintenance request fails; carries one of the
 * <code>UserManager.RESULT_*</code> codes.
 */
public class UserMaintenanceException extends BizException {
    private final int result;

    public UserMaintenanceException(int result) {
        super("user maintenance result " + result);
        this.result = result;
    }

    /** @return the <code>UserManager.RESULT_*</code> code */
    public int getResult() {
        return result;
    }
}
