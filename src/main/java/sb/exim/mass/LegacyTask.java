package sb.exim.mass;

import java.io.File;

import sb.util.InterruptListener;
import sb.util.ProgressListener;

/**
 * A whole-library export or import of the migration, run on its own or in the migration's child
 * process, reporting to a progress listener (which may be null).
 */
public abstract class LegacyTask implements Runnable, InterruptListener {
    protected final File targetFile;
    protected final ProgressListener listener;
    /**
     * Volatile, so run sees an interrupt set from another thread.
     */
    protected volatile boolean isInterrupted;

    protected LegacyTask(File targetFile, ProgressListener listener) {
        this.targetFile = targetFile;
        this.listener = listener;
        // The task is registered, and reported as started, when it is built, not when run begins.
        if (listener != null) {
            listener.addInterruptListener(this);
            listener.started();
        }
    }

    public abstract int getTaskLength();

    public void interrupt() {
        isInterrupted = true;
    }

    protected void fireMessage(String message) {
        if (listener != null)
            listener.progress(message);
    }

    protected void fireError(String message) {
        if (listener != null)
            listener.error(message);
    }

    protected void finished() {
        if (listener != null) {
            listener.removeInterruptListener(this);
            // Passes the interrupt flag so the listener can tell a stopped task from a completed
            // one.
            listener.finished(isInterrupted);
        }
    }

    public static String formatException(Throwable t) {
        return formatException(t, null);
    }

    /**
     * The message (if any), then the exception and its causes, one a line.
     */
    public static String formatException(Throwable t, String message) {
        StringBuilder text = new StringBuilder();
        if (message != null)
            text.append(message);
        // Each exception is written by its toString. A message, an exception and one cause give
        // three lines. With no message it starts with the exception.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (text.length() > 0)
                text.append('\n');
            text.append(cause);
        }
        return text.toString();
    }
}
