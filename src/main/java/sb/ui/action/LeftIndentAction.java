/*
 * Moves the selected paragraphs of the active textbox left by INDENT_VALUE points. It then
 * refreshes the formatting toolbar from the caret's paragraph and records the change as a
 * LeftIndent operation for undo. Nothing happens when no textbox is active.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;

/**
 * Action - Left Indent. 
 *
 */
public class LeftIndentAction extends SBAction {
	
	/**
	 * Шаг уменьшения отступа.
	 */
	private final static int INDENT_VALUE=18;  
	
	/**
	 * Редактор.
	 */
	private final Editor editor;
	
	/**
	 * Construct action.
	 */
	public LeftIndentAction(Editor editor) {
		super(false,false);
		this.editor = editor;
	}

	/**
	 * Уменьшает левый отступ выделенных абзацев. 
	 */
	public void actionPerformed(ActionEvent e) {
		Textbox textBox = editor.getActiveTextbox();
		if(textBox != null) {
			
			//Accept text changes
			editor.getTextEditsManager().acceptChanges();
			
			int selStart = textBox.getSelectionStart();
			int selEnd = textBox.getSelectionEnd();
			StyledDocument doc = textBox.getDocument();
			//Iterate over all selected paragraphs.
			for(Element par = doc.getParagraphElement(selStart); 
						par.getStartOffset() <= selEnd && par.getStartOffset() <= doc.getLength();
							par = doc.getParagraphElement(par.getEndOffset())) { 
				int start = Math.max(selStart, par.getStartOffset());
				int end =	Math.min(selEnd, par.getEndOffset());
				AttributeSet attr = par.getAttributes();
				float leftIndent = StyleConstants.getLeftIndent(attr);
				float firstIndent = StyleConstants.getFirstLineIndent(attr);
				MutableAttributeSet attrs = new SimpleAttributeSet();
				// The new left indent is the old one minus INDENT_VALUE, with a floor of 0. When
				// the first-line indent is negative, the floor is its magnitude, so the first line
				// does not start left of zero. Example: left 30 and first -12 give max(12, 12) =
				// 12, while left 10 and first 0 give 0.
				if(firstIndent >= 0) {
					StyleConstants.setLeftIndent(attrs, Math.max(0, leftIndent - INDENT_VALUE));
				} else {
					StyleConstants.setLeftIndent(attrs, Math.max(-firstIndent, leftIndent - INDENT_VALUE));
				}
				// With replace set to false, the new left indent is merged into the paragraph's
				// existing attributes.
				doc.setParagraphAttributes(start, end - start, attrs, false);
				// The loop stops at the paragraph that reaches the document end. That paragraph's
				// end offset lies past the length, and looking it up would return the same last
				// paragraph again.
				if(par.getEndOffset() >= doc.getLength()) {
					break;
				}
			}
			editor.getFormattingToolBar().
				setParagraphAttributes(doc.getParagraphElement(textBox.getCaretPosition()).getAttributes());
			textBox.repaint();
			
			//Save text changes. UNDO команда.
			editor.getTextEditsManager().addOperation(StyleConstants.LeftIndent);
			
			editor.getTextEditsManager().acceptChanges();
		}
	}
	
	/**
	 * Ключ локализации.
	 */
	@Override
	public String getActionKey() {
		return "action.LeftIndentAction";
	}
	
	/**
	 * @return left indent icon
	 */
	@Override
	public String getIconKey() {
		return "tbr.btn.LeftIndent";
	}
    
}
