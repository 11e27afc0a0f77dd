package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import sb.biz.font.FontListManager;
import sb.editor.comp.GroupBox;
import sb.model.GroupThingy;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.KeywordTabPane;
import sb.ui.editor.tabpane.WeblinkTabPane;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;

public class FontFamilyListener implements ActionListener {
	private final Editor editor;
	private JComboBox cbx;
	
	public FontFamilyListener(Editor editor, JComboBox c) {
		cbx = c;
		this.editor = editor;
	}
	
	public void actionPerformed(ActionEvent e) {

		// Combo box changes made by code clear this flag, so only user choices change the text.
		if (!FormattingToolBar.userAction) {
			return;
		}

        Textbox textBox = null;
        
		String fontName = cbx.getSelectedItem().toString().trim();
		// The dashed entry is a separator in the font list, not a font.
		if (fontName.equals("-------")) {
			return;
		}
		
		// Get the selected items
		List selected = editor.getSelectionModel().getSelections();
		int selectionSize = selected.size();
		KeywordTabPane keywordTabPane = editor.getEditorTabPane().getKeywordPane();
		WeblinkTabPane webLinkTabPane = editor.getEditorTabPane().getWeblinkPane();
		int selStart = 0;
		int selEnd = 0;
		JEditorPane editorPane = null;
		// If exactly one item is selected and neither tab pane is editing
		if(!keywordTabPane.isEditing() && !webLinkTabPane.isEditing() &&  selectionSize == 1) {
			PageItem pageItem = (PageItem) selected.get(0);
			if (pageItem instanceof TextThingy)
				textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(pageItem);
			else if (pageItem instanceof GroupThingy){
				// For a group, the font goes to whichever text box inside it is active; if none
				// is, nothing changes.
				GroupBox gb = (GroupBox)editor.getSurfaceManager().getRenderedComponent(pageItem);
				textBox = gb.getActiveTextbox();
			}
			if (textBox != null) {
				editorPane = textBox.getTextPane();
				selStart = editorPane.getSelectionStart();
				selEnd = editorPane.getSelectionEnd();
			}
		}
		if (editorPane != null) {
			MutableAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setFontFamily(attrs, fontName);
			StyledDocument doc = (StyledDocument)editorPane.getDocument();
			try {
				// Replace is false, so only the font family changes and other attributes of the
				// selection stay. A bad range gives error feedback and stops.
				doc.setCharacterAttributes(selStart, selEnd - selStart, attrs, false);
			} catch (IllegalArgumentException e1) {
				UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
				return;
			}
			// In case of no selection, the above has no effect on text:
			// we need this for new chars typed with this formatting:
			StyleConstants.setFontFamily(((StyledEditorKit) editorPane.getEditorKit()).getInputAttributes(), fontName);
			// Records the change as one font operation for undo before accepting it.
			editor.getTextEditsManager().addOperation(StyleConstants.FontFamily);
			editor.getTextEditsManager().acceptChanges();
			// Update chain
			if(textBox.getChain() != null)
			{
				// Linked boxes may reflow when glyph widths change.
				textBox.getChain().updateChain();
			}
			editorPane.requestFocus();
			
			// Add the font to the book font list of the current book
			Selnovik activeSelnovik = editor.getActiveBook();
			// Fonts are recorded only for book pages, not the table top. addBookFont is true only
			// when the font is new, and only then is the list rebuilt.
			if (
					(activeSelnovik != null)
					&&
					// Do not modify fonts on a table top surface
					(!(textBox.getSurface() instanceof TableTopSurface))
					&&
					(activeSelnovik.addBookFont(fontName))
					) {

				// It had to be added, so update the font list
				List<String> modelSource = FontListManager.buildFontList(activeSelnovik);
				// Disable the userAction boolean for having quiet calling
				FormattingToolBar.userAction = false;
				// Set the new model to combo box
				editor.getFormattingToolBar().setFontNamesList(modelSource);
				// Set selected item to the current face
				cbx.setSelectedItem(fontName);
				// Activate userAction in order to handle user actions
				FormattingToolBar.userAction = true;
			}
			
			// Update toolbar's active text box fields
			editor.getFormattingToolBar().setCharacterAttributes(attrs);
			
			// Then reset the toolbar's character attributes
			editor.getFormattingToolBar().setCharacterAttributes(null);
		}
	}
	
}
