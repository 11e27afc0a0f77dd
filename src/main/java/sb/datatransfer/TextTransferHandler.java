package sb.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import sb.datatransfer.transferable.TextTransferable;
import sb.editor.comp.TextboxPane;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

/**
 * Drags, drops, copies and pastes text inside and between text boxes: the styled markup when
 * both sides are text boxes, plain text otherwise. Moved text is taken out of its source.
 */
public class TextTransferHandler extends SBTransferHandler {

	public TextTransferHandler(Editor editor) {
		super(editor);
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTextComponent text = (JTextComponent) c;
		int start = text.getSelectionStart();
		int end = text.getSelectionEnd();
		// With nothing selected there is no transferable, so no drag or copy starts.
		if (start == end) {
			return null;
		}
		return new TextTransferable(text, start, end, getDragAction());
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// A finished move takes the text out of the source after the drop inserted it; copies and
		// failed drags leave it.
		if (action == MOVE && data instanceof TextTransferable) {
			((TextTransferable) data).removeText();
			saveText(source);
		}
		// Every export clears the drag state, whatever its outcome.
		resetHandler();
	}

	@Override
	public boolean canImport(JComponent comp, DataFlavor[] flavors) {
		// Read-only or disabled panes take nothing.
		if (!(comp instanceof JTextComponent) || !((JTextComponent) comp).isEditable() || !comp.isEnabled()) {
			return false;
		}
		for (DataFlavor flavor : flavors) {
			if (flavor.equals(DataFlavor.stringFlavor) || isMarkupFlavor((JTextComponent) comp, flavor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts the text at the caret (a drop has already put the caret at the drop place).
	 */
	@Override
	public boolean importData(JComponent comp, Transferable t) {
		if (!canImport(comp, t.getTransferDataFlavors())) {
			return false;
		}
		JTextComponent text = (JTextComponent) comp;
		try {
			DataFlavor markup = null;
			// The last markup flavor offered wins; plain text is used only when none matches the
			// pane's kit.
			for (DataFlavor flavor : t.getTransferDataFlavors()) {
				if (isMarkupFlavor(text, flavor)) {
					markup = flavor;
				}
			}
			if (markup != null) {
				// The selection is deleted first, so the markup goes in at the caret in its place.
				text.replaceSelection("");
				text.getUI().getEditorKit(text).read(new StringReader((String) t.getTransferData(markup)),
						text.getDocument(), text.getCaretPosition());
			} else {
				text.replaceSelection((String) t.getTransferData(DataFlavor.stringFlavor));
			}
		} catch (Exception e) {
			// Unsupported flavors, I/O errors and bad locations all end in an unchecked
			// UIException.
			throw new UIException(e);
		}
		// After every import the pane's text is written back to its thingy.
		saveText(comp);
		return true;
	}

	/**
	 * A string flavor in the markup of the pane's own editor kit.
	 */
	private static boolean isMarkupFlavor(JTextComponent comp, DataFlavor flavor) {
		return flavor.getRepresentationClass() == String.class
				&& flavor.getMimeType().startsWith(comp.getUI().getEditorKit(comp).getContentType());
	}

	private static void saveText(JComponent comp) {
		// Only text box panes are backed by a thingy; other components need no save.
		if (comp instanceof TextboxPane) {
			Textbox textbox = ((TextboxPane) comp).getTextbox();
			if (textbox != null) {
				textbox.saveTextToThingy();
			}
		}
	}
}
