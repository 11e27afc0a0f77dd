package sb.util.updates;

import java.util.EventListener;

/**
 * Receives the progress of an update, a publishing or a layouts refresh.
 */
public interface UpdateListener extends EventListener {

    /**
     * UpdateSoftwareThread calls this from its own thread, so Swing work must be passed to the
     * event thread.
     */
    void updated(UpdateEvent evt);
}
