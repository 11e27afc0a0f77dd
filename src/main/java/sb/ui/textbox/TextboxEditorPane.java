/*
 * Text pane for one Textbox that handles its own focus, mouse and motion events. Gaining focus
 * makes its textbox the editor's active one. It then enables alignment, justify, cut/copy and
 * formatting depending on view mode, owning book and DRM editability. Losing focus commits text
 * edits, refreshes repeating textboxes and disables those actions again. Clicks select whole
 * paragraphs on triple click, end keyword/weblink tab editing and complete a pending link.
 * Hovering and moving switch between link cursors while a link is being made.
 */
package sb.ui.textbox;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.TextBoxMouseListener;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.KeywordTabPane;
import sb.ui.editor.tabpane.WeblinkTabPane;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.Surface;
import sb.util.SBEditorKit;

public class TextboxEditorPane extends BaseTextboxEditorPane implements
		FocusListener, MouseListener, MouseMotionListener {
	/**
	 * Owning textbox, fixed at construction.
	 */
	private Textbox textbox;

	/**
	 * Built for each pane from that pane's own editor.
	 */
	private TextBoxMouseListener listener;

	public TextboxEditorPane(Editor editor, Textbox t) {
		super(editor);
		if (listener == null) {
			listener = new TextBoxMouseListener(editor);
		}
		textbox = t;
		// Both this pane and the TextBoxMouseListener receive mouse and motion events.
		addMouseListener(this);
		addFocusListener(this);
		addMouseMotionListener(this);
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	public Textbox getTextbox() {
		return textbox;
	}

	/**
	 * A request for 200 by 100 produces a 199 by 99 pane.
	 */
	@Override
	public void setSize(int w, int h) {
		// the pane is kept one pixel smaller than requested in each direction
		super.setSize(w - 1, h - 1);
	}

	public void focusGained(FocusEvent fe) {
		// The repaint is deferred and covers the whole surface when one is set, not only the pane.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getSurface() != null) {
					((Component) getSurface()).repaint();
				} else {
					repaint();
				}
			}
		});

		Selnovik selnovik = editor.getActiveBook();

		if (getCursor() == null) {
			setCursor(textCursor);
		}

		editor.setActiveTextbox(textbox);

		TextThingy textThingy = getTextbox().getTextThingy();

		if (editor.isLayoutView()) {
			editor.getSelectionProcessor().configurePageNumbers();

			textbox.repaint();

			// A textbox outside any book gets formatting enabled unconditionally; inside a book it
			// needs DRM editability and an active book.
			if (textbox.getTextThingy().getBook() == null) {
				editor.getActionManager().setAlign(true);
				editor.getActionManager().getJustifyAlign().setEnabled(true);

				editor.getEditorStateManager().setFormattingEnabled(true);
			} else {
				if (DrmManager.isEditable(textbox.getTextThingy())) {
					if (editor.getActiveBook() != null) {
						editor.getActionManager().setAlign(true);
						editor.getActionManager().getJustifyAlign().setEnabled(true);

						editor.getEditorStateManager().setFormattingEnabled(true);
					}
				}
			}

		} else {
			// Outside layout view, cut, copy, alignment and formatting are enabled only for
			// editable content whose book is the active book.
			Selnovik parentSelnovik = textThingy.getBook();
			boolean editable = DrmManager.isEditable(textbox.getTextThingy());
			if (editable && selnovik != null) {
				if (selnovik.equals(parentSelnovik)) {
					editor.getActionManager().getJustifyAlign().setEnabled(true);
					editor.getActionManager().setAlign(true);
					editor.getActionManager().getCut().setEnabled(true);
					editor.getActionManager().getCopy().setEnabled(true);
					editor.getEditorStateManager().setFormattingEnabled(true);
				}
			}
		}

		editor.getTextEditsManager().updateContext(false);

		// The toolbar is loaded with the pane's current input attributes.
		MutableAttributeSet attrs = ((StyledEditorKit) this.getEditorKit())
				.getInputAttributes();
		editor.getFormattingToolBar().setCharacterAttributes(attrs);
		editor.getFormattingToolBar().setParagraphAttributes(attrs);
	}

	public void focusLost(FocusEvent fe) {
		if (getSurface() != null) {
			((Component) getSurface()).repaint();
		} else {
			repaint();
		}

		// The page item is cast to Thingy to check whether it repeats.
		Thingy thingy = (Thingy) textbox.getPageItem();
		if (thingy.isRepeating()) {
			refreshRepeatedTextBox(textbox);
		}

		// Edits are committed on every focus loss, including temporary ones.
		editor.getTextEditsManager().acceptChanges();

		// On a permanent loss, formatting stays enabled only if focus moved into the font size or
		// font name combo editors.
		if (!fe.isTemporary()) {
			Component opp = fe.getOppositeComponent();
			if (opp != editor.getFormattingToolBar().getFontSizeCombo()
					.getEditor().getEditorComponent()
					&& opp != editor.getFormattingToolBar().getFontNameCombo()
							.getEditor().getEditorComponent()) {
				editor.getEditorStateManager().setFormattingEnabled(false);
			}

			if (editor.isLayoutView()) {
				textbox.repaint();

				if (textbox.getTextThingy().getBook() == null) {
					editor.getActionManager().setAlign(false);
				}
			}
		}
		getTextbox().repaint();

		// Justify is disabled on any focus loss, temporary or not.
		editor.getActionManager().getJustifyAlign().setEnabled(false);

		// When no text remains selected, pattern view disables cut and copy, and character
		// attributes are cleared in every view.
		if (!CutCopyUtils.isTextSelected(editor, getTextbox())) {
			if (editor.isPatternView()) {
				editor.getActionManager().getCut().setEnabled(false);
				editor.getActionManager().getCopy().setEnabled(false);
			}

			editor.getFormattingToolBar().setCharacterAttributes(null);
		}

		editor.getFormattingToolBar().resetParagraphAttributes();
	}

	public void mousePressed(MouseEvent e) {
		Logger.getLogger("surface.click").debug(
				getClass() + ".mousePressed " + e.getPoint());
		// Inherited flag, cleared again in mouseReleased.
		isMousePressed = true;
	}

	public void mouseClicked(MouseEvent e) {
		Logger.getLogger("surface.click").debug(
				getClass() + ".mouseClicked " + e.getPoint());

		if (getTextbox() != null) {
			editor.getFindReplaceProcessor().setCurrContent(
					getTextbox().getThingy());
		}
		if (SwingUtilities.isLeftMouseButton(e)) {

			// getEndOffset points past the paragraph's final newline, so a paragraph spanning
			// offsets 10 to 25 selects 10 to 24.
			if (e.getClickCount() == 3) {

				int pos = getCaretPosition();
				Element par = ((StyledDocument) getDocument()).getParagraphElement(pos);
				int startOffset = par.getStartOffset();
				int endOffset = par.getEndOffset() - 1;
				select(startOffset, endOffset);
			}
			KeywordTabPane keywordTabPane = editor.getEditorTabPane().getKeywordPane();
			if (keywordTabPane.isEditing()) {
				keywordTabPane.editingStopped(null);
			}
			WeblinkTabPane webLinkTabPane = editor.getEditorTabPane().getWeblinkPane();
			if (webLinkTabPane.isEditing()) {
				webLinkTabPane.editingStopped(null);
			}
		}

		// A pending link source is linked to this textbox, and the active tool is cleared.
		if (Textbox.getTemptextbox() != null) {
			textbox.link(Textbox.getTemptextbox());
			editor.setActiveTool(null);
		}

		TextThingy th = getTextbox().getTextThingy();

		// A linked child whose start offset lies beyond the document length counts as empty.
		boolean emptyLinked = false;
		if ((th.getLinkParent() != null)
				&& (th.getStartOffset() > getTextbox().getTextPane().getDocument().getLength())) {
			emptyLinked = true;
		}

		SelectionModel selectionModel = editor.getSelectionModel();
		// With several items selected, focus is requested later unless the linked box is empty.
		if (selectionModel.size() > 1) {
			if (!emptyLinked) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						getTextbox().requestFocus();
						getTextbox().repaint();
					}
				});
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		isMousePressed = false;
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * While linking, the allowed cursor needs an empty pane that is not the source, with a page
	 * set, a page compatible with the source's page, and acceptance as a child.
	 */
	public void mouseEntered(MouseEvent e) {
		if (this.getEditorKit() instanceof SBEditorKit) {
			SBEditorKit kit = (SBEditorKit) this.getEditorKit();

			if (Textbox.linkFlag) // link flag ident. that we want to make a
									// link
			{

				Page linkPage = Textbox.getTempTextThingy().getPage();
				Page cursorComponentPage = getTextbox().getTextThingy().getPage();

				if (isEmpty() && (Textbox.getTemptextbox() != getTextbox())
						&& (cursorComponentPage != null)
						&& (TextThingy.isPageCompatible(linkPage, cursorComponentPage))
						&& textbox.canBeChild(Textbox.getTemptextbox())) {
					kit.setLinkCursor(canLinkCursor);
				} else {
					kit.setLinkCursor(cantLinkCursor);
				}
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		updateRulers(e, getTextbox().getSurface());

		handleCursor(e);
	}

	@Override
	protected void handleCursor(MouseEvent event) {

		if (Textbox.getTemptextbox() == null) {
			super.handleCursor(event);
		} else {
			// mouse pointer update when hovering on top of a textbox

			Surface surface = textbox.getSurface();
			// When the textbox is disabled, the cursor is set on the surface instead of the pane.
			Component comp = textbox.isEnabled() ? (Component) this : (Component) surface;

			if (getTextbox().canBeChild(Textbox.getTemptextbox())) {
				comp.setCursor(canLinkCursor);
			} else {
				comp.setCursor(cantLinkCursor);
			}

		}
	}

	@Override
	public String getSelectedText() {
		return super.getSelectedText();
	}

}
