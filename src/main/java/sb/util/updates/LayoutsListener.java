/*
 * Reloads layouts from the bundled SQL file once an update run ends as canceled, completed, up to
 * date or failed; other event types are ignored.
 */
package sb.util.updates;

public class LayoutsListener implements UpdateListener {

    public void updated(final UpdateEvent evt) {
        if (evt.getType().equals(UpdateEvent.EventType.CANCELED) || evt.getType().equals(UpdateEvent.EventType.COMPLETED) ||
                evt.getType().equals(UpdateEvent.EventType.UP_TO_DATE) || evt.getType().equals(UpdateEvent.EventType.ERROR)) {
            LayoutsManager.updateLayoutsFromFile();
        }
    }
}
