/*
 * Wraps a list of page items as one transfer under the page-items flavor, whose data is a
 * read-only view of the per-item transferables in input order. The constructor skips items
 * restricted for the active user, saves any rendered textbox text back into its text thingy, and
 * detaches items from fake groups before building each item's transferable.
 * getTransferableForPageItem picks that transferable by item type and is also usable on its own.
 */
package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sb.biz.UserManager;
import sb.datatransfer.SBDataFlavor;
import sb.model.FakeGroupThingy;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.surface.SurfaceManager;
import sb.ui.textbox.Textbox;

/**
 * Class for managing data flavor for a list of <code>PageItem</code>s.
 * 
 * 
 */
public class MultiTransferable implements Transferable {

	/**
	 * Keyed by page item; re-putting an existing key keeps its first position in a LinkedHashMap,
	 * so a repeated item yields one entry.
	 */
	protected Map transferables;

	protected Selnovik selnovik;

	public MultiTransferable(Selnovik selnovik, List<PageItem> objects, SurfaceManager surfaceManager) {
		// because we have to preserve order, use LinkedHashMap
		this.transferables = new LinkedHashMap(0);
		this.selnovik = selnovik;

		for (PageItem pageItem : objects) {
			if (pageItem.isRestricted(UserManager.getActiveUser())) {
				continue;
			}

			if (pageItem instanceof TextThingy) {
				// Saves pending textbox edits so the transferred thingy holds current text; items
				// with no rendered component keep their stored text.
				Textbox textBox = (Textbox) surfaceManager.getRenderedComponent(pageItem);
				if (textBox != null) {
					textBox.saveTextToThingy();
				}
			}
			// remove fake groups!
			if (pageItem instanceof Thingy
					&& ((Thingy) pageItem).getGroupThingy() instanceof FakeGroupThingy) {
				((Thingy) pageItem).setGroupThingy(null);
			}
			// No component is passed, so text items get a TextboxTransferable without a textbox.
			Transferable t = getTransferableForPageItem(selnovik, pageItem, null);
			this.transferables.put(pageItem, t);

			if (!transferables.containsKey(pageItem)) {
				transferables.put(pageItem, t);
			}
		}
	}

	/**
	 * Returns null for restricted items. Otherwise checks text, image and group in that order,
	 * falling back to SBTransferable; a non-null comp must be a Textbox.
	 */
	public static Transferable getTransferableForPageItem(Selnovik selnovik, PageItem pageItem, Object comp) {
		if (pageItem.isRestricted(UserManager.getActiveUser())) {
			return null;
		}

		Transferable t;

		if (pageItem instanceof TextThingy) {
			Textbox textbox = null;
			if (comp != null) {
				textbox = (Textbox) comp;
			}
			t = new TextboxTransferable(selnovik, (TextThingy) pageItem, textbox);
		} else if (pageItem instanceof ImageThingy) {
			t = new ImageboxTransferable((ImageThingy) pageItem);
		} else if (pageItem instanceof GroupThingy) {
			t = new GroupTransferable(selnovik, (GroupThingy) pageItem);
		} else {
			t = new SBTransferable(pageItem);
		}
		return t;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { SBDataFlavor.pageItemsFlavor };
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

	public Object getTransferData(DataFlavor flavor) throws IOException, UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		// A live unmodifiable view over the map values, in insertion order.
		return Collections.unmodifiableCollection(transferables.values());
	}

}
