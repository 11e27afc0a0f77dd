/*
 * Builds the editor's drag-and-drop handlers once, in the constructor, and keeps them for the
 * getters, so callers always get the same handler instances. The outline and surface handlers
 * report to the given DnDUpdateManager as a transfer listener. Drag action and drag component are
 * pushed to the outline, surface and text handlers together. Enabling is gated by the book-editing
 * permission.
 */
package sb.datatransfer;

import javax.swing.JComponent;

import sb.biz.Permissions;
import sb.ui.editor.Editor;

public class TransferManager {

	private OutlineEditorTransferHandler outlineEditorTransferHandler;
	private SurfaceTransferHandler surfaceTransferHandler;
	private TextTransferHandler textTransferHandler;
	private SBKTransferHandler sbkTransferHandler;
	private SefTransferHandler sefTransferHandler;

	private boolean dnDEnabled;

	public TransferManager(Editor editor, DnDUpdateManager dnDUpdateManager) {
		outlineEditorTransferHandler = new OutlineEditorTransferHandler(editor);
		outlineEditorTransferHandler.addTransferListener(dnDUpdateManager);
		surfaceTransferHandler = new SurfaceTransferHandler(editor);
		surfaceTransferHandler.addTransferListener(dnDUpdateManager);
		textTransferHandler = new TextTransferHandler(editor);
		sbkTransferHandler = new SBKTransferHandler();
		sefTransferHandler = new SefTransferHandler(editor);
		// Runs last because setDnDEnabled uses the outline and surface handlers created above.
		setDnDEnabled(true);
	}

	public OutlineEditorTransferHandler getOutlineEditorTransferHandler() {
		return outlineEditorTransferHandler;
	}

	public SurfaceTransferHandler getSurfaceTransferHandler() {
		return surfaceTransferHandler;
	}

	public TextTransferHandler getTextTransferHandler() {
		return textTransferHandler;
	}

	public SBKTransferHandler getSbkTransferHandler() {
		return sbkTransferHandler;
	}

	public SefTransferHandler getSefTransferHandler() {
		return sefTransferHandler;
	}

	/**
	 * Without book-editing permission, both drag handlers are switched off and the flag is cleared
	 * whatever is requested; the text, SBK and SEF handlers are not touched here.
	 */
	public void setDnDEnabled(boolean enabled) {
		if (Permissions.isBookEditingAllowed()) {
			outlineEditorTransferHandler.setDnDEnabled(enabled);
			surfaceTransferHandler.setDnDEnabled(enabled);
			dnDEnabled = enabled;
		} else {
			outlineEditorTransferHandler.setDnDEnabled(false);
			surfaceTransferHandler.setDnDEnabled(false);
			dnDEnabled = false;
		}

	}

	/**
	 * Checks the permission again on every call, so a permission lost after setDnDEnabled(true)
	 * still reads as disabled.
	 */
	public boolean isDnDEnabled() {
		return Permissions.isBookEditingAllowed() && dnDEnabled; 
	}
	
	public void setDragAction(int action) {
		outlineEditorTransferHandler.setDragAction(action);
		surfaceTransferHandler.setDragAction(action);
		textTransferHandler.setDragAction(action);
	}

	public void setDragComponent(JComponent comp) {
		outlineEditorTransferHandler.setDragComponent(comp);
		surfaceTransferHandler.setDragComponent(comp);
		textTransferHandler.setDragComponent(comp);
	}



}
