/*
 * Event passed to update listeners that carries a source, an EventType and an untyped value whose
 * meaning depends on the type. StartupUpdateListener reads it as an Integer increment for
 * TRANSFER, a String for FILE, STATUS and ERROR, and a version String for COMPLETED.
 */
package sb.util.updates;

import java.util.EventObject;

public class UpdateEvent extends EventObject {

    public enum EventType {
        CONFIRM,
        FILE,
        STATUS,
        COMPLETED,
        UP_TO_DATE,
        NO_SERVER,
        ERROR,
        TRANSFER,
        CANCELED,
        START
    }

    protected EventType type;

    protected Object value;

    public UpdateEvent(Object source, EventType type, Object value) {
        super(source);
        this.type = type;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UpdateEvent").append("{");
        sb.append("type=").append(type);
        sb.append(", value=").append(value);
        sb.append('}');
        return sb.toString();
    }
}
