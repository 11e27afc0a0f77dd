package sb.datatransfer;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.undo.AbstractUndoableEdit;

import sb.biz.DrmManager;

import sb.datatransfer.event.TransferEvent;
import sb.datatransfer.event.TransferEventListener;
import sb.editor.comp.SurfaceComponent;
import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.link.LinkChainChangeEdit;
import sb.util.SBDocument;
import sb.util.XmlMarkupUtil;

/**
 * Base of the editor's transfer handlers: it keeps the state of the drag in progress (the
 * dragged component, the action, where the drag started and where it was dropped), reports
 * transfer events to its listeners, and can be switched off.
 */
public abstract class SBTransferHandler extends TransferHandler {

	protected final Editor editor;

	private final List<TransferEventListener> listeners = new ArrayList<TransferEventListener>();

	private boolean dnDEnabled = true;

	/**
	 * NONE until a drag starts; resetHandler puts it back.
	 */
	private int dragAction = NONE;

	private Component dragComponent;

	/** Where the drag started, in the dragged component. */
	private Point dragPoint;

	/** Where the drop happened: on the surface for surface components, else in the target. */
	private Point dropPoint;

	protected SBTransferHandler(Editor editor) {
		this.editor = editor;
	}

	public void addTransferListener(TransferEventListener listener) {
		listeners.add(listener);
	}

	public void removeTransferListener(TransferEventListener listener) {
		listeners.remove(listener);
	}

	protected void fireTransferEvent(TransferEvent event) {
		// Iterates over a copy, so a listener may add or remove listeners while being told.
		for (TransferEventListener listener : new ArrayList<TransferEventListener>(listeners)) {
			listener.transvering(event);
		}
	}

	public boolean isDnDEnabled() {
		return dnDEnabled;
	}

	public void setDnDEnabled(boolean dnDEnabled) {
		this.dnDEnabled = dnDEnabled;
	}

	public int getDragAction() {
		return dragAction;
	}

	public void setDragAction(int dragAction) {
		this.dragAction = dragAction;
	}

	public Component getDragComponent() {
		return dragComponent;
	}

	public void setDragComponent(Component dragComponent) {
		this.dragComponent = dragComponent;
	}

	public Point getDragPoint() {
		return dragPoint;
	}

	public Point getDropPoint() {
		return dropPoint;
	}

	public void setDropPoint(Point dropPoint) {
		this.dropPoint = dropPoint;
	}

	/**
	 * Forgets the finished drag.
	 */
	public void resetHandler() {
		dragComponent = null;
		dragPoint = null;
		dropPoint = null;
		dragAction = NONE;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Every component with this handler offers copy and move; link is not offered.
		return COPY_OR_MOVE;
	}

