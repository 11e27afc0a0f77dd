package sb.ui.surface;

import java.awt.Point;

import javax.swing.text.AttributeSet;

import sb.dialog.EducatingDialog;
import sb.editor.comp.ThingyComponent;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SEditorPane;
import sb.util.bundle.LocaleBundle;

/**
 * Link manager that shows an educating dialog before links are broken and does nothing on
 * link-tool clicks.
 */
public class SurfaceLinkManager extends DefaultLinkManager {

	@Override
	protected void handleLinking(ThingyComponent ic, Point p) {}
	
	@Override
	protected void unlink(TextThingy co) { 
		// The message is shown before super.unlink, so the user sees it before the links are
		// actually removed.
		String message = LocaleBundle.getText("sb.ui.surface.AbstractSurface.lbl.BreakLinksMessage");
		EducatingDialog.showMessage(editor, "sb.ui.surface.AbstractSurface.lbl.BreakLinksTitle", 
				message, "Ideas_and_the_Outline_Tab.htm", SelnovikUser.Education.LINKS_BREAKAGE);
		super.unlink(co);
	}
	
	/**
	 * Constructor.
	 * @param editor the editor
	 * @param surface the surface on which links are being managed
	 */
	public SurfaceLinkManager(Editor editor, Surface surface) {
		super(surface, editor);
		this.editor = editor;
	}
	
	/**
	 * Refreshes the text of the given textbox, so that fonts are rendered
	 * correctly according to the font attributes of the underlying model.
	 * @param tb the textbox
	 */
	@Override
	protected void refreshChainTopTextboxText(Textbox tb) {
		// Set text
		SEditorPane textpane = tb.getTextPane();
		SBEditorKit kit = (SBEditorKit)textpane.getEditorKit();
		TextThingy co = (TextThingy)tb.getPageItem();
		textpane.setText(co.getDataAsString());
		SBDocument doc = (SBDocument)textpane.getDocument();
		// An empty document has no characters to copy, so it takes the book font, or the default
		// font when no book is active; if the book has no font, nothing is set.
		if (doc.getLength() == 0) {
			/* Empty text - get selnovik font */
			Selnovik selnovik = editor.getActiveBook();
			if (selnovik == null) {
				/* No active book - use default font */
				doc.setDefaultFontAttributes(Textbox.defaultFontAttrs);
				kit.getInputAttributes().addAttributes(Textbox.defaultFontAttrs);
				editor.getFormattingToolBar().setCharacterAttributes(Textbox.defaultFontAttrs);
			} else if (selnovik.getFont() != null){
				/* Font found */
				AttributeSet fontAttributeSet = selnovik.getFont().getFontAttributeSet();
				editor.getFormattingToolBar().setCharacterAttributes(fontAttributeSet);
				kit.getInputAttributes().addAttributes(fontAttributeSet);				
			}
		} else {
			// Text typed at the end keeps the style of the last character
			AttributeSet lastAttrs = doc.getCharacterElement(doc.getLength() - 1).getAttributes();
			doc.setCharacterAttributes(doc.getLength(), 1, lastAttrs, true);
			editor.getFormattingToolBar().setCharacterAttributes(
					doc.getCharacterElement(0).getAttributes());		
		}
	}
}
