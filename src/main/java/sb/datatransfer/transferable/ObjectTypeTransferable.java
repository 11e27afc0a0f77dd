package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import sb.datatransfer.SBDataFlavor;
import sb.datatransfer.TransferType;

/**
 * Carries only the kind of object to create where it is dropped (a tool dragged onto a page).
 */
public class ObjectTypeTransferable implements Transferable {

	private final TransferType type;

	public ObjectTypeTransferable(TransferType type) {
		this.type = type;
	}

	/**
	 * Only objectTypeFlavor is offered, so a drop target must know it to accept this drag.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { SBDataFlavor.objectTypeFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return SBDataFlavor.objectTypeFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The type as given to the constructor, null included.
		return type;
	}
}
