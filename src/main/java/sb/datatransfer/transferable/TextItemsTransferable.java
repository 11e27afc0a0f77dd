package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import sb.datatransfer.SBDataFlavor;
import sb.model.CuttableItem;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.util.SBDocument;

/**
 * Adds copies of the keywords and weblinks referenced in the text to the single page item flavor.
 */
public abstract class TextItemsTransferable extends SBTransferable {

	/**
	 * The nearest <code>Selnovik</code> ancestor to the <code>PageItem</code>
	 * instance.
	 */
	protected Selnovik selnovik;

	/**
	 * Set of copies of the referenced <code>TextItem</code> instances.
	 */
	protected Set<TextItem> textItems;

	protected TextItemsTransferable(Selnovik selnovik, CuttableItem pageItem) {
		super(pageItem);

		// The LinkedHashSet keeps discovery order and drops duplicates only when the copies count
		// as equal.
		this.textItems = new LinkedHashSet<TextItem>(0);
		this.selnovik = selnovik;
	}

	protected void fillExtendedContent(SBDocument doc) {

		// Without a selnovik no keyword or weblink can be looked up, so the set stays empty.
		if (this.selnovik == null) {
			return;
		}

		List<Element> tags = doc.getElementsWithAttr("sbkw");
		if (tags.size() > 0) {
			for (Element tag : tags) {
				try {
					String value = doc.getTextForTextItem(tag);
					// Tags are matched by the text they cover, not by their id. Text with no
					// keyword of that name is skipped.
					TextItem textItem = this.selnovik.getKeywordByName(value);
					if (textItem != null) {
						textItems.add(((Keyword) textItem).createCopy(this.selnovik));
					}
				} catch (BadLocationException ble) {
					// nop
				}
			}
		}

		tags = doc.getElementsWithAttr("sbwl");
		if (tags.size() > 0) {
			for (Element tag : tags) {
				try {
					String value = doc.getTextForTextItem(tag);
					TextItem textItem = this.selnovik.getWeblinkByText(value);
					if (textItem != null) {
						textItems.add(((Weblink) textItem).createCopy(this.selnovik));
					}
				} catch (BadLocationException ble) {
					// nop
				}
			}
		}

	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dataFlovors = super.getTransferDataFlavors();
		DataFlavor[] newDataFlavors = new DataFlavor[dataFlovors.length + 1];

		System.arraycopy(dataFlovors, 0, newDataFlavors, 0, dataFlovors.length);

		// The text items flavor goes last, after the page item flavor.
		newDataFlavors[newDataFlavors.length - 1] = SBDataFlavor.textItemsFlavor;

		return newDataFlavors;
	}

	/**
	 * Returns the text items for the text items flavor, otherwise delegates to
	 * the superclass.
	 * 
	 * @param flavor DataFlavor
	 * @throws UnsupportedFlavorException
	 * @throws IOException
	 * @return Object
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// This returns the live set, not a copy.
		if (SBDataFlavor.textItemsFlavor.equals(flavor)) { return this.textItems; }
		return super.getTransferData(flavor);
	}

}
