package sb.datatransfer.event;

/**
 * Reports one change a drop made: it started (value: the drag action), an item was added or
 * deleted, or an item's keywords or web links changed (value: the page item).
 */
public class ChangeTransferEvent extends TransferEvent {

	public enum EventType {
		DROP_STARTED, OBJECT_ADDED, OBJECT_DELETED, TEXTITEMS_CHANGED
	}

	private final EventType operation;

	private final Object value;

	/**
	 * The value's type follows the operation, so listeners check getOperation before casting
	 * getValue.
	 */
	public ChangeTransferEvent(Object source, EventType operation, Object value) {
		super(source);
		this.operation = operation;
		this.value = value;
	}

	public EventType getOperation() {
		return operation;
	}

	public Object getValue() {
		return value;
	}
}
