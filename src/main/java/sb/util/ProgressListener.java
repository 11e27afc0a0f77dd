package sb.util;

/**
 * Follows the progress of a long running operation.
 */
public interface ProgressListener {
    /**
     * Listeners added here are told when the user stops the operation.
     */
    void addInterruptListener(InterruptListener listener);

    void removeInterruptListener(InterruptListener listener);

    void started();

    void progress(String message);

    void error(String message);

    void finished(boolean canceled);
}
