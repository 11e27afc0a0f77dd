/*
 * A Swing action that toggles underline on the selected text, or on the word at the caret when
 * nothing is selected, in the active editor pane. It decides the new state from the character at
 * the selection start. It then either strips the custom and standard underline attributes or adds
 * the custom line style and color. Each change is recorded with the editor's text edits manager.
 * The kit's input attributes are restored afterwards without underline keys.
 */
package sb.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.editor.comp.ChainEditorPane;
import sb.kit.XMLStyledDocument;
import sb.model.LineStyle;
import sb.ui.editor.Editor;

public class UnderlineAction extends SBStyledTextAction {

	/**
	 * Shared instance, replaced whenever it is requested for a different editor.
	 */
	static UnderlineAction underlineAction;

	/**
	 * Line style given to text when underline is added.
	 */
	protected LineStyle defaultUnderline = LineStyle.ONE_POINT;

	protected UnderlineAction(Editor editor) {
		super(editor, "font-underline");
	}

	/**
	 * Reuses the cached action only when it belongs to the same editor; otherwise a new one
	 * overwrites the cache, so only one editor's action is held at a time.
	 */
	public static UnderlineAction getInstance(Editor editor) {
		if (underlineAction == null || underlineAction.editor != editor) {
			underlineAction = new UnderlineAction(editor);
		}

		return underlineAction;
	}

	public void actionPerformed(ActionEvent e) {
		JEditorPane editorPane = getActiveEditor(e);
		if (editorPane == null)
			return;

		StyledEditorKit kit = getStyledEditorKit(editorPane);
		// Copy of the kit's input attributes taken before any change; it later feeds the toolbar
		// and is merged back into the kit.
		MutableAttributeSet oldInputAttes = new SimpleAttributeSet(kit
				.getInputAttributes());

		// Without focus no text is changed; only the toolbar is updated with the current input
		// attributes.
		if (!editorPane.hasFocus()) {
			editor.getFormattingToolBar().setCharacterAttributes(oldInputAttes);
			return;
		}

		// Commits pending edits and refreshes the manager's baseline before the document is
		// altered.
		editor.getTextEditsManager().acceptChanges();
		editor.getTextEditsManager().updateOriginalContent();
		XMLStyledDocument doc = (XMLStyledDocument) editorPane.getDocument();
		int selStart = editorPane.getSelectionStart();
		// The state comes from the single character at the selection start, read before any word
		// selection, so a mixed selection is toggled as a whole by its first character.
		Element el = doc.getCharacterElement(selStart);

		AttributeSet attrs = el.getAttributes();
		LineStyle ls = (LineStyle) attrs.getAttribute("UnderlineLineStyle");
		// Either a custom line style with positive size or the standard underline flag counts as
		// underlined.
		boolean isUnderline = ((ls != null && ls.getSize() > 0) || (StyleConstants
				.isUnderline(attrs)));
		int selectPos = -1;
		if (editorPane.getSelectedText() == null
				|| editorPane.getSelectedText().length() == 0) {
			selectWordAtCaretPosition(editorPane);
		}

		// Bounds are read again because the selection may have just been widened to a word.
		selStart = editorPane.getSelectionStart();
		int selEnd = editorPane.getSelectionEnd();

		// All three keys are removed so that both the custom and the standard underline forms are
		// cleared.
		if (isUnderline) {
			doc.removeCharacterAttribute(selStart, selEnd - selStart,
					"UnderlineLineStyle");
			doc.removeCharacterAttribute(selStart, selEnd - selStart,
					"UnderlineLineColor");
			doc.removeCharacterAttribute(selStart, selEnd - selStart,
					StyleConstants.Underline);

			if (selectPos > -1) {
				editorPane.setSelectionStart(selectPos);
				editorPane.setSelectionEnd(selectPos);
			}
			oldInputAttes.removeAttribute("UnderlineLineStyle");
			oldInputAttes.removeAttribute("UnderlineLineColor");
			oldInputAttes.removeAttribute(StyleConstants.Underline);


			editor.getFormattingToolBar().setCharacterAttributes(oldInputAttes);
		} else {
			MutableAttributeSet newAtrs = new SimpleAttributeSet();
			newAtrs.addAttribute("UnderlineLineStyle", defaultUnderline);
			// The underline color follows the foreground of the character at the selection start.
			newAtrs.addAttribute("UnderlineLineColor", StyleConstants.getForeground(attrs));
			
			try {
				setCharacterAttributes(editorPane, newAtrs, false);
			} catch (IllegalArgumentException e1) {
				// A rejected attribute set gives the look-and-feel's error feedback and ends the
				// action before anything is recorded.
				UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
				return;
			}

			if (selectPos > -1) {
				editorPane.setSelectionStart(selectPos);
				editorPane.setSelectionEnd(selectPos);
			}

		}

		// Records the resulting state, true when underline was added, under the Underline
		// operation key.
		editor.getTextEditsManager().setAttrsState(!isUnderline);
		editor.getTextEditsManager().addOperation(StyleConstants.Underline);
		editor.getTextEditsManager().acceptChanges();
		
		if (editorPane instanceof ChainEditorPane) {
			((ChainEditorPane)editorPane).updateChain();
		}
		
		// Stripping the underline keys first means this merge restores only the other captured
		// attributes and adds no underline to the kit's input attributes.
		oldInputAttes.removeAttribute(StyleConstants.Underline);
		oldInputAttes.removeAttribute("UnderlineLineStyle");
		oldInputAttes.removeAttribute("UnderlineLineColor");
		kit.getInputAttributes().addAttributes(oldInputAttes);
	}
}
