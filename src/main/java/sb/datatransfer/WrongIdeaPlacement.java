package sb.datatransfer;

import java.awt.dnd.InvalidDnDOperationException;

/**
 * Exception is thrown when trying to drop 'idea' onto a wrong location
 * 
 *
 */
public class WrongIdeaPlacement extends InvalidDnDOperationException {

	/**
	 * The message describes why the drop location was rejected.
	 */
	public WrongIdeaPlacement(String message) {
		super(message);
	}

}
