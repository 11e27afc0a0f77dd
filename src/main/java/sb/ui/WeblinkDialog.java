package sb.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.fullscr.FullScreenWindow;
import sb.model.Selnovik;
import sb.model.Weblink;
import sb.ui.action.DeleteWeblinkListener;
import sb.ui.action.FocusNextComponentAction;
import sb.ui.action.FocusPrevComponentAction;
import sb.ui.action.InsertWeblinkAction;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SelnovikConstants;
import sb.util.Browser;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.WordsProcessor;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

public class WeblinkDialog extends SDialog {
    private final Editor editor;

    protected JButton btnOk = WidgetManager.getOkButton();

    protected JButton btnCancel = WidgetManager.getCancelButton();

    protected JButton btnDelete = WidgetManager.getTextButton("sb.ui.UserMaintenanceDialog.Delete");

    protected HtmlEditorPane tfdWeblinkWord = new HtmlEditorPane();

    protected JTextField tfdUrl = WidgetManager.getTextField("tfd.Default");

    protected JButton btnBrowse = WidgetManager.getTextButton("btn.WeblinkDialog.Browse");

    protected JTextField tfdWeblinkName = WidgetManager.getTextField("tfd.Default");

    protected Separator btnHBar1 = WidgetManager.getSeparator(SwingConstants.HORIZONTAL);

    protected HtmlEditorPane paneDescription = new HtmlEditorPane();

    protected Separator btnHBar2 = WidgetManager.getSeparator(SwingConstants.HORIZONTAL);

    protected JTextField tfdFoundPages = WidgetManager.getTextField("tfd.Default");

    protected JTextField tfdFoundOnGuidePages = WidgetManager.getTextField("tfd.Default");

    protected Textbox textBox;

    // The current terms about which the dialog is being used
    protected String text;

    protected Font currentFont;

    public WeblinkDialog(JFrame owner, Textbox tb) throws HeadlessException {
        super(owner, "lbl.WeblinkDialog.Title", true);

        if (owner instanceof Editor)
            editor = (Editor) owner;
        else
            editor = ((FullScreenWindow) owner).getEditor();

        jbInit();

        setTextbox(tb);
    }

    /**
     * Update the ui state to present the context appropriate for the given
     * textbox.
     * 
     * @param tb
     *            The textbox that is potentially being edited.
     */
    public void setTextbox(final Textbox tb) {
        this.textBox = tb;

        this.tfdFoundOnGuidePages.setText("");
        this.tfdFoundPages.setText("");
        this.tfdUrl.setDocument(new MaxLengthDocument(247));
        this.tfdUrl.setEditable(Permissions.isTextItemCreationAllowed());
        this.tfdWeblinkName.setText("");
        this.tfdWeblinkName.setEditable(Permissions.isTextItemCreationAllowed());
        this.tfdWeblinkWord.setDocument(new SBDocument());

        this.paneDescription.setDocument(new SBDocument());
        ((SBDocument) this.paneDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);
        this.paneDescription.setEditable(Permissions.isTextItemCreationAllowed());

        if ((this.textBox != null)
                && (this.textBox.getDocument().isInsideTextItem(this.textBox.getCaretPosition()) || ((this.textBox
                        .getSelectedText() != null) && (this.textBox.getSelectedText().trim().length() > 0)))) {

            int[] textBounds = this.textBox.getDocument().getTextItemBounds(this.textBox.getSelectionStart());
            try {
                this.text = this.textBox.getDocument().getText(textBounds[0], textBounds[1] - textBounds[0]);
            } catch (BadLocationException e) {
                this.text = this.textBox.getSelectedText();
            }

            this.btnDelete.setEnabled(this.editor.getActiveBook().isWeblink(this.text)
                    && Permissions.isTextItemCreationAllowed());

            this.tfdWeblinkWord.setFocusable(false);
            this.tfdWeblinkWord.setEditable(false);
            countPages();
        } else {
            // Not inside a text item or highlighted text
            this.btnDelete.setEnabled(false);
            this.tfdWeblinkWord.setFocusable(true);
            this.tfdWeblinkWord.setEditable(Permissions.isTextItemCreationAllowed());
        }

        this.setLocationRelativeTo(this.editor);
        this.getRootPane().setDefaultButton(this.btnOk);
        this.tfdUrl.requestFocus();
    }
    
