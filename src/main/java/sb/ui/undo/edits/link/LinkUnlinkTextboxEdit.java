package sb.ui.undo.edits.link;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.bundle.LocaleBundle;

/**
 *  Edit that links or unlinks a chain of textboxes.
 *
 */
public class LinkUnlinkTextboxEdit
extends SBAbstractEdit {

	/**
	 *  Reference for the editor.
	 */
	protected final Editor editor;

	/**
	 *  True if we are linking, false if we are unlinking.
	 */
	protected boolean link;

	/**
	 *  The chain being affected by the operation.
	 */
	protected TextThingy[] chain;

	// ---------------------------------------------------------------------------

	/**
	 * Creates a new instance of LinkUnlinkTextboxEdit.
	 * @param ed Reference to the editor of the app.
	 * @param chain The chain being altered.
	 * @param link True, if we are linking, false otherwise.
	 */
	public LinkUnlinkTextboxEdit(Editor ed, TextThingy[] chain, boolean link) {
		super();
		this.editor = ed;
		// The array is copied so later changes to the caller's array do not alter what undo and
		// redo relink; a null chain leaves the field null.
		if (chain != null) {
			// clone the chain
			TextThingy[] newThingies = new TextThingy[chain.length];
			System.arraycopy(chain, 0, newThingies, 0, newThingies.length);
			this.chain = newThingies;
		}
		this.link = link;
	} /* LinkUnlinkTextboxEdit() */

	// ---------------------------------------------------------------------------

	/**
	 *  Undo action.
	 */
	@Override
	public void undo() {
		// Undo applies the opposite of the recorded operation, so an undone link unlinks and an
		// undone unlink relinks.
		if (link) {
			unlink();
		} else {
			link();
		}
		super.undo();
	} /* undo() */

	// ---------------------------------------------------------------------------

	/**
	 *  Redo action.
	 */
	@Override
	public void redo() {
		// Redo repeats the recorded operation as it was first done.
		if (link) {
			link();
		} else {
			unlink();
		}
		super.redo();
	} /* redo() */

	// ---------------------------------------------------------------------------

	/**
	 * Get the presentation name for the change.
	 */
	@Override
	public String getPresentationName() {
		super.getPresentationName();
		// The shared buffer is emptied first, otherwise the formatter would append to the text of
		// the previous call.
		buffer.delete(0, buffer.length());

		// we should format the name depending
		// on if we are linking or unlinking
		if (link) {
			// Linking names the first thingy then the second; unlinking names them in the reverse
			// order, and a missing entry shows as an empty string.
			nameParams[0] = chain != null && chain.length > 0 ? chain[0].getName() : "";
			nameParams[1] = chain != null && chain.length > 1 ? chain[1].getName() : "";
		} else {
			nameParams[0] = chain != null && chain.length > 1 ? chain[1].getName() : "";
			nameParams[1] = chain != null && chain.length > 0 ? chain[0].getName() : "";
		}
		nameFormatter.format(nameParams, buffer, position);
		return buffer.toString();
	} /* getPresentationName() */

	// ---------------------------------------------------------------------------

	/**
	 * Initialize the presentation variables.
	 */
	@Override
	protected void initPresentation() {
		super.initPresentation();
		// The formatter is built once; the link flag picks the message, and the flag is never
		// changed after construction.
		if (nameFormatter == null) {
			if (link) {
				nameFormatter = new MessageFormat(
					LocaleBundle.loadText("sb.ui.undo.edits.link.LinkUnlinkTextboxEdit.LinkName")
				);
			} else {
				nameFormatter = new MessageFormat(
					LocaleBundle.loadText("sb.ui.undo.edits.link.LinkUnlinkTextboxEdit.UnlinkName")
				);
			}
			nameParams = new Object[2];
		}
	} /* initPresentation() */
	
	// ---------------------------------------------------------------------------

	/**
	 *  Link the chain.
	 */
	protected void link() {
		// loop through the chain
		TextEditsManager.ignoreDeleteEdits = true;
		// Each neighbouring pair is joined in both directions, so a chain of three makes two
		// links; a chain shorter than two makes none.
		for (int i = 0; i < chain.length - 1; i++) {
			// grab the current thingy and the next,
			// link them up
			TextThingy current = chain[i];
			TextThingy next = chain[i + 1];

			current.setLinkChild(next);
			next.setLinkParent(current);
		}

		// get the surface textbox from the first component
		Textbox textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent(chain[0]);
		// When the first thingy has no rendered textbox, the surface chain is rebuilt from the
		// second one, which needs at least two entries.
		if (textbox == null) {
			// couldn't find the textbox, so get the textbox from the next thingy
			textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent(chain[1]);
			if (textbox != null) {
				Surface surf = textbox.getSurface();
				if (surf != null) {
					surf.getSurfaceLinkManager().buildChain(textbox);
				}
			}
		} else {
			// found the textbox of the first link
			// rebuild from there
			Surface surf = textbox.getSurface();
			if (surf != null) {
				surf.getSurfaceLinkManager().buildChain(textbox);
			}
		}
		// Autofill availability is recomputed because linking changes which selected thingy has a
		// link child.
		checkAutofillAvailable();

		editor.getSelectionProcessor().configureLinking();
		editor.repaint();

		// the selection can be messed up when an undo happens
		// the selection itself is okay, but the highlighting gets removed
		TextEditsManager.ignoreDeleteEdits = false;
		// The toolbar reset is queued on the event thread so it runs after the current undo or
		// redo has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editor.getFormattingToolBar().setCharacterAttributes(null);
			}
		});
	} /* link() */

	// ---------------------------------------------------------------------------

	/**
	 *  Unlink the chain
	 */
	protected void unlink() {
		// we need to turn to the page of the chain
		// otherwise we will not be able to get the renderedcomponent
		editor.getPagesHandler().turn(chain[0]);
		// Turning to the page first lets the surface manager return the rendered textbox of the
		// first thingy.
		Textbox textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent(chain[0]);
		// Without a rendered textbox, only the model link between the first two thingies is cut.
		if (textbox == null) {
			chain[0].setLinkChild(null);
			chain[1].setLinkParent(null);
		} else {
			textbox.unlink(false);
			// Once the textbox is unlinked, the cache of the active undo manager is cleared.
			editor.getEditorUndoManager().getActiveManager().clearCache();
			editor.repaint();
			// we need to reset this flag
			Textbox.linkFlag = false;
		}

		editor.getSelectionProcessor().configureLinking();
		checkAutofillAvailable();
	} /* unlink() */

	// ---------------------------------------------------------------------------

	/**
	 *  Checks if there is a valid chain to autofill. If yes,
	 *  then it makes the autofill chain action enabled.
	 */
	protected void checkAutofillAvailable() {
		// The action starts disabled and is enabled only when every condition below holds.
		editor.getActionManager().getAutofillChainAction().setEnabled(false);

		// first check if there is only one thing selected
		if (editor.getSelectionModel().size() == 1 &&
				editor.getSelectionModel().get(0) instanceof TextThingy) {
			TextThingy thingy = (TextThingy)editor.getSelectionModel().get(0);

			// regular restrictions on autofilling
			if (!thingy.isRepeating() && thingy.getPage().getPageType().isContentTypePage() &&
					thingy.getLinkChild() == null) {
				editor.getActionManager().getAutofillChainAction().setEnabled(true);
			}
		}
	} /* checkAutofillAvailable() */

	// ---------------------------------------------------------------------------

	/**
	 *  Returns the array of thingies in the chain.
	 *  
	 * @return Returns the array of thingies in the chain.
	 */
	public TextThingy[] getChain() {
		// The stored copy is returned as is, so callers share it with this edit.
		return chain;
	} /* getChain() */

	// ---------------------------------------------------------------------------
} /* class LinkUnlinkTextboxEdit */
