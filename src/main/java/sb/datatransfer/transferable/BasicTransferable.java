/*
 * Builds the flavor list afresh on each call: the subclass's richer flavors first, then the three
 * HTML flavors if htmlData is set, then the three plain flavors and stringFlavor if plainData is
 * set. getTransferData serves richer flavors through the subclass hooks, which must be overridden
 * together. For any other flavor it picks HTML or plain text, then wraps it to match the flavor's
 * representation class.
 */
package sb.datatransfer.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text transferable offering, in order of preference, a subclass's richer flavors, HTML and
 * plain text, each as a String, a Reader or a stream.
 */
public class BasicTransferable implements Transferable {

	protected String plainData;

	protected String htmlData;

	/**
	 * Each MIME type yields three flavors: a String, a Reader and a unicode InputStream.
	 */
	private static final DataFlavor[] HTML_FLAVORS = flavors("text/html");

	private static final DataFlavor[] PLAIN_FLAVORS = flavors("text/plain");

	public BasicTransferable(String plainData, String htmlData) {
		this.plainData = plainData;
		this.htmlData = htmlData;
	}

	private static DataFlavor[] flavors(String mime) {
		try {
			return new DataFlavor[] { new DataFlavor(mime + ";class=java.lang.String"),
					new DataFlavor(mime + ";class=java.io.Reader"),
					new DataFlavor(mime + ";charset=unicode;class=java.io.InputStream") };
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked so the static fields can be set with this call.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Flavors richer than HTML, or null.
	 */
	protected DataFlavor[] getRicherFlavors() {
		return null;
	}

	/**
	 * The data for one of the richer flavors.
	 */
	protected Object getRicherData(DataFlavor flavor) throws UnsupportedFlavorException {
		return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		List<DataFlavor> all = new ArrayList<DataFlavor>();
		DataFlavor[] richer = getRicherFlavors();
		if (richer != null) {
			all.addAll(Arrays.asList(richer));
		}
		if (htmlData != null) {
			all.addAll(Arrays.asList(HTML_FLAVORS));
		}
		if (plainData != null) {
			all.addAll(Arrays.asList(PLAIN_FLAVORS));
			// Lets a caller asking for the generic Java string flavor get the plain text too.
			all.add(DataFlavor.stringFlavor);
		}
		return all.toArray(new DataFlavor[all.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Support follows which texts are non-null at the time of the call.
		return Arrays.asList(getTransferDataFlavors()).contains(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		DataFlavor[] richer = getRicherFlavors();
		if (richer != null && Arrays.asList(richer).contains(flavor)) {
			return getRicherData(flavor);
		}
		String data = null;
		if (htmlData != null && Arrays.asList(HTML_FLAVORS).contains(flavor)) {
			data = htmlData;
		} else if (plainData != null
				&& (Arrays.asList(PLAIN_FLAVORS).contains(flavor) || DataFlavor.stringFlavor.equals(flavor))) {
			data = plainData;
		}
		// Reached when the needed text is null, for example an HTML flavor asked for while
		// htmlData is null.
		if (data == null) {
			throw new UnsupportedFlavorException(flavor);
		}
		Class<?> rep = flavor.getRepresentationClass();
		if (rep == String.class) {
			return data;
		} else if (rep == java.io.Reader.class) {
			return new StringReader(data);
		}
		// The only other representation class on offer is the InputStream one; stringFlavor has
		// String and returns at the check above.
		return new StringBufferInputStream(data);
	}
}