    /** 
     * Pre-fill the contents of the dialog with the given weblink.
     *  
     * @param weblink The weblink that should be edited.
     */
    public void setWeblink(final Weblink weblink) {
        setWeblinkWord(weblink.getText());
        setUrl(weblink.getUrl());
        this.tfdWeblinkName.setText(weblink.getName());
        this.paneDescription.setText(weblink.getDescription());
        ((SBDocument) this.paneDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);
        setLogicalFonts();
    }

    protected void jbInit() {
        JLabel lblWeblinkWord = WidgetManager.getTextLabel("lbl.WeblinkDialog.WeblinkWord");

        JLabel lblUrl = WidgetManager.getTextLabel("lbl.Url");

        JLabel lblWeblinkName = WidgetManager.getTextLabel("lbl.WeblinkDialog.WeblinkName");

        JLabel lblDescription = WidgetManager.getTextLabel("lbl.CreditDlg.Desc");

        WidgetManager.getTextLabel("sb.ui.KeywordDialog.Found");

        WidgetManager.getTextLabel("sb.ui.KeywordDialog.StudyFound");

        // Add action listeners here
        this.btnOk.addActionListener(new InsertWeblinkAction(this.editor, this));

        this.btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel...
                dispose();
            }
        });

        this.btnDelete.addActionListener(new DeleteWeblinkListener(editor, this));

        this.btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                Browser.openURL(tfdUrl.getText());
            }
        });

        SDialog.alignSizes(new JComponent[] { this.btnOk, this.btnCancel, this.btnDelete, this.btnBrowse });

        this.btnHBar1.setEnabled(false);
        this.btnHBar2.setEnabled(false);

        // disable weblink word editing
        tfdWeblinkWord.setBackground(Color.white);
        tfdWeblinkWord.setEditable(false);

        tfdWeblinkName.setDocument(new MaxLengthDocument(200));

        tfdUrl.setText("");

        tfdFoundPages.setEditable(false);
        tfdFoundPages.setDocument(new MaxLengthDocument(100));

        tfdFoundOnGuidePages.setEditable(false);
        tfdFoundOnGuidePages.setDocument(new MaxLengthDocument(100));

        FocusNextComponentAction nextfocusaction = new FocusNextComponentAction();
        FocusPrevComponentAction prevfocusaction = new FocusPrevComponentAction();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);

        paneDescription.getKeymap().addActionForKeyStroke(key, prevfocusaction);
        paneDescription.getActionMap().put("insert-tab", nextfocusaction);
        paneDescription.setEditorKit(new SBEditorKit(false, 0, 0, 0));
        ((SBDocument) paneDescription.getDocument()).setMaxLength(SelnovikConstants.DESCR_MAX_LENGTH);

        JScrollPane scrollPane = WidgetManager.getScrollPane(paneDescription);
        scrollPane.setPreferredSize(new Dimension(300, 120));
         
        JScrollPane scrollPane1 = WidgetManager.getScrollPane(tfdWeblinkWord);
        scrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        Container content = this.getContentPane();
        content.setLayout(new GridBagLayout());

        // Layout components next
        content.add(lblWeblinkWord, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        content.add(scrollPane1, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        
        content.add(lblUrl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        content.add(this.tfdUrl, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        content.add(lblWeblinkName, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        content.add(this.tfdWeblinkName, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        content.add(this.btnHBar1, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 2));
        content.add(lblDescription, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        content.add(scrollPane, new GridBagConstraints(1, 5, 2, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        JPanel pnlButtons = WidgetManager.getPanel();
        pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        if (Platform.isMac()) {
            pnlButtons.add(this.btnDelete);
            pnlButtons.add(this.btnCancel);
            pnlButtons.add(this.btnOk);
        } else {
            pnlButtons.add(this.btnOk);
            pnlButtons.add(this.btnDelete);
            pnlButtons.add(this.btnCancel);
        }
        
        content.add(pnlButtons, new GridBagConstraints(1, 9, 3, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        Dimension dim = scrollPane1.getPreferredSize();
        Insets border = scrollPane1.getBorder().getBorderInsets(scrollPane1);
        dim.height = tfdFoundPages.getPreferredSize().height + border.left + border.right;
        scrollPane1.setSize(dim);
        scrollPane1.setMinimumSize(dim);

        setLogicalFonts();

        this.pack();
        this.setResizable(false);
    }

    protected void disposeDialog() {
        editor.getThingyToolBar().reset();
    }

    @Override
    public void dispose() {
        disposeDialog();
        super.dispose();
    }

    public void setBookFoundOnPages(String pages) {
        this.tfdFoundPages.setText(pages);
    }
    
    public void setUrl(final String url) {
        this.tfdUrl.setText(url);
    }

    public void setWeblinkWord(final String weblink) {
        if (WordsProcessor.isValidTextItemText(weblink)) {
            this.tfdWeblinkWord.setText("<document><p><t>_" + weblink + "</t></p></document>");
            countPages();
        }
    }

    public String getBookFoundOnPages() {
        return this.tfdFoundPages.getText();
    }

    public String getStudyGuidePages() {
        return this.tfdFoundOnGuidePages.getText();
    }

    public void setStudyGuidePages(String pages) {
        this.tfdFoundOnGuidePages.setText(pages);
    }

    public String getDescription() {
        return paneDescription.getText();
    }

    public String getDescriptionText() {
        try {
            return paneDescription.getDocument().getText(0, paneDescription.getDocument().getLength());
        } catch (BadLocationException e) {
            return null;
        }
    }

    public Textbox getTextBox() {
        return this.textBox;
    }

    public String getUrl() {
        return this.tfdUrl.getText();
    }

    public JTextField getUrlTextField() {
        return this.tfdUrl;
    }

    public String getWeblinkName() {
        return this.tfdWeblinkName.getText();
    }

    public JEditorPane getWeblinkTextField() {
        return this.tfdWeblinkWord;
    }

    public JTextField getWeblinkNameField() {
        return this.tfdWeblinkName;
    }

    public String getWeblinkWord() {
        String weblink = null;

        try {
            weblink = tfdWeblinkWord.getDocument().getText(0, tfdWeblinkWord.getDocument().getLength());
            weblink = weblink.replaceAll("\n", "");
        } catch (BadLocationException e) {
            Logger.getLogger(this.getClass()).debug("", e);
        }

        return weblink;
    }

    public HtmlEditorPane getPaneDescription() {
        return paneDescription;
    }
    
    protected void countPages() {
        final Selnovik selnovik = editor.getActiveBook();
        final Weblink weblink = selnovik.getWeblinkByText(getWeblinkWord());

        if (weblink != null) {
            tfdFoundPages.setText(weblink.getBookPageNumbers());
            tfdFoundOnGuidePages.setText(weblink.getStudyguidePageNumbers());
        }
    }
     
    
    // Switch the text fields and editor panes to the logical SansSerif font
    protected void setLogicalFonts() {
        Font font = tfdUrl.getFont();
        font = new Font("SansSerif", font.getStyle(), font.getSize());
        tfdUrl.setFont(font);
        tfdWeblinkName.setFont(font);
        MutableAttributeSet descrAttrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(descrAttrs, "SansSerif");
        StyleConstants.setFontSize(descrAttrs, FontConverter.getJavaSizeForRealSize(12));
        applyAttributes(descrAttrs, tfdWeblinkWord);
        applyAttributes(descrAttrs, paneDescription);
    }

    protected static void applyAttributes(MutableAttributeSet descrAttrs, HtmlEditorPane editorPane) {
        StyledDocument doc = (StyledDocument) editorPane.getDocument(); 
        doc.setCharacterAttributes(0, doc.getLength(), descrAttrs, false);
        MutableAttributeSet inputAttrs = ((StyledEditorKit) editorPane.getEditorKit()).getInputAttributes();
        inputAttrs.addAttributes(descrAttrs);
    }
    
}