	/**
	 * Starts a drag of the component, remembering what is dragged and how.
	 */
	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		// While disabled no drag starts, and the Swing export is not called.
		if (!dnDEnabled) {
			return;
		}
		// A drag component set before the export is kept; resetHandler clears it.
		if (dragComponent == null) {
			dragComponent = comp;
		}
		dragAction = action;
		// Only a mouse gives a start point; other input leaves dragPoint as it was.
		if (e instanceof MouseEvent) {
			dragPoint = ((MouseEvent) e).getPoint();
		}
		super.exportAsDrag(comp, e, action);
	}

	@Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// Accepts any flavor while enabled and bound to an editor; subclasses narrow this.
		return dnDEnabled && editor != null;
	}

	/**
	 * The common checks before an import; subclasses do the import itself.
	 */
	@Override
	public boolean importData(JComponent comp, Transferable t) {
		// Imports nothing itself: true only means the common checks passed.
		return dnDEnabled && editor != null;
	}

	/**
	 * Whether the open book may not be changed.
	 */
	protected boolean isBookRestricted() {
		Selnovik book = editor.getActiveBook();
		// With no open book nothing is restricted; otherwise DrmManager decides.
		return book != null && !DrmManager.isEditable(book);
	}

	/**
	 * The keywords and web links of the open book marked in the dropped item's texts. On a table
	 * top, which has no book, the marks are taken out of the texts.
	 *
	 * @param surface the surface dropped on, or null
	 */
	protected List<TextItem> checkForTextItems(Thingy thingy, Surface surface) {
		List<TextItem> items = new ArrayList<TextItem>();
		Collection<TextThingy> texts = new ArrayList<TextThingy>();
		if (thingy instanceof GroupThingy) {
			texts.addAll(((GroupThingy) thingy).getAllTextThingies());
		} else if (thingy instanceof TextThingy) {
			texts.add((TextThingy) thingy);
		}
		// Any other kind of thingy gives no texts and an empty result.
		Selnovik book = editor.getActiveBook();
		for (TextThingy text : texts) {
			String data = text.getDataAsString();
			// Empty or missing data cannot hold marks.
			if (data == null || data.length() == 0) {
				continue;
			}
			SBDocument doc = XmlMarkupUtil.parseDocument(data);
			List<Element> tags = doc.getTextItemsInSelection(0, doc.getLength());
			if (tags.isEmpty()) {
				continue;
			}
			for (Element tag : tags) {
				try {
					String value = doc.getTextForTextItem(tag);
					// With no book every item is null, so marks are still found but none kept. A
					// mark with the SBKW attribute is a keyword, any other a web link.
					TextItem item = book == null ? null : tag.getAttributes().isDefined(SBDocument.SBKW)
							? book.getKeywordByText(value) : book.getWeblinkByText(value);
					// Each item once, in the order first found, though it may be marked in several
					// texts.
					if (item != null && !items.contains(item)) {
						items.add(item);
					}
				} catch (BadLocationException e) {
					throw new UIException(e);
				}
			}
			if (surface instanceof TableTopSurface) {
				// Every mark was looked up in the loop above, before the document is changed here.
				for (Element tag : tags) {
					SBDocument.removeTextItems(doc, tag.getStartOffset(), tag.getEndOffset(), tag.getStartOffset());
				}
				// The text with its marks taken out replaces the thingy's data.
				text.setData(XmlMarkupUtil.writeMarkup(doc));
			}
		}
		return items;
	}

	/**
	 * Puts the dropped copy of a linked text box in its place: a moved box that stays in reach of
	 * its chain takes the original's place there; otherwise the copy stands alone, and a copy of
	 * a box inside a chain starts empty, since a chain's text is kept by its top.
	 */
	protected void handleLinkedObject(TextThingy originalThingy, TextThingy thingy, boolean breakLinks) {
		// The copy loses the links it was copied with, so it never shares the original's chain.
		thingy.setLinkParent(null);
		thingy.setLinkChild(null);
		if (!originalThingy.isLinked()) {
			return;
		}
		if (getDragAction() == MOVE && !breakLinks) {
			LinkChainChangeEdit edit = new LinkChainChangeEdit(editor.getSurfaceManager(), originalThingy, thingy);
			edit.doEdit();
			// With no active undo manager the chain change is still made, only not undoable.
			BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
			if (manager != null) {
				manager.addCached(edit);
			}
		} else if (originalThingy.getLinkParent() != null) {
			// A copy of a box with a link parent, below the top of its chain, starts empty; a copy
			// of the top keeps its text.
			thingy.setData("");
		}
	}

	/**
	 * Records, with the drop, the repeat pattern the dropped copy of a repeating item was given,
	 * so undoing the drop takes the pattern off the book again.
	 */
	protected void handleRepeatingEdit(Page page, Thingy originalThingy, Thingy thingy, List<TextItem> deletedTextItems) {
		final ThingyRepeatPattern pattern = thingy.getThingyRepeatPattern();
		BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
		if (pattern == null || manager == null || page == null || page.getBooklet() == null) {
			return;
		}
		final Booklet booklet = page.getBooklet();
		manager.addCached(new AbstractUndoableEdit() {
			@Override
			public void undo() {
				// super.undo and super.redo throw when the edit cannot be undone or redone, so
				// they run before the pattern is touched.
				super.undo();
				pattern.getBook().removeThingyRepeatPattern(pattern);
			}

			@Override
			public void redo() {
				super.redo();
				booklet.addRepeatPattern(pattern);
			}
		});
	}

	/**
	 * Drop target of the editor's components: it asks the component's transfer handler whether
	 * the dragged data can go there, and on a drop hands the handler the drop place and action
	 * before the data.
	 */
	public static class SBDropTarget extends DropTarget {

		private final Editor editor;

		private final JComponent target;

		public SBDropTarget(Editor editor, JComponent target) {
			// Copy, move and link are accepted and the target is active at once. No listener is
			// given, since the drag methods are overridden here.
			super(target, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, null, true);
			this.editor = editor;
			this.target = target;
		}

		private boolean canImport(DataFlavor[] flavors) {
			TransferHandler handler = target.getTransferHandler();
			// Drops are refused while the editor's transfer manager has drag and drop off,
			// whatever the handler says.
			return editor.getTransferManager().isDnDEnabled() && handler != null
					&& handler.canImport(target, flavors);
		}

		private void check(DropTargetDragEvent dtde) {
			if (canImport(dtde.getCurrentDataFlavors())) {
				dtde.acceptDrag(dtde.getDropAction());
			} else {
				dtde.rejectDrag();
			}
		}

		/**
		 * synchronized, as the DropTarget methods it overrides are.
		 */
		@Override
		public synchronized void dragEnter(DropTargetDragEvent dtde) {
			check(dtde);
		}

		@Override
		public synchronized void dragOver(DropTargetDragEvent dtde) {
			check(dtde);
		}

		@Override
		public synchronized void dropActionChanged(DropTargetDragEvent dtde) {
			// A change of action during the drag, such as copy to move, is checked again.
			check(dtde);
		}

		@Override
		public synchronized void drop(DropTargetDropEvent dtde) {
			// Checked again at the drop; a rejected drop is never accepted.
			if (!canImport(dtde.getCurrentDataFlavors())) {
				dtde.rejectDrop();
				return;
			}
			TransferHandler handler = target.getTransferHandler();
			if (handler instanceof SBTransferHandler) {
				SBTransferHandler sbHandler = (SBTransferHandler) handler;
				Point p = dtde.getLocation();
				// A drop on a surface component that is not the surface itself is moved into
				// surface coordinates: (10, 10) in a component placed at (100, 50) on the surface
				// becomes (110, 60).
				if (!(target instanceof Surface) && target instanceof SurfaceComponent
						&& ((SurfaceComponent) target).getSurface() != null) {
					p = SwingUtilities.convertPoint(target, p, (Component) ((SurfaceComponent) target).getSurface());
				}
				// Set before importData, so the import can use the drop place and the final
				// action.
				sbHandler.setDropPoint(p);
				sbHandler.setDragAction(dtde.getDropAction());
			}
			// Other handlers import without the drop place or action.
			dtde.acceptDrop(dtde.getDropAction());
			dtde.dropComplete(handler.importData(target, dtde.getTransferable()));
		}
	}
}
