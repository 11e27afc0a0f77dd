package sb.util;

/**
 * Told when the user stops a long running operation.
 */
public interface InterruptListener {
    /**
     * A Thread implementing this shares one interrupt() with Thread's own.
     */
    void interrupt();
}
