/*
 * Carries one cuttable item under the single page-item flavor and hands back the same item object
 * it was built with, not a copy.
 */
package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import sb.datatransfer.SBDataFlavor;
import sb.editor.comp.AbstractPageItemComponent;
import sb.model.CuttableItem;

/**
 * This class is used to manage data flavors of a single page item.
 * 
 * 
 */
public class SBTransferable implements Transferable {

	protected CuttableItem pageItem;

	public SBTransferable(CuttableItem pageItem) {
		this.pageItem = pageItem;
	}

	/**
	 * Takes the item from a page-item component instead.
	 */
	public SBTransferable(AbstractPageItemComponent comp) {
		this.pageItem = comp.getPageItem();
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { SBDataFlavor.pageItemFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] flavors = getTransferDataFlavors();
		for (DataFlavor currFlavor : flavors) {
			if (currFlavor.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests pageItemFlavor directly, so subclasses that add flavors must answer them before
	 * delegating here.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (SBDataFlavor.pageItemFlavor.equals(flavor)) {
			return pageItem;
		}
		throw new UnsupportedFlavorException(flavor);
	}

}
