package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;

import org.apache.log4j.Logger;

import sb.datatransfer.SBDataFlavor;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.ChainEditorPane;
import sb.editor.comp.TextboxPane;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.ui.text.view.Chain;
import sb.ui.textbox.Textbox;
import sb.util.SBDocument;
import sb.util.XmlMarkupUtil;

/**
 * This class is our implementation of the Transferable interface for text
 * components. It extends BasicTransferable and adds richer flavors and the
 * text items flavor.
 * 
 * 
 */
public class TextTransferable extends BasicTransferable {

	/**
	 * Holds the status of initial selection start position when dragging
	 * started.
	 */
	protected Position startPos;

	/**
	 * Holds the status of initial selection end position when dragging started.
	 */
	protected Position endPos;

	/**
	 * Holds the status of initial mime type when dragging started.
	 */
	protected String mimeType;

	/**
	 * Holds the rich text obtained from drag component
	 */
	protected String richText;

	/**
	 * Holds the status of initial drag component when dragging started.
	 */
	protected JTextComponent textComponent;

	/**
	 * Holds the drag action (as defined in java.awt.dnd.DnDConstants).
	 */
	protected int dragAction = 0;

	/**
	 * Copies of keywords and weblinks found in the dragged component. Raw list of TextItem.
	 */
	protected List textItems;


	/**
	 * Constructs a new instance of TextTransferable using specified
	 * <code>TextComponent</code>.
	 * 
	 * @param textComponent the Editor containing the selected text
	 */
	public TextTransferable(JTextComponent textComponent, int start, int end, int dragAction) {
		// Both plain and HTML data are filled in below.
		super(null, null);

		this.textItems = new ArrayList(0);

		this.textComponent = textComponent;
		this.dragAction = dragAction;
		Document doc = textComponent.getDocument();
		try {
			// these are here to handle position changes induced by the
			// transfer itself.
			startPos = doc.createPosition(start);
			endPos = doc.createPosition(end);
			// Plain text comes from the component's current selection, not from start and end.
			plainData = textComponent.getSelectedText();

			// A plain text component stops here, leaving the richer data and text items empty.
			if (!(textComponent instanceof JEditorPane)) { return; }

			// rich text

			JEditorPane ep = (JEditorPane) textComponent;

			mimeType = ep.getContentType();
			// For plain content types only plainData is set and no text items are collected.
			if (!(mimeType.startsWith("text/plain"))) {

				// The character count is only an initial buffer size.
				StringWriter sw = new StringWriter(endPos.getOffset() - startPos.getOffset());

				// getSelectedText uses getSelectionStart and getSelectionEnd, and
				// neither are smart enough to check for inversion so use start and
				// end directly.

				ep.getEditorKit().write(sw, doc, startPos.getOffset(), endPos.getOffset() - startPos.getOffset());

				// HTML goes to the base class html data. Any other type, such as the app's own
				// markup, is kept as richText.
				if (mimeType.startsWith("text/html")) {
					htmlData = sw.toString();
				} else {
					richText = sw.toString();
				}

				// add only if the textComponent has text items marks
				// (it is a instance of BaseTextboxEditorPane)
				if (textComponent instanceof BaseTextboxEditorPane) {
					fillExtendedContent((BaseTextboxEditorPane) textComponent);
				}


			}

		} catch (BadLocationException ble) {
			// A failure leaves the fields set so far in place and the rest null. No error reaches
			// the caller.
			Logger.getLogger(getClass()).debug("", ble);
		} catch (IOException ioe) {
			Logger.getLogger(getClass()).debug("", ioe);
		}
	}


	/**
	 * Removes the initially selected text from the drag component.
	 */
	public void removeText() {
		// Only remove if a selection was made!
		if (startPos != null && endPos != null && startPos.getOffset() != endPos.getOffset()) {

			Chain chain = null;
			Document doc = null;

			try {
				// First prepare for selection removal
				if (textComponent instanceof ChainEditorPane) {
					ChainEditorPane editor = (ChainEditorPane) textComponent;
					chain = editor.getChain();
					// Caret updates and navigation are paused so the removal does not move focus
					// between chained panes part way through.
					chain.setIgnoreCaretUpdate(true);
					chain.setNavigationEnabled(false);
				}

				doc = textComponent.getDocument();

				if (doc instanceof SBDocument) {
					((SBDocument) doc).setListenersEnabled(false);
				}

				// Now remove text.
				doc.remove(startPos.getOffset(), endPos.getOffset() - startPos.getOffset());

			} catch (BadLocationException e) {
				Logger.getLogger(getClass()).debug("", e);
			} finally {
				if (doc instanceof SBDocument) {
					((SBDocument) doc).setListenersEnabled(true);
				}

				// Must update regardless if a remove happened!
				if (chain != null) {
					// The chain is rebuilt and unpaused whether or not the removal worked.
					chain.updateChain();
					chain.setIgnoreCaretUpdate(false);
					chain.setNavigationEnabled(true);
				}
			}
		}
	}


