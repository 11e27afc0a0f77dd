/*
 * Base transfer notification event; it carries only its source object.
 */
package sb.datatransfer.event;

import java.util.EventObject;

public class TransferEvent extends EventObject {

	public TransferEvent(Object source) {
		super(source);
	}
	
}
