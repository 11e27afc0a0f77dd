/*
 * Builds a floating Swing toolbar of font, style, alignment, list, indent, colour and textbox-link
 * controls for the editor, and keeps the controls in step with the current selection. The
 * constructor creates the buttons, mostly from shared ActionsManager actions. buildToolBar then
 * lays them out, wires their listeners, adds tooltips and seeds the state from the textbox default
 * font attributes. Callers push selection changes through setCharacterAttributes and
 * setParagraphAttributes. While those methods update the controls, the static userAction flag is
 * held false to mark the changes as not coming from the user.
 */
package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import sb.Selnovik;
import sb.biz.DrmManager;
import sb.biz.font.FontListManager;
import sb.kit.XMLStyledDocument;
import sb.model.LineStyle;
import sb.model.TextThingy;
import sb.ui.FontComboBox;
import sb.ui.action.ChangeColorListener;
import sb.ui.action.ChangeStartNumberAction;
import sb.ui.action.ColorDialogListener;
import sb.ui.action.FontFamilyListener;
import sb.ui.action.FontSizeListener;
import sb.ui.editor.ActionsManager;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorMenuBar;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;
import sb.util.FontConverter;
import sb.util.Platform;
import sb.util.SBDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.ColorStripeIcon;
import sb.widget.WidgetManager;

/**
 * Toolbar for the formating related operatiions.
 */
public class FormattingToolBar extends FloatingToolbar {

	/**
	 * Source of the actions, selection model, surfaces and active textbox that every state method
	 * reads.
	 */
	private final Editor editor;
	
