package sb.datatransfer.event;

/**
 * This interface is used to get notification about the changes in the state of the system clipboard.
 */
public interface ClipboardListener {

	/**
	 * Clipboard has arrived on this system
	 */
	void clipboardOwned();

	/**
	 * Clipboard is lost on this system (another system has captured it)
	 */
	void clipboardLost();

}
