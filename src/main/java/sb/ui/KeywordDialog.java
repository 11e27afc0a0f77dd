package sb.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.fullscr.FullScreenWindow;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.ui.action.FocusNextComponentAction;
import sb.ui.action.FocusPrevComponentAction;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SelnovikConstants;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SEditorPane;
import sb.util.WordsProcessor;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class KeywordDialog extends SDialog {

	private final Editor editor;
		
	private HtmlEditorPane tfdKeyName = new HtmlEditorPane();
	private HtmlEditorPane areaDescription = new HtmlEditorPane();
	private JCheckBox chbIdentify = WidgetManager.getCheckBox("sb.ui.KeywordDialog.Identify");
	private JTextField tfdFoundOnPages = WidgetManager.getTextField("tfd.Default");
	private JTextField tfdFoundOnGuidePages = WidgetManager.getTextField("tfd.Default");
	private boolean deletedCurrent;

	private Textbox textBox;

	protected JButton btnOk;
	
	/**
	 * The TextItem Creation dialog is composed of a check box
	 * indicating whether all occurrences of this item should be identified.
	 * The user should not be able to modify it if TextItem creation is not
	 * allowed
	 */
	
	public KeywordDialog(JFrame owningframe, Keyword keyword) {
		super(owningframe, "sb.ui.KeywordDialog.Title", true);
		
		this.btnOk = WidgetManager.getOkButton();
		if(owningframe instanceof Editor){
			this.editor = (Editor)owningframe;
		}else{
			this.editor = ((FullScreenWindow)owningframe).getEditor();
		}
		this.editor.getActionManager().getInsertKeywordListener().setDlg(this);
		this.editor.getActionManager().getDeleteKeyword().setDlg(this);
		
		initGUI();
		if (keyword != null) {
			setKeyword(keyword);
		}
	} // end constructor

	public void setTextbox(Selnovik selnovik, Textbox textbox) {
		this.textBox = textbox;
		this.deletedCurrent = false;
		
		this.tfdKeyName.setDocument(new SBDocument());
		
		this.areaDescription.setDocument(new SBDocument());
		((SBDocument) this.areaDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);

		this.tfdFoundOnPages.setText("");
		this.tfdFoundOnGuidePages.setText("");
		
        String text = this.textBox.getSelectedText();
        if(text != null && text.trim().length() > 0 && WordsProcessor.isValidTextItemText(text)) {
        	
        	this.tfdKeyName.setText("<document><p><t>_" + text + "</t></p></document>");
			this.tfdKeyName.setEditable(false);
			this.editor.getActionManager().getDeleteKeyword().setEnabled(selnovik.isKeyword(text));
			this.editor.getActionManager().getDeleteSelectedKeyword().setEnabled(this.editor.getActionManager().getDeleteKeyword().isEnabled());
		} else {
			this.tfdKeyName.setEditable(Permissions.isTextItemCreationAllowed());
			this.tfdKeyName.setFocusable(true);
		}
		
		this.chbIdentify.setSelected(false);
		
		getRootPane().setDefaultButton(btnOk);
        
        // Set cursor in Notes field.
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                    	areaDescription.requestFocusInWindow();
                    }});
	}
	
	protected void initGUI() {
		WidgetManager.localize(this);
		//************************************************************************
		//
		//Create items for GUI
		//
		//************************************************************************
		JLabel lblKeyName = WidgetManager.getTextLabel("sb.ui.KeywordDialog.Keyword");
		JLabel lblDescription = WidgetManager.getTextLabel("sb.ui.KeywordDialog.Des");
		WidgetManager.getTextLabel("sb.ui.KeywordDialog.Found");
		WidgetManager.getTextLabel("sb.ui.KeywordDialog.StudyFound");
		JButton btnCurrDelete = WidgetManager.getButton(this.editor.getActionManager().getDeleteSelectedKeyword());
		JButton btnDelete = WidgetManager.getButton(this.editor.getActionManager().getDeleteKeyword());
		JButton btnCancel = WidgetManager.getCancelButton();	
		
		/***************************************************************************
		 *
	 	 * Set up actions for buttons...
	 	 * 
		 *******************************************************************************/	    
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {			
				dispose();
			}
		});
		this.btnOk.addActionListener(this.editor.getActionManager().getInsertKeywordListener());
		btnDelete.setText(LocaleBundle.loadText("btn.Default.Delete"));	    
	    
		SDialog.alignSizes(new JComponent[] {this.btnOk, btnCancel, btnDelete, btnCurrDelete});	
		
		this.chbIdentify.setMnemonic(KeyEvent.VK_I);
		this.chbIdentify.setEnabled(Permissions.isTextItemCreationAllowed());
		
		this.tfdKeyName.setEditorKit(new SBEditorKit(false, 0, 0, 0));
		this.tfdKeyName.setBackground(Color.white);	
		this.tfdKeyName.setEditable(false);
		this.areaDescription.setEditorKit(new SBEditorKit(false, 0, 0, 0) );
		((SBDocument) this.areaDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);
		this.areaDescription.setEditable(Permissions.isTextItemCreationAllowed());
		this.tfdFoundOnPages.setEditable(false);	    
		this.tfdFoundOnPages.setDocument(new MaxLengthDocument(100));
		this.tfdFoundOnGuidePages.setDocument(new MaxLengthDocument(100));
		
		this.tfdFoundOnGuidePages.setEditable(false);
		//Allow tab focus traversal within this component
		FocusNextComponentAction nextfocusaction = new FocusNextComponentAction();
		FocusPrevComponentAction prevfocusaction = new FocusPrevComponentAction();
		
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);		
		this.areaDescription.getKeymap().addActionForKeyStroke(key, prevfocusaction);
		this.areaDescription.getActionMap().put("insert-tab", nextfocusaction);
			
		JScrollPane scroller = new JScrollPane(tfdKeyName);	
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		JScrollPane descriptionScroll = WidgetManager.getScrollPane(this.areaDescription);
		descriptionScroll.setPreferredSize(new Dimension(300, 50));
	    //************************************************************************
		//
		//
		//Lay out stuff
		//
		//************************************************************************
		Container content = getContentPane();
		content.setLayout( new GridBagLayout() );
		
		content.add(lblKeyName, new GridBagConstraints(0,0,1,1,0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10,10,0,0), 0, 0) );
		content.add(scroller, new GridBagConstraints(1,0,2,1,.9, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10,5,0,10), 0, 0) );
		content.add(Box.createHorizontalGlue(), new GridBagConstraints(0,1,3,1,1,0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5,0,0,0), 0, 2 ) );
	
		content.add(lblDescription, new GridBagConstraints(0,2, 1,1,0,0,GridBagConstraints.NORTHWEST,
	                GridBagConstraints.NONE, new Insets(0,10,0,5), 0, 0) );
		content.add(descriptionScroll, new GridBagConstraints(1,2, 2,1,1,1, GridBagConstraints.WEST,
	                GridBagConstraints.BOTH, new Insets(0,5,0,10), 0, 100) );
		content.add(this.chbIdentify, new GridBagConstraints(0,3, 3,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0,10,0,0), 0, 0));
		
		JPanel pnlButtonBase = WidgetManager.getPanel();
		pnlButtonBase.setLayout(new FlowLayout(FlowLayout.RIGHT));
		Box filler = Box.createHorizontalBox();
		filler.setPreferredSize(new Dimension(150,20));
		pnlButtonBase.add(filler);
	    
	    if (Platform.isMac()) {
	    	pnlButtonBase.add(btnCancel);
	    	if (Permissions.isTextItemCreationAllowed()) {    		
		    	pnlButtonBase.add(this.btnOk);
		   		pnlButtonBase.add(btnDelete);	
		   		pnlButtonBase.add(btnCurrDelete);
	    	}
	    }
	    else {
	    	if (Permissions.isTextItemCreationAllowed()) {    		
		    	pnlButtonBase.add(this.btnOk);
		   		pnlButtonBase.add(btnDelete);	
		   		pnlButtonBase.add(btnCurrDelete);
	    	}
	    	pnlButtonBase.add(btnCancel);
	    }
	   	    
	   	content.add(pnlButtonBase, new GridBagConstraints(0,7,4, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5), 0, 0));

	   	getRootPane().setDefaultButton(this.btnOk);
	   	
	   	setHotKeys(lblKeyName, "sb.ui.KeywordDialog.Keyword", this.tfdKeyName);	    
	   	setHotKeys(lblDescription, "sb.ui.KeywordDialog.Des", this.areaDescription);
	    
	   	Dimension dim = this.tfdKeyName.getPreferredSize();
	   	
	   	Insets borderInsets = scroller.getBorder().getBorderInsets(scroller);
	   	dim.height = this.tfdFoundOnGuidePages.getPreferredSize().height + borderInsets.right + borderInsets.left;
	   	scroller.setSize(dim);
	   	scroller.setMinimumSize(dim);
	   	
		setLogicalFonts();
	    this.pack();	  
	    this.setResizable(false);
	}

	private void disposeDialog() {
		this.editor.getThingyToolBar().reset();
	}

	public void dispose() {
		disposeDialog();
		super.dispose();
	}

	private void countPages() {		
		Selnovik selnovik = this.editor.getActiveBook();
		 Keyword keyword = selnovik.getKeywordByName(getKeyword());
		 if(keyword != null){//check if keyword exist in book			 
			 this.tfdFoundOnPages.setText(keyword.getBookPageNumbers());
			 this.tfdFoundOnGuidePages.setText(keyword.getStudyguidePageNumbers());
		 }
		
	}

	public void setIdentifyFlag(boolean flag) {
		this.chbIdentify.setSelected(flag);
	}
	
	public void setKeyword(String thekeyword) {
		this.tfdKeyName.setText("<document><p><t>_" + thekeyword + "</t></p></document>");
		
		getRootPane().setDefaultButton(btnOk);
		this.setLocationRelativeTo(null);
		countPages();
	}
	
	public void setKeyword(Keyword keyword) {
		this.tfdKeyName.setText("<document><p><t>_" + keyword.getName() + "</t></p></document>");
		
		this.areaDescription.setText(keyword.getDescription());
		((SBDocument) this.areaDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);
		this.chbIdentify.setSelected(keyword.isIdentifyAllOccurrences());
		this.tfdFoundOnPages.setText(keyword.getBookPageNumbers());
		this.tfdFoundOnPages.setCaretPosition(0);
		
		this.tfdFoundOnGuidePages.setText(keyword.getStudyguidePageNumbers());
		this.tfdFoundOnGuidePages.setCaretPosition(0);
		this.editor.getActionManager().getDeleteKeyword().setEnabled(true);
		this.editor.getActionManager().getDeleteSelectedKeyword().setEnabled(true);
		
		getRootPane().setDefaultButton(btnOk);
		this.setLocationRelativeTo(null);
		setLogicalFonts();

	}
	public String getBookFoundOnPages() {
		return this.tfdFoundOnPages.getText();
	}
	public String getStudyGuideFoundOnPages() {
		return this.tfdFoundOnGuidePages.getText();
	}
	public String getDescription() {
		return this.areaDescription.getText();
	}
	
	public String getDescriptionText() {
		try{
			return this.areaDescription.getDocument().getText(0, this.areaDescription.getDocument().getLength());
		}catch(BadLocationException e){
			return null;
		}
	}
	public boolean getIdentifyFlag() {
		
		return this.chbIdentify.isSelected();
	}
	public String getKeyword() {
		String keyword = null;
		try{
			Document document = this.tfdKeyName.getDocument();
			keyword = document.getText(0, document.getLength());
			keyword = keyword.replaceAll("\n", "");
		}catch(BadLocationException e){
			Logger.getLogger(getClass()).debug("", e);
		}

		return keyword;
	}
	public JEditorPane getKeywordTextField() {

		return this.tfdKeyName;
	}
	/**
	 * @return the description editor pane
	 */
	public SEditorPane getDescriptionTextArea(){
		return this.areaDescription;
	}
    protected void setLogicalFonts() {
        /*** Description Annotation font details ***/
        MutableAttributeSet descrAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(descrAttrs, "SansSerif");
        StyleConstants.setFontSize(descrAttrs, FontConverter.getJavaSizeForRealSize(12));
        applyAttrs(descrAttrs, this.tfdKeyName);
        applyAttrs(descrAttrs, this.areaDescription);
    }

 	static protected void applyAttrs(MutableAttributeSet descrAttrs, HtmlEditorPane editorPane) {
        StyledDocument doc = (StyledDocument)editorPane.getDocument();
        doc.setCharacterAttributes(0, doc.getLength(), descrAttrs, false);
        
        // set KitInputAttributes if there are no characters to get attributes from.
        MutableAttributeSet inputAttrs = ((StyledEditorKit)editorPane.getEditorKit()).getInputAttributes();
        StyleConstants.setFontFamily(inputAttrs, "SansSerif");
        StyleConstants.setFontSize(inputAttrs, FontConverter.getJavaSizeForRealSize(12));

    }

	public boolean isDeletedCurrent() {
		return this.deletedCurrent;
	}

	public void setDeletedCurrent(boolean deletedCurrent) {
		this.deletedCurrent = deletedCurrent;
	}
	
	public void setDeleteEnabled(boolean isEnabled){
		this.editor.getActionManager().getDeleteSelectedKeyword().setEnabled(isEnabled);
	}

	/**
	 * @return The Textbox from which the dialog was last called, or null if
	 * none has been set yet.
	 */
	public Textbox getTextBox() {
		return this.textBox;
	}

}