	private FontComboBox cbxFonts = new FontComboBox(0);
	/**
	 * Sizes are held as strings because setCharacterAttributes selects the matching string. The
	 * combo is editable, so a size missing from this list still shows in its editor.
	 */
	private String[] strFontSize = { "8", "9", "10", "11", "12", "13", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" };
	private FontComboBox cbxFontSize = new FontComboBox(strFontSize, 1);

	private JToggleButton btnBold;
	private JToggleButton btnItalics;
	private JToggleButton btnUnderline;
	private JToggleButton btnLeftAlign;
	private JToggleButton btnCenterAlign;
	private JToggleButton btnRightAlign;
	private JToggleButton btnJustify;
	/**
	 * Never added to the toolbar, only to the alignment ButtonGroup, so selecting it is the one
	 * way to leave all four visible alignment buttons unselected.
	 */
	private JToggleButton btnNoAlign;
	private JToggleButton btnNumbering;
	private JButton btnMoreNumbers;
	private JToggleButton btnBullets;
	private JButton btnLeftIndent;
	private JButton btnRightIndent;
	private JButton btnMoreBorders;
	private JButton btnHighlight;
	private JButton btnMoreHighlights;
	private JButton btnFontColor;
	private JButton btnMoreFontColors;
	private JButton btnLink;
	private JButton btnUnlink;

	/** Dynamic icon to create a colored bar at the bottom of the {@link #btnFontColor} */
	private ColorStripeIcon icnFontColors;
	
	/** Dailog box action listener to change the "Highlights" color */
	private ColorDialogListener colorDlgAction;
	
	/** Dailog box action listener to change the "Font Color" */
	private ColorDialogListener colorFontDlgAction;
	
	// ------------------------------------------------------------------------------------------
	/** Determines whether the action was a "user action". */
	public static boolean userAction = true;
	
	/** Starts numbering with*/
	protected int startNumber = 1;
	
	// ------------------------------------------------------------------------------------------
	
	public FormattingToolBar(Editor editor) {
		// The string passed to the superclass is the toolbar's title.
		super("Formatting");
		this.editor = editor;
		
		// + Create buttons
		btnBold = WidgetManager.getToolbarToggleButton(editor.getActionManager().getFontBold());
		btnItalics = WidgetManager.getToolbarToggleButton(editor.getActionManager().getFontItalic());
		btnUnderline = WidgetManager.getToolbarToggleButton(editor.getActionManager().getFontUnderline());
		btnLeftAlign = WidgetManager.getToolbarToggleButton(editor.getActionManager().getLeftAlign());
		btnCenterAlign = WidgetManager.getToolbarToggleButton(editor.getActionManager().getCenterAlign());
		btnRightAlign = WidgetManager.getToolbarToggleButton(editor.getActionManager().getRightAlign());
		btnJustify = WidgetManager.getToolbarToggleButton(editor.getActionManager().getJustifyAlign());
		btnNoAlign = new JToggleButton();
		btnNumbering = WidgetManager.getToolbarToggleButton(editor.getActionManager().getNumbering());
		
		btnBullets = WidgetManager.getToolbarToggleButton(editor.getActionManager().getBullet());
		btnLeftIndent = WidgetManager.getToolbarButton(editor.getActionManager().getLeftIndent());
		btnRightIndent = WidgetManager.getToolbarButton(editor.getActionManager().getRightIndent());
		
		// The highlight and font colour buttons come from resource keys, not actions, so their
		// enabled state is set directly on the buttons.
		btnMoreBorders = WidgetManager.getToolbarButton("tbr.btn.DownArrow");
		btnHighlight = WidgetManager.getToolbarButton("tbr.btn.Highlight");
		btnFontColor = WidgetManager.getToolbarButton("tbr.btn.FontColor");
		
		// Both link buttons are always created, but buildToolBar adds them to the toolbar only
		// when Selnovik.useLinkedTextboxes() is true.
		btnLink = WidgetManager.getToolbarButton(editor.getActionManager().getLinkTextbox());
		btnUnlink = WidgetManager.getToolbarButton(editor.getActionManager().getUnlinkTextbox());
		
		
		setRollover(true);
		setFloatable(true);
		setFocusable(false);
		
		btnLeftIndent.setFocusable(false);
		btnRightIndent.setFocusable(false);
		
		setVisible(true);
		
		// Runs before buildToolBar, so the combos and separators added there are not yet children
		// of the toolbar when it runs.
		WidgetManager.localize(this);
		
		// Now build the toolBar
		buildToolBar();
	}

	
	/**
	 * Adds the controls in visual order, with separators between the font, style, alignment, list
	 * and colour groups. Each colour button is paired with a "more" arrow button that is linked
	 * through the "Arrow" client property.
	 */
	protected void buildToolBar() {

		
		setFloatable(true);
		// The starting font list is built with a null argument; setFontNamesList replaces this
		// model later while keeping the current selection.
		cbxFonts.setModel(new DefaultComboBoxModel<>(FontListManager.buildFontList(null).toArray()));
		cbxFonts.setName("formatting_cbxFonts");
		
		
		// The preferred size is measured after the model is filled and then pinned, so later model
		// swaps do not resize the combo. The same size is given to the renderer and supplies the
		// height of the font-size combo.
		Dimension size = cbxFonts.getPreferredSize();
		cbxFonts.addActionListener(new FontFamilyListener(editor,cbxFonts));
		cbxFonts.setPreferredSize(size);
		cbxFonts.setEnabled(false);
		cbxFonts.setEditable(true);
		cbxFonts.setMaximumRowCount(12);
		cbxFonts.setRenderer(new FontComboBox.FontRenderer(size));
		cbxFonts.updateUI();

		// This button is never added to the toolbar. It and cbxFonts point at each other through
		// the substitution client properties and share one name.
		JButton btnFontNames = new JButton("Fonts");
		btnFontNames.addActionListener(new FontFamilyPopupBuilder(editor));
		btnFontNames.setName("formatting_cbxFonts");
		btnFontNames.putClientProperty("HorizontalSubstitution", cbxFonts);
		cbxFonts.putClientProperty("VerticalSubstitution", btnFontNames);
		
		add(cbxFonts);
		
		cbxFontSize.setName("formatting_cbxFontSize");
		cbxFontSize.addActionListener(new FontSizeListener(editor,cbxFontSize));
		
		Dimension size1 = new Dimension(size);
		// Only the width changes per platform: 70 on Mac or Unix and 50 elsewhere. The height
		// matches the font combo.
		size1.width = (Platform.isMac() || Platform.isUnix()) ? 70 : 50;
			
		cbxFontSize.setPreferredSize(size1);
		cbxFontSize.setEnabled(false);
		cbxFontSize.setEditable(true);
		cbxFontSize.updateUI();
		add(cbxFontSize);
		
		JToolBar.Separator s = new JToolBar.Separator();
		s.setName("formatting_sep1");
		add(s);
		
		btnBold.setFocusable(false);
		add(btnBold);

		btnItalics.setFocusable(false);
		add(btnItalics);
		
		btnUnderline.setFocusable(false);
		add(btnUnderline);
		
		s = new JToolBar.Separator();
		s.setName("formatting_sep2");
		add(s);

		
		// The group makes the alignment buttons mutually exclusive: selecting one deselects the
		// others.
		ButtonGroup btnGroup = new ButtonGroup();
		btnLeftAlign.setFocusable(false);
		btnGroup.add(btnLeftAlign);
		add(btnLeftAlign);
		
		btnCenterAlign.setFocusable(false);
		btnGroup.add(btnCenterAlign);
		add(btnCenterAlign);
		
		btnRightAlign.setFocusable(false);
		btnGroup.add(btnRightAlign);
		add(btnRightAlign);
		
		btnJustify.setFocusable(false);
		btnGroup.add(btnJustify);
		add(btnJustify);
	
		s = new JToolBar.Separator();
		s.setName("formatting_sep3");
		add(s);
	
		// Joins the group last and stays off the toolbar. resetParagraphAttributes selects it to
		// clear the four alignment buttons.
		btnGroup.add(btnNoAlign);
		

		btnNumbering.setFocusable(false);
		add(btnNumbering);
		
		// The arrow button is created for btnNumbering, and its ChangeStartNumberAction receives
		// this toolbar. It starts disabled until setCharacterAttributes enables it.
		btnMoreNumbers = WidgetManager.getToolbarMoreButton(btnNumbering);
		btnMoreNumbers.addActionListener(new ChangeStartNumberAction(editor,this));
		btnMoreNumbers.setEnabled(false);
		btnMoreNumbers.setFocusable(false);
		add(btnMoreNumbers);
		btnNumbering.putClientProperty("Arrow", btnMoreNumbers);

		btnBullets.setFocusable(false);
		add(btnBullets);

		add(btnLeftIndent);
		add(btnRightIndent);
		
		s = new JToolBar.Separator();
		s.setName("formatting_sep4");
		add(s);
		
		// The cast requires the resource icon to be an ImageIcon; any other icon type throws
		// ClassCastException. The stripe starts with a null colour.
		btnHighlight.setIcon(new ColorStripeIcon(null,
										   (ImageIcon)btnHighlight.getIcon()));
		add(btnHighlight);
		btnHighlight.setEnabled(false);
		btnHighlight.setFocusable(false);
		
		btnHighlight.addActionListener(new ChangeColorListener(editor,btnHighlight));
		
		btnMoreHighlights = WidgetManager.getToolbarMoreButton(btnHighlight);
		btnMoreHighlights.setFocusable(false);
		btnMoreHighlights.setName("HILIGHT");
		btnMoreHighlights.setEnabled(false);
		
		// The "HILIGHT" key matches the arrow button's name set above, and the dialog listener
		// also receives btnHighlight.
		colorDlgAction = new ColorDialogListener(editor,"HILIGHT",btnHighlight);
		
		btnMoreHighlights.addActionListener(colorDlgAction);
		
		add(btnMoreHighlights);
		btnHighlight.putClientProperty("Arrow", btnMoreHighlights);
		
		
		// Kept in a field so getDynamicIconWithImage can hand out this same instance that is
		// installed on btnFontColor. The stripe starts black.
		icnFontColors = new ColorStripeIcon(null,
		 											(ImageIcon)btnFontColor.getIcon());
		icnFontColors.setColor(Color.black);
		btnFontColor.setIcon(icnFontColors);
		btnFontColor.setName("FONT");
		btnFontColor.addActionListener(new ChangeColorListener(editor,btnFontColor));
		btnFontColor.setEnabled(false);
		btnFontColor.setFocusable(false);
		add(btnFontColor);
		
		btnMoreFontColors = WidgetManager.getToolbarMoreButton(btnFontColor);
		btnMoreFontColors.setFocusable(false);
		btnMoreFontColors.setEnabled(false);
		btnMoreFontColors.setName("FONT-COLOR");
		
		colorFontDlgAction = new ColorDialogListener(editor,"FONT-COLOR",btnFontColor);
		btnMoreFontColors.addActionListener(colorFontDlgAction);
		add(btnMoreFontColors);
		btnFontColor.putClientProperty("Arrow", btnMoreFontColors);
		
		if (Selnovik.useLinkedTextboxes()) {
			add(btnLink);
			add(btnUnlink);
		}
		setRollover(true);
		
		addTooltips();
		
		// Must run after every button exists. It reads the editor's selection model while the
		// toolbar is still being constructed.
		setCharacterAttributes(Textbox.defaultFontAttrs);
	}

	protected void addTooltips() {
		EditorMenuBar mnuBar = editor.getEditorMenuBar();
		
		// The tooltip reuses the font menu item's text with every "..." removed, so "Font..."
		// becomes "Font".
		cbxFonts.setToolTipText(mnuBar.getFontMenuItem().getText().replaceAll("\\.\\.\\.", ""));
		cbxFontSize.setToolTipText(LocaleBundle.loadText("tooltip.FontSize"));
		
		btnMoreNumbers.setToolTipText(LocaleBundle.loadText("FormattingToolBar.StartNumberingWith.tooltip"));
		
		btnHighlight.setToolTipText(LocaleBundle.loadText("tooltip.Highlight"));
		btnFontColor.setToolTipText(LocaleBundle.loadText("tooltip.FontColor"));
	}

	// ================================================================================================
	// Getters and setters
	// ================================================================================================

	public String[] getFontSizes() {
		return strFontSize;
	}

	public ColorDialogListener getColorDailogListenerForFont() {
		return colorFontDlgAction;
	}
	
	public JComboBox getFontNameCombo() {
		return cbxFonts;
	}

	public JButton getLeftIndent() {
		return btnLeftIndent;
	}
	
	public JButton getRightIndent() {
		return btnRightIndent;
	}
	public JButton getMoreBorderButton() {
		return btnMoreBorders;
	}
	public JButton getMoreFontColors() {
		return btnMoreFontColors;
	}
	public JButton getMoreHighlightsColors() {
		return btnMoreHighlights;
	}
	
	public JComboBox getFontSizeCombo() {
		return cbxFontSize;
	}
	public ColorStripeIcon getDynamicIconWithImage() {
		return icnFontColors;
	}
	
	public ColorDialogListener getColorDlgAction() {
		return colorDlgAction;
	}	

	public JButton getLinkTextboxButton() {
		return btnLink;
	}
	
	public JButton getUnlinkTextboxButton() {
		return btnUnlink;
	}
	
	public JToggleButton getBoldButton() {
		return btnBold;
	}
	
	public JToggleButton getItalicButton() {
		return btnItalics;
	}
	
	public JToggleButton getUnderlineButton() {
		return btnUnderline;
	}
	
	public JToggleButton getLeftAlignButton() {
		return btnLeftAlign;
	}

	public JToggleButton getCenterAlignButton() {
		return btnCenterAlign;
	}

	public JToggleButton getRightAlignButton() {
		return btnRightAlign;
	}

	public JToggleButton getJustifyButton() {
		return btnJustify;
	}

	public JToggleButton getBulletsButton() {
		return btnBullets;
	}

	public JToggleButton getNumberingButton() {
		return btnNumbering;
	}
	
	/** Returns the moreNumbers button*/
	public JButton getMoreNumberingButton() {
		return btnMoreNumbers;
	}
	
	public JButton getFontColorButton() {
		return btnFontColor;
	}
	
	public JButton getHighlightButton() {
		return btnHighlight;
	}

	// ================================================================================================
	// UI States management
	// ================================================================================================

	/**
	 * Sets the character attributes for this toolbar
	 *
	 * @param attrs
	 *            The character attribute for which toolbar settings are to
	 *            be made
	 */
	public void setCharacterAttributes(AttributeSet attrs) {

		// Formatting is allowed only when isFormattable passes and the active book is editable;
		// most of the controls below follow this flag.
		boolean enable = isFormattable(attrs) && DrmManager.isEditable(
			editor.getActiveBook());
		//FontColor
		btnFontColor.setEnabled(enable || isSingleEditableTextboxSelected());
		btnMoreFontColors.setEnabled(enable || isSingleEditableTextboxSelected());
		
		
		//Highlights color
		boolean fEnabled = isSingleTextboxSelected() && 
				editor.getSelectionProcessor().isSelectionTextSelection()
					&&
           DrmManager.isTextboxMarkupAllowed(editor.getSelectionModel().get());
		btnHighlight.setEnabled(enable || isSingleEditableTextboxSelected() || fEnabled);
		btnMoreHighlights.setEnabled(enable || isSingleEditableTextboxSelected() || fEnabled);

		// - Font types: bold, italic, underline
		ActionsManager am = editor.getActionManager();
		// Disabling the shared actions also affects every other control bound to the same actions,
		// not only this toolbar.
		am.getFontBold().setEnabled(enable);
		am.getFontItalic().setEnabled(enable);
		am.getFontUnderline().setEnabled(enable);
		
		//Identation
		am.getRightIndent().setEnabled(enable);
		am.getLeftIndent().setEnabled(enable);
		
		// Lists
		am.getBullet().setEnabled(enable);
		am.getNumbering().setEnabled(enable);
		btnMoreNumbers.setEnabled(enable);
		
		// With null attributes only the three style toggles are cleared. The combos, alignment and
		// list buttons keep their previous values, and userAction is never set false on this path.
		if (attrs == null) {
			btnBold.setSelected(false);
			btnItalics.setSelected(false);
			btnUnderline.setSelected(false);
			return;
		}
		// Everything between here and the reset at the end runs with userAction false. An
		// exception in between would leave the flag false.
		userAction = false;
		
		
		// Font name
		String fontName = StyleConstants.getFontFamily(attrs);
		cbxFonts.setSelectedItem(fontName);
		
		// Font size
		int fontSize = StyleConstants.getFontSize(attrs);
		// The stored Java point size is converted back to the user-facing size before its string
		// is looked up in the combo.
		fontSize = FontConverter.getRealSizeForJavaSize(fontSize);
		cbxFontSize.setSelectedItem(Integer.toString(fontSize));
				
		// Bold properties
		boolean isBold = StyleConstants.isBold(attrs);
		btnBold.setSelected(isBold);

		// Italic properties
		boolean isItalic = StyleConstants.isItalic(attrs);
		btnItalics.setSelected(isItalic);
		
		// Underline properties
		LineStyle ls = (LineStyle) attrs.getAttribute("UnderlineLineStyle");
		// Since && binds tighter than ||, underline shows when a non-NONE UnderlineLineStyle is
		// present, or when the standard underline attribute is set.
		btnUnderline.setSelected(ls != null && !ls.equals(LineStyle.NONE)
		                             || StyleConstants.isUnderline(attrs));
		
		userAction = true;
	}
	
	/**
	 * Returns false for null attrs. When exactly one TextThingy is selected, the textbox must also
	 * be editable, and its page surface, if one exists, must allow interaction. Any other
	 * selection passes on the null check alone.
	 */
	private boolean isFormattable(AttributeSet attrs) {
		boolean isEnabled = (attrs != null);
		if ((editor.getSelectionModel().size() == 1) &&
            (editor.getSelectionModel().get() instanceof TextThingy)) {
			TextThingy textThingy = (TextThingy) editor.getSelectionModel().get(0);
			isEnabled &= DrmManager.isEditable(textThingy);
			if (isEnabled) {
				Surface surface = editor.getSurfaceManager().getSurfaceForPage(
					editor.getSelectionModel().getPage());
				if (surface != null) {
                    isEnabled = surface.isInteractionEnabled();
                }
			}
		}
		return isEnabled;
	}
	
	/**
	 * True only for a selection of exactly one element that is a TextThingy.
	 */
	protected boolean isSingleTextboxSelected() {
		return ((editor.getSelectionModel().size() == 1) &&
				(editor.getSelectionModel().get() instanceof TextThingy)) ;
	}
	
	/**
	 * Same checks as isFormattable without the attribute test, and false for anything other than
	 * one selected TextThingy.
	 */
	protected boolean isSingleEditableTextboxSelected() {
		boolean isEnabled = false;
		if ((editor.getSelectionModel().size() == 1) &&
            (editor.getSelectionModel().get() instanceof TextThingy)) {
			TextThingy textThingy = (TextThingy) editor.getSelectionModel().get(0);
			isEnabled = DrmManager.isEditable(textThingy);
			if (isEnabled) {
				Surface surface = editor.getSurfaceManager().getSurfaceForPage(
					editor.getSelectionModel().getPage());
				if (surface != null) {
                    isEnabled = surface.isInteractionEnabled();
                }
			}
		}
		return isEnabled;
	}
	
	/**
	 * Clears all alignment and list toggles by selecting the hidden btnNoAlign in the shared
	 * group.
	 */
	public void resetParagraphAttributes() {
		btnNoAlign.setSelected(true);
		btnBullets.setSelected(false);
		btnNumbering.setSelected(false);
	}

	/**
	 * Sets the paragraph attributes for this toolbar
	 *
	 * @param attrs
	 *            The paragraph attribute which toolbar settings are to
	 *            be made
	 */
	public void setParagraphAttributes(AttributeSet attrs) {
		// An alignment value other than the four handled leaves the previously selected alignment
		// button unchanged.
		userAction = false;
		// Paragraph alignment
		int alignment = StyleConstants.getAlignment(attrs);
		
		if (alignment == StyleConstants.ALIGN_LEFT) {
		    btnLeftAlign.setSelected(true);
	   	} else if (alignment == StyleConstants.ALIGN_CENTER) {
			btnCenterAlign.setSelected(true);
	   	} else if (alignment == StyleConstants.ALIGN_RIGHT) {
			btnRightAlign.setSelected(true);
	   	} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
	   		btnJustify.setSelected(true);
		}
		
		Textbox textBox = editor.getActiveTextbox();
		if (textBox != null) {
			int selStart = textBox.getSelectionStart();
			int selEnd = textBox.getSelectionEnd();
			
			SBDocument doc = textBox.getDocument();
			
			// Determine whether the selected paragraphs share one list type (bullet or numbering)
			int bnType = -1;
			Element par = doc.getParagraphElement(selStart);
			// Walks every paragraph the selection touches. The bound of max(selEnd, selStart + 1)
			// still visits the caret's own paragraph when the selection is empty. Paragraphs
			// without list info are skipped. For example, bullet, plain, bullet gives bnType 0,
			// while bullet then numbered resets bnType to -1 and stops.
			while (par.getStartOffset() < Math.max(selEnd, selStart + 1)) {
                Object p = par.getAttributes().getAttribute("bn-attribute-name");
				if (p != null) {
					XMLStyledDocument.BNInfo bn = (XMLStyledDocument.BNInfo) p;

					if (bnType < 0) {
						bnType = bn.bnType;
					} else if (bnType != bn.bnType) {
						bnType = -1;
						break;
					}
				}
				// Stops at the last paragraph, because asking for the paragraph at its end offset
				// would return that same paragraph and the walk would never end.
				if (par.getEndOffset() >= doc.getLength()) {
                    break;
                }
				par = doc.getParagraphElement(par.getEndOffset());
			}

			// Type 0 selects bullets and type 1 selects numbering; a mixed or absent type clears
			// both.
			if (bnType == 0) {
				btnBullets.setSelected(true);
				btnNumbering.setSelected(false);
			} else if (bnType == 1) {
				btnBullets.setSelected(false);
				btnNumbering.setSelected(true);
			} else {
				btnBullets.setSelected(false);
				btnNumbering.setSelected(false);
			}
		}

		float firstLineIndent = StyleConstants.getFirstLineIndent(attrs);
		float leftIndent = StyleConstants.getLeftIndent(attrs);
		
		//set indents
		editor.getActionManager().getLeftIndent().setEnabled(false);
		
		// allow right indent
		boolean isEnabled = editor.getActionManager().getRightIndent().isEnabled();
		editor.getActionManager().getRightIndent().setEnabled(isEnabled);
		
		// Without an active textbox, isEnabled still holds the right-indent action's state. For
		// example, leftIndent 20 with firstLineIndent -10 gives an effective 10 and enables left
		// indent; with firstLineIndent -20 the effective indent is 0 and it stays disabled.
		if (leftIndent > 0) {
			if (textBox != null) {
				isEnabled = DrmManager.isEditable(textBox.getThingy());
			}
			if (firstLineIndent >= 0) {
                editor.getActionManager().getLeftIndent().setEnabled(isEnabled);
			} else if (leftIndent + firstLineIndent > 0) {
                editor.getActionManager().getLeftIndent().setEnabled(isEnabled);
			}
		}

		userAction = true;
	}
	
	
	public void setListAttributes() {
	}

	// ================================================================================================
	// Helper methods
	// ================================================================================================

	public void setFontNamesList(List<String> bookFontList) {
		// The selection is saved and reapplied because replacing the model resets it. The combo is
		// editable, so a font missing from the new list still shows.
		Object selectedItem = cbxFonts.getSelectedItem();
	    cbxFonts.setModel(new DefaultComboBoxModel<>(
				bookFontList.toArray()));
		cbxFonts.setSelectedItem(selectedItem);
	}

	
	//**********************************************************************
	//** bulleted/numbered list insert
	//--------------------------------------------------------------------------
	public int getStartNumber() {
		 // Defaults to 1 until setStartNumber changes it.
		 return startNumber;
	}
	public void setStartNumber(int n) {
		 startNumber = n;
	}
	//**********************************************************************
}
