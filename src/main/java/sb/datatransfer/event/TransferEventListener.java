/*
 * Receives transfer events through its single transvering callback.
 */
package sb.datatransfer.event;

import java.util.EventListener;

public interface TransferEventListener extends EventListener {

	public void transvering(TransferEvent event);
	
}
