package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

import sb.editor.comp.ImageBox;
import sb.model.ImageThingy;

/**
 * A picture box; on the system clipboard it goes as its image, so other programs can paste it.
 */
public class ImageboxTransferable extends SBTransferable {

	public ImageboxTransferable(ImageThingy imageThingy) {
		super(imageThingy);
	}

	/**
	 * The picture as an image, or an empty text for an empty box.
	 */
	public Transferable getTransferableForSystemClipboard() {
		// The image is read once, here; the returned transferable keeps this image.
		final BufferedImage image = ImageBox.getBackingImage((ImageThingy) pageItem);
		if (image == null) {
			// An empty box has no image, so it goes as empty text instead.
			return new StringSelection("");
		}
		// Offers imageFlavor alone; any other flavor throws.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return image;
			}
		};
	}
}