	protected DataFlavor[] getRicherFlavors() {

		// Null means there are no richer flavors, since the data is plain or HTML.
		if (richText == null) { return null; }


		try {
			DataFlavor[] flavors = new DataFlavor[3];
			// The three flavors share the mime type and differ only in class, matching the cases
			// in getRicherData.
			flavors[0] = new DataFlavor(mimeType + ";class=java.lang.String");
			flavors[1] = new DataFlavor(mimeType + ";class=java.io.Reader");
			flavors[2] = new DataFlavor(mimeType + ";class=java.io.InputStream;charset=unicode");
			return flavors;

		} catch (ClassNotFoundException cle) {
			// can't happen for the cases we construct
		}

		return null;
	}


	/**
	 * Check if flavor is one of the known richer flavors and if so returns the
	 * appropriate representation class. The representation classes in order of
	 * preference are String, Reader, and InputStream
	 */
	protected Object getRicherData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (richText == null) { return null; }


		// The ids are rewritten on every call, so each request during a copy gets new random ids.
		String buff = updateTextItemsIds(richText);
		if (String.class.equals(flavor.getRepresentationClass())) {
			return buff;
		} else if (Reader.class.equals(flavor.getRepresentationClass())) {
			return new StringReader(buff);
		} else if (InputStream.class.equals(flavor.getRepresentationClass())) {
			// StringBufferInputStream keeps only the low byte of each char, so text outside
			// Latin-1 changes in the stream.
			return new StringBufferInputStream(buff);
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}


	/**
	 * Updates the value of all text items IDs in the specified
	 * <code>string</code> when the drag action is a copy, so that the copied
	 * text items do not share IDs with the original ones. All elements of the
	 * same keyword or weblink get one new random ID.
	 * 
	 * @param sbml a <code>String</code> instance
	 * @return a new <code>String</code>instance with updated text items IDs
	 */
	protected String updateTextItemsIds(String sbml) {
		// Moves keep the original ids, since the source text goes away.
		if (dragAction != DnDConstants.ACTION_COPY) { return sbml; }
		
		try {
			SBDocument doc = XmlMarkupUtil.parseDocument(sbml);
			List<Element> elements = doc.getTextItemsInSelection(0, doc.getLength());
			if (elements.isEmpty()) { return sbml; }
	
			// for each text item find all elements with the same
			// sbkw or sbwl value
			Map<String, List<Element>> textItemsMap = new HashMap<String, List<Element>>();
			for (Element element : elements) {
				// An element without sbkw is taken to be a weblink. Its sbwl value then becomes
				// the group key.
				String id = (String) (element.getAttributes().isDefined("sbkw") ? element.getAttributes()
						.getAttribute("sbkw") : element.getAttributes().getAttribute("sbwl"));
				

				List<Element> tags = textItemsMap.get(id);
				if (tags == null) {
					tags = new LinkedList<Element>();
					textItemsMap.put(id, tags);
				}
				tags.add(element);
			}

			for (Map.Entry<String, List<Element>> entry : textItemsMap.entrySet()) {
				List<Element> tags = entry.getValue();
				
				// Example: three elements sharing sbkw "k1" all get the same new value such as
				// "0.4821…", so they still belong together.
				String id = String.valueOf(Math.random());
				
			    for (Element element : tags) {
					MutableAttributeSet attrs = new SimpleAttributeSet(element.getAttributes());
					String type = attrs.isDefined("sbkw") ? "sbkw" : "sbwl";
					// Both the type attribute and "id" are set to the new value. The last argument
					// replaces the element's whole attribute set.
					attrs.addAttribute(type, id);
					attrs.addAttribute("id", id);
					doc.setCharacterAttributes(element.getStartOffset(), element.getEndOffset()
							- element.getStartOffset(), attrs, true);
			    }
			}
			
			return XmlMarkupUtil.writeMarkup(doc);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("", e);
			// On any failure the unchanged markup is returned, so the drop still works with the
			// old ids.
			return sbml;
		}
	}


	protected void fillExtendedContent(BaseTextboxEditorPane editorPane) {

		// Uses the book of the textbox's own thingy. Without a book nothing is collected.
		Selnovik selnovik = editorPane.getTextbox().getTextThingy().getBook();
		if (selnovik == null) { return; }

		// The whole document is scanned, not just the selection, so items outside the dragged
		// range are included.
		SBDocument doc = (SBDocument) editorPane.getDocument();

		List<Element> tags = doc.getElementsWithAttr("sbkw");
		if (tags.size() > 0) {
			for (Element tag : tags) {
				try {
					String value = doc.getTextForTextItem(tag);
					TextItem textItem = selnovik.getKeywordByName(value);
					if (textItem != null) {
						textItems.add(((Keyword) textItem).createCopy(selnovik));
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
					TextItem textItem = selnovik.getWeblinkByText(value);
					if (textItem != null) {
						textItems.add(((Weblink) textItem).createCopy(selnovik));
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

		// The text items flavor is always offered, even when the list is empty.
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
		// Returns the live list, not a copy.
		if (SBDataFlavor.textItemsFlavor.equals(flavor)) { return this.textItems; }
		return super.getTransferData(flavor);
	}


	public Textbox getTextBox() {
		Textbox textBox = null;
		if (textComponent instanceof BaseTextboxEditorPane) {
			// This checks BaseTextboxEditorPane but casts to TextboxPane, so the cast succeeds
			// only when the pane is also a TextboxPane. Otherwise null is returned.
			textBox = ((TextboxPane) textComponent).getTextbox();
		}
		return textBox;

	}
}
