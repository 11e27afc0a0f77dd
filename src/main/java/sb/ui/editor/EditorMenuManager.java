/*
 * Turns single menu items and toolbar controls of the editor on or off through one boolean setter
 * each. The menu bar, formatting toolbar and drawing toolbar are fetched once in the constructor,
 * so the editor must have built them before this object is created. Most setters change only the
 * enabled state; one changes a button's selection.
 */
package sb.ui.editor;

import sb.ui.editor.toolbar.DrawingToolBar;
import sb.ui.editor.toolbar.FormattingToolBar;

public class EditorMenuManager {

	/**
	 * Held from construction onward; a later replacement of the editor's menu bar or toolbars
	 * would not be seen.
	 */
	private EditorMenuBar emb;
	private FormattingToolBar ftb;
	private DrawingToolBar dtb;
	
	public EditorMenuManager(Editor ed){
		emb = ed.getEditorMenuBar();
		ftb = ed.getFormattingToolBar();
		dtb = ed.getDrawingToolBar();
	}
	
	/**
	 * Toggles both the resize and the margins items; setBookMargins changes the same margins item
	 * alone, so the later call wins.
	 */
	public void setBookSetup(boolean b){
		emb.getBookResizeMenuItem().setEnabled(b);
		emb.getBookMarginsMenuItem().setEnabled(b);
	}
	public void setMoreColoringButtonEnabled(boolean b){
		dtb.getMoreColoringButton().setEnabled(b);
	}
	public void setColoringButtonEnabled(boolean b){
		dtb.getColoringButton().setEnabled(b);
	}
	public void setHighlightButtonSelected(boolean b){
		// Changes the highlight button's selected state, not whether it can be used.
		ftb.getHighlightButton().setSelected(b);
	}
	public void setMoreNumberingButtonEnabled(boolean b){
		ftb.getMoreNumberingButton().setEnabled(b);
	}
	public void setMoreHighlightColorsEnabled(boolean b){
		ftb.getMoreHighlightsColors().setEnabled(b);
	}
	public void setHighlightButtonEnabled(boolean b){
		ftb.getHighlightButton().setEnabled(b);
	}
	
	public void setMoreFontColorButtonEnabled(boolean b){
		ftb.getMoreFontColors().setEnabled(b);
	}
	public void setFontColorButtonEnabled(boolean b){
		ftb.getFontColorButton().setEnabled(b);
	}
	public void setFontNameComboEnabled(boolean b){
		ftb.getFontNameCombo().setEnabled(b);
	}
	public void setFontSizeComboEnabled(boolean b){
		ftb.getFontSizeCombo().setEnabled(b);
	}
	
	public void setLineStyle(boolean b){
		dtb.getLineStyleButton().setEnabled(b);
	}
	
	public void setBackground(boolean b){
		emb.getBackgroundMenuItem().setEnabled(b);
	}
	public void setDeletePagesMenuItemEnabled(boolean b){
		emb.getDeletePagesMenuItem().setEnabled(b);
	}
	public void setDeletePageMenuItemEnabled(boolean b){
		emb.getDeletePageMenuItem().setEnabled(b);
	}
	public void setBoundariesView(boolean b){
		emb.getBoundariesViewMenuItem().setEnabled(b);
	}
	public void setIdeasView(boolean b){
		emb.getIdeasViewMenuItem().setEnabled(b);
	}
	public void setMargins(boolean b){
		emb.getMarginsMenuItem().setEnabled(b);
	}
	public void setBookMargins(boolean b){
		emb.getBookMarginsMenuItem().setEnabled(b);
	}
	public void setMenuOrderEnabled(boolean b){
		emb.getMenuOrder().setEnabled(b);
	}
	public void setExport(boolean b){
		emb.getExportMenuItem().setEnabled(b);
	}
	public void setClose(boolean b){
		emb.getCloseMenuItem().setEnabled(b);
	}
	public void setOutlineEditor(boolean b){
		emb.getOutlineEditorMenuItem().setEnabled(b);
	}
	public void setKeywordsTab(boolean b){
		emb.getKeywordsMenuItem().setEnabled(b);
	}
	public void setWeblinksTab(boolean b){
		emb.getWebLinksMenuItem().setEnabled(b);
	}
	public void setPageFromTemplate(boolean b){
		emb.getPageFromTemplateMenuItem().setEnabled(b);
	}
	public void setBookMotifEnabled(boolean b){
		emb.getMenuBookMotif().setEnabled(b);
	}
	public void setShowBleedEnabled(boolean b){
		emb.getMitShowBleed().setEnabled(b);
	}
	
}
