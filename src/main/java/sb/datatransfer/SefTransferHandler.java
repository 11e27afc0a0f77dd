package sb.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.ui.lb.LibraryBrowser;

/**
 * Our implementation of the TransferHandler to handle drop of SEF file into SBK
 * editor.
 * 
 * 
 */
public class SefTransferHandler extends TransferHandler {
	/**
	 * The <code>Component</code> that receives the dropped files
	 */
	private Component parent;

	/**
	 * Creates a new <code>SefTransferHandler</code> instance. W/o specified
	 * parent transfer does nothing.
	 * 
	 * @param parent
	 *            the <code>Component</code> that holds this transfer handler
	 */
	public SefTransferHandler(Component parent) {
		this.parent = parent;
	}

	/**
	 * Returns true if we support at least one of the data flavors. Does not
	 * check the flavors content status, since we may only want to copy content
	 * into this component or only copy it out.
	 * 
	 * @param transferFlavors
	 *            DataFlavor[]
	 * @param comp
	 *            JComponent
	 * @return boolean
	 */
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// Any one supported flavor is enough, so a transfer offering both a file list and a URI
		// list is accepted on the first match. A null array would throw here.
		for (DataFlavor flavor : transferFlavors) {
			if (flavor.equals(DataFlavor.javaFileListFlavor)
					|| flavor.equals(SBDataFlavor.uriListFlavor)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * If content can be imported, filter out SEF files and import them into
	 * the parent (a <code>LibraryBrowser</code> or an <code>Editor</code>).
	 * 
	 * @param comp
	 *            JComponent
	 * @param t
	 *            Transferable
	 * @return boolean
	 */
	public boolean importData(JComponent comp, Transferable t) {
		try {
			if (Util.isFilesInContent(t)) {
				List<File> files = Util.convertToFiles(t);
				List<File> sefFiles = new ArrayList<File>();

				for (File file : files) {
					if (MimeType.SEF.isTypeOf(file)) {
						sefFiles.add(file);
					}
				}

				// Nothing is imported when no dropped file is a SEF file or when there is no
				// parent. Returning false then tells Swing the drop was not taken.
				if ((sefFiles.size() > 0) && (parent != null)) {
					if (parent instanceof LibraryBrowser) {
						((LibraryBrowser) parent).importSEF(sefFiles);
					} else {
						// Any parent that is not a LibraryBrowser must be an Editor, otherwise
						// this cast throws and the catch below turns the drop into a false return.
						new SefImportTask((Editor) parent, sefFiles).start();
					}
					return true;
				}
			}

		} catch (Exception e) {
			// Any failure while reading or importing is logged and reported as a rejected drop
			// rather than passed to Swing.
			Logger.getLogger(getClass()).error("", e);
		}

		return false;
	}
}
