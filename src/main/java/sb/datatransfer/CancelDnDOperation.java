package sb.datatransfer;

import java.awt.dnd.InvalidDnDOperationException;

/**
 * DnD can throw this to interrupt drop feature without any consequence.
 */
public class CancelDnDOperation extends InvalidDnDOperationException {
    /**
     * The no-argument form leaves the message null.
     */
    public CancelDnDOperation() {}
    public CancelDnDOperation(String msg) {
        super(msg);
    }
}
