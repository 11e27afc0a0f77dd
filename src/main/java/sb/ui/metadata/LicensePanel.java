/*
 * Shows, read-only, the license of a book's latest published ancestor (or of the book itself once
 * published) as styled text, and optionally every ancestor license in the chain. setMetadata and
 * the checkbox rebuild the pane through fillCurrentLicense, which writes each block with
 * insertLicense and uses fillLicenseInfo to walk the parent chain inside a DAO transaction. Each
 * block ends with a clickable marker line that carries its BookMetadata under attribute BM.
 * LicenseLinkListener either opens the URL stored under "sbwl" in a clicked run, or swaps a marker
 * for the full license text and back. The static urlAttrs set is shared by every instance and
 * rewritten before each insertion.
 */
package sb.ui.metadata;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sb.dao.DaoManager;
import sb.kit.XMLStyledDocument;
import sb.model.BookMetadata;
import sb.ui.LinkListener;
import sb.ui.editor.Editor;
import sb.util.Browser;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class LicensePanel extends JPanel {

    protected JEditorPane txtParentLicense = WidgetManager.getEditorPane();

    protected JLabel lblLicense = WidgetManager.getTextLabel("sb.ui.metadata.MetadataDialog.licenseLabel");

    protected BookMetadata bm;

    /**
     * Registered for both clicks and mouse motion in the constructor; its mouseClicked handles
     * link and marker clicks.
     */
    protected LicenseLinkListener lstLink = new LicenseLinkListener();

    /**
     * Shared, mutable link style: insertLicense and addTextWithUrls change its "sbwl" or BM
     * attribute before inserting, and fillLicenseInfo replaces it with a fresh set for each
     * ancestor.
     */
    protected static SimpleAttributeSet urlAttrs = createUrlAttrs();

    protected static final SimpleAttributeSet headerAttrs = createHeaderAttrs();
    /**
     * Both marker texts end with '\n' because a click is matched by comparing the whole text of
     * the clicked character element, and that text includes the newline.
     */
    protected static final String hideLicenseInfo =
        LocaleBundle.getText("sb.ui.metadata.MetadataDialog.HideLicense")+'\n';
    protected static final String showLicenseInfo =
        LocaleBundle.getText("sb.ui.metadata.MetadataDialog.ShowLicense")+'\n';

    protected Editor editor;
    protected JCheckBox chbShowLicenseHistory = WidgetManager.getCheckBox("sb.ui.metadata.MetadataDialog.chbHideLicense");
    protected TitledBorder tb = new TitledBorder(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.parentLicenseTitle"));

    public static final String BM = "bm";

    /**
     * Prefixes that addTextWithUrls treats as the start of a link; the earliest match anywhere in
     * the text wins.
     */
    public static final String[] URL_STARTS = new String[] {
        "http:\\", "https:\\", "http://", "https://" };


    public LicensePanel(Editor editor) {
        super(new GridBagLayout());

        this.editor = editor;

        init();

        txtParentLicense.addMouseListener(lstLink);
        txtParentLicense.addMouseMotionListener(lstLink);

        chbShowLicenseHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checking the box shows the full ancestor chain, and unchecking restores the
                // single latest license; repaint is needed so the changed border title is drawn.
                if(chbShowLicenseHistory.isSelected()){
                    tb.setTitle(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.historyLicenseTitle"));
                    fillCurrentLicense(true);
                }else{
                    tb.setTitle(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.parentLicenseTitle"));
                    txtParentLicense.setDocument(new SBDocument());
                    fillCurrentLicense(false);
                }
                repaint();
            }
        });
    }

    /**
     * Removes everything first so repeated setMetadata calls don't stack components; the license
     * pane takes all spare space, while the checkbox row only stretches horizontally.
     */
    private void init() {
        this.removeAll();

        txtParentLicense.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(txtParentLicense);
        scrollPane.setPreferredSize(new Dimension(500, 150));
        Border border = scrollPane.getBorder();
        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), border));

        JPanel pnlParentLicense = new JPanel(new BorderLayout());
        pnlParentLicense.add(scrollPane);
        pnlParentLicense.setBorder(tb);

        this.add(pnlParentLicense,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(chbShowLicenseHistory,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 5, 5, 5), 0, 0));
        chbShowLicenseHistory.setEnabled(true);

        this.invalidate();
        this.validate();
        this.repaint();
    }

    /**
     * Stores the book and shows the default, non-history view; fillCurrentLicense reads bm without
     * a null check, so this must run before the checkbox is used.
     */
    public void setMetadata(BookMetadata metadata) {
        bm = metadata;
        init();
        chbShowLicenseHistory.setSelected(false);
        fillCurrentLicense(false);
    }

    private void fillCurrentLicense(boolean showHistory) {
        // setEditorKit gives the pane a new empty document from the kit, which clears what the
        // previous fill inserted; that document is then cast to XMLStyledDocument.
        txtParentLicense.setEditorKit(new SBEditorKit());
        if(showHistory){
            fillLicenseInfo((XMLStyledDocument) txtParentLicense.getDocument(), bm);
            // For an unpublished book, the parent was already inserted as the last entry of the
            // chain, so it is not appended again; a published book still gets its own license
            // added at the end.
            if(!bm.isPublished()&&bm.getParentBookMetadata()!=null){
                return;
            }
        }
        BookMetadata bmLast;
        // bmLast is the book itself once published, otherwise its parent; with neither, the pane
        // stays empty, and a null or empty license adds no block.
        if (bm.isPublished()) bmLast = bm;
        else bmLast = bm.getParentBookMetadata();
        if (bmLast == null) return;

        MutableAttributeSet indentAttrs = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(indentAttrs, 20);

        String headerText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LicenseFor");
        String copyrightText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LicenseCopyright");

        String license = bmLast.getLicense();
        if (license != null && license.length() > 0) {
            XMLStyledDocument doc = (XMLStyledDocument) txtParentLicense.getDocument();
            insertLicense(bmLast, headerText, copyrightText, doc, doc.getLength());
        }
        txtParentLicense.setCaretPosition(0);
    }

    private static void insertLicense(BookMetadata bmLast, String headerText, String copyrightText, XMLStyledDocument doc, int offs){
        String title = bmLast.getTitle();
        String url = bmLast.getLicenseUrl();
        String year = bmLast.getCopyrightYear();
        String holder = bmLast.getCopyrightHolder();

        if (url != null) { // show URL
                // Link target for the URL line only; it is removed below, so the marker run has no
                // "sbwl" and is handled as a marker rather than a link when clicked.
                urlAttrs.addAttribute("sbwl", url);
        }

        String s = headerText + " \"" + title + "\":\n";
        doc.superInsertString(offs, s, headerAttrs);
        offs +=s.length();

        s = copyrightText + ' ' + year + ' ' + holder + '\n';
        doc.superInsertString(offs, s, new SimpleAttributeSet());
        offs +=s.length();


        if (url != null) { // show URL
            s = url + '\n';
            doc.superInsertString(offs, s, urlAttrs);
            offs +=s.length();
        }
        urlAttrs.removeAttribute("sbwl");
        // The marker run stores the book so a later click can rebuild its license text; this BM
        // value stays in urlAttrs after the method returns.
        urlAttrs.addAttribute(BM, bmLast);

        doc.superInsertString(offs, showLicenseInfo, urlAttrs);
        offs +=showLicenseInfo.length();

        doc.superInsertString(offs, "\n", new SimpleAttributeSet());
    }

    /**
     * Inserts a block for every ancestor with a non-empty license, each at offset 0, so the
     * farthest ancestor ends up first. Example: book C whose parent B has parent A inserts B, then
     * A above it, giving A then B. The parent is reloaded by book code through the DAO before its
     * chain is walked, and the transaction is committed after the loop.
     */
    private static void fillLicenseInfo(XMLStyledDocument doc, BookMetadata metadata) {
        String headerText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LicenseFor");
        String copyrightText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LicenseCopyright");

        BookMetadata parentBm = null;
        DaoManager.startTransaction();
        if (metadata.getParentBookMetadata() != null) {
                String parentBookCode = metadata.getParentBookMetadata().getBookCode();
                parentBm = DaoManager.getBookMetadataDao().findByBookCode(parentBookCode);
        }
        MutableAttributeSet indentAttrs = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(indentAttrs, 20);

        for (; parentBm != null; parentBm = parentBm.getParentBookMetadata()) {
            String license = parentBm.getLicense();
            // A fresh set per ancestor keeps the BM and "sbwl" values set while inserting one
            // block from carrying into the next.
            urlAttrs = createUrlAttrs();

            if (license != null && license.length() > 0) {
                insertLicense(parentBm, headerText, copyrightText, doc, 0);
            }
        }
        DaoManager.commitTransaction();
    }

    /**
     * Bold, and two points larger than the default font size StyleConstants reports for an empty
     * set.
     */
    private static SimpleAttributeSet createHeaderAttrs() {
        SimpleAttributeSet headerAttrs = new SimpleAttributeSet();
        StyleConstants.setBold(headerAttrs, true);
        StyleConstants.setFontSize(headerAttrs, StyleConstants.getFontSize(headerAttrs) + 2);
        return headerAttrs;
    }

    private static SimpleAttributeSet createUrlAttrs(){
        SimpleAttributeSet urlAttrs = new SimpleAttributeSet();
        // The random "sbwl" value makes each set created here differ from every other in that
        // attribute; callers replace or remove it before use.
        urlAttrs.addAttribute("sbwl", String.valueOf(Math.random()));
        StyleConstants.setForeground(urlAttrs, SBDocument.WEBLINK_COLOR);
        StyleConstants.setUnderline(urlAttrs, true);
        StyleConstants.setFontFamily(urlAttrs, "Lucida Sans");
        return urlAttrs;
    }

    public void fillMetadata(BookMetadata metadata) {
    }

    public void setEditable(boolean enable) {
    }

    /**
     * Appends at the end of the document.
     */
    public static void addTextWithUrls(SBDocument doc, String text){
        addTextWithUrls(doc, text, doc.getLength());
    }

    public static void addTextWithUrls(SBDocument doc, String text, int offset){
        SimpleAttributeSet textAttrs = new SimpleAttributeSet();
        int startIndex = -1;

        for(String urlStartText: URL_STARTS){
            int ind = text.indexOf(urlStartText);
            if(ind>-1){
                if(startIndex>-1){
                    startIndex = Math.min(startIndex, ind);
                }else{
                    startIndex = ind;
                }
            }
        }

        if(startIndex>-1){
            int endIndex = text.length();
            int spaceIndex = text.indexOf(' ', startIndex+1);
            endIndex = spaceIndex>=0 ? Math.min(endIndex, spaceIndex) : endIndex;
            int dotSpaceIndex = text.indexOf(". ", startIndex+1);
            endIndex = dotSpaceIndex>=0 ? Math.min(endIndex, dotSpaceIndex) : endIndex;
            int braceIndex = text.indexOf(')', startIndex+1);
            endIndex = braceIndex>=0 ? Math.min(endIndex, braceIndex) : endIndex;
            int newlineIndex = text.indexOf('\n', startIndex+1);
            endIndex = newlineIndex>=0 ? Math.min(endIndex, newlineIndex) : endIndex;

            String content = text.substring(0, startIndex);
            doc.superInsertString(offset, content, textAttrs);
            String urlText = text.substring(startIndex, endIndex);
            urlAttrs.addAttribute("sbwl", urlText);
            doc.superInsertString(offset + content.length(), urlText, urlAttrs);

            addTextWithUrls(doc, text.substring(endIndex), offset+endIndex);
        }else{
            doc.superInsertString(offset, text, textAttrs);
        }
    }

    /**
     * Click handler for the license pane; needToOpen comes from LinkListener and is cleared while
     * a click is handled so that repeated clicks are dropped.
     */
    public class LicenseLinkListener extends LinkListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getSource() instanceof JEditorPane && needToOpen) {
                needToOpen = false;
                JTextComponent edit = (JTextComponent) e.getSource();
                // Maps the click point to a document offset, then reads the attributes of the
                // character run at that offset.
                int pos = edit.getUI().viewToModel(edit, e.getPoint());
                SBDocument doc = (SBDocument) edit.getDocument();
                AttributeSet attrs = doc.getCharacterElement(pos).getAttributes();
                String url = (String)attrs.getAttribute("sbwl");
                if(url!=null)
                    Browser.openURL(url);
                else{
                    Element el = doc.getCharacterElement(pos);
                    try {
                        String text = doc.getText(el.getStartOffset(), el.getEndOffset()-el.getStartOffset());
                        // Marker runs carry no "sbwl", so they are recognised by their exact text,
                        // newline included; clicks on any other text without a link do nothing.
                        if(text.equals(hideLicenseInfo))
                            hideLicenseInfo(el);
                        else if(text.equals(showLicenseInfo))
                            showLicenseInfo(el);
                    } catch (BadLocationException ex1) {
                        ex1.printStackTrace();
                    }
                }
                // needToOpen is restored only after the events already queued on the event thread
                // have run, so those events see it false and are skipped.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        needToOpen = true;
                    }
                });
            }
        }

        /**
         * Replaces a show marker with the stored book's license text and URL, each followed by a
         * newline and left out when null. Links in that text are made with addTextWithUrls, and a
         * hide marker carrying the same book follows it. The inserted paragraphs get a 20-point
         * left indent. hideLicenseInfo relies on this text taking exactly license.length()
         * characters directly before the hide marker.
         */
        private void showLicenseInfo(Element el) throws BadLocationException{
            BookMetadata bmAttrs = (BookMetadata)el.getAttributes().getAttribute(BM);
            String license =
                (bmAttrs.getLicense()==null ? "" : bmAttrs.getLicense()+'\n') +
                (bmAttrs.getLicenseUrl()==null ? "" : bmAttrs.getLicenseUrl()+'\n');

            SBDocument doc = (SBDocument)txtParentLicense.getDocument();
            txtParentLicense.getDocument().remove(el.getStartOffset(), showLicenseInfo.length());
            int offs = el.getStartOffset();
            addTextWithUrls(doc, license, offs);

            SimpleAttributeSet newAttrs = createUrlAttrs();
            newAttrs.addAttribute(BM, bmAttrs);
            newAttrs.removeAttribute("sbwl");
            doc.superInsertString(offs+license.length(), hideLicenseInfo, newAttrs);

            MutableAttributeSet indentAttrs = new SimpleAttributeSet();
            StyleConstants.setLeftIndent(indentAttrs, 20);
            doc.setParagraphAttributes(offs, license.length(), indentAttrs, false);
        }

        /**
         * Reverses showLicenseInfo: it rebuilds the same text from the stored book only to get its
         * length, removes the hide marker and that many characters before it, and puts back a show
         * marker with the indent reset to 0. Example: license "MIT" with no URL gives "MIT\n", so
         * the four characters before the marker are removed.
         */
        private void hideLicenseInfo(Element el) throws BadLocationException{
            BookMetadata bmAttrs = (BookMetadata)el.getAttributes().getAttribute(BM);
            String license =
                (bmAttrs.getLicense()==null ? "" : bmAttrs.getLicense()+'\n') +
                (bmAttrs.getLicenseUrl()==null ? "" : bmAttrs.getLicenseUrl()+'\n');

            SBDocument doc = (SBDocument)txtParentLicense.getDocument();
            int len = license.length();
            int offs = el.getStartOffset();
            // The marker goes first; the license text before it still starts at offs-len, because
            // removing text after it does not shift it.
            doc.remove(offs, hideLicenseInfo.length());
            doc.remove(offs-len, len);
            SimpleAttributeSet newAttrs = createUrlAttrs();
            newAttrs.addAttribute(BM, bmAttrs);
            newAttrs.removeAttribute("sbwl");
            doc.superInsertString(offs-len, showLicenseInfo, newAttrs);

            MutableAttributeSet indentAttrs = new SimpleAttributeSet();
            StyleConstants.setLeftIndent(indentAttrs, 0);
            doc.setParagraphAttributes(offs-len, showLicenseInfo.length()+1, indentAttrs, false);
        }
    }
}
