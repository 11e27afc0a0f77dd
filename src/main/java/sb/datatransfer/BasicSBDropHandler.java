/*
 * Checks on each drag entry and move whether the component's transfer handler can take the offered
 * data flavors, and on a drop passes the transferable to that handler. The drag and the drop use
 * the same test.
 */
package sb.datatransfer;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drop listener that hands files or text dropped on a component (key files, books) to the
 * component's own transfer handler.
 */
public class BasicSBDropHandler extends DropTargetAdapter {

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		check(dtde);
	}

	private void check(DropTargetDragEvent dtde) {
		// The cast requires the listener to be attached to a Swing component.
		JComponent c = (JComponent) dtde.getDropTargetContext().getComponent();
		TransferHandler handler = c.getTransferHandler();
		if (handler != null && handler.canImport(c, dtde.getCurrentDataFlavors())) {
			dtde.acceptDrag(dtde.getDropAction());
		} else {
			dtde.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent dtde) {
		JComponent c = (JComponent) dtde.getDropTargetContext().getComponent();
		TransferHandler handler = c.getTransferHandler();
		if (handler == null || !handler.canImport(c, dtde.getCurrentDataFlavors())) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(dtde.getDropAction());
		// The drop is accepted before the import, and dropComplete reports whether the handler's
		// import succeeded.
		dtde.dropComplete(handler.importData(c, dtde.getTransferable()));
	}
}
