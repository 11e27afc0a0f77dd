package sb.ui.publish;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.publish.BookPublisher;
import sb.biz.publish.OnlinePublisher;
import sb.biz.publish.PublishValidater;
import sb.biz.publish.ValidationException;
import sb.dao.DaoException;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.task.LoadAndExportBooksTask;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSaveBookTask;
import sb.ui.exim.ExportFileUI;
import sb.ui.metadata.MetadataDialog;
import sb.ui.save.SaveUI;
import sb.util.MaxLengthDocument;
import sb.util.ProgressIndicator;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.util.logger.ProxyConfigDialog;
import sb.widget.WidgetManager;

import sun.awt.shell.ShellFolder;

/**
 * The owner window must be non-null and a RootPaneContainer, because the constructor registers a
 * listener on it and setRootPaneButton casts it to reach the root pane's default button.
 */
public class PublishPanel extends JPanel
{
    /**
     * Declaration order matters: actionPrevious and tryAgain step back by taking the ordinal minus
     * one, so inserting or reordering constants changes which page Previous reaches. Save has
     * ordinal 0, so stepping back from it would index -1.
     */
    private enum Pages
    {
        Save,
        Info,
        BookProperties,
        Export,
        Agreement,
        Ready,
        Completed
    }

    // Components

    private JComponent pnlButtons        = WidgetManager.getPanel();
    /**
     * Single message line shared by all pages. Its text may be HTML, and resizing the label
     * re-centres it through updateLabel.
     */
    private JLabel     lblInfoMessage    = WidgetManager.getTextLabel();

    /**
     * Holds the page-specific widgets. Each create...Pane method empties it before adding its own.
     */
    protected JPanel pnlContent        = WidgetManager.getPanel();

    /**
     * Cancel, Close and OK all dispose the owner window (see EventsHandler).
     */
    private JButton btnCancel      = WidgetManager.getCancelButton();
    private JButton btnOk          = WidgetManager.getOkButton();
    private JButton btnNext        = WidgetManager.getTextButton("btn.Default.Next");
    private JButton btnPrevious    = WidgetManager.getTextButton("btn.Default.Previous");
    private JButton btnClose       = WidgetManager.getTextButton("btn.Default.Close");
    private JButton btnPublish     = WidgetManager.getTextButton("btn.PublishPanel.Publish");
    private JButton btnBookProps   = WidgetManager.getTextButton("btn.PublishPanel.OpenBookProperties");
    private JButton btnSave        = WidgetManager.getTextButton("btn.PublishPanel.SaveBook");
    private JButton btnExport      = WidgetManager.getTextButton("btn.PublishPanel.ExportBook");
    /**
     * Shown only by handleNoServer. It re-runs the current page through tryAgain.
     */
    private JButton btnTryAgain    = WidgetManager.getTextButton("com.selnovik.key.KeysUpdater.TryAgain");
    /**
     * Opens the ProxyConfigDialog kept in dialog.
     */
    private JButton btnProxy       = WidgetManager.getTextButton("sb.util.logger.ErrorReportDialog.ProxyConfig");

    // Fields

    private JTextComponent txtBookTitle        = WidgetManager.getTextField("tfd.Default");
    private JTextComponent txtCopyrightHolder  = WidgetManager.getTextField("tfd.Default");
    private JTextComponent txtYear             = WidgetManager.getTextField("tfd.Default");
    /**
     * Holds the full license text, which fillMetadata reads back with getText(0, length).
     */
    private JEditorPane    txtLicense          = WidgetManager.getEditorPane();

    // Variables

    private Window owner; 
    /**
     * Supplies the active book and the metadata dialog, and is told through bookPublished after a
     * successful commit.
     */
    private final Editor editor;
    /**
     * The book being published. setBook replaces it and also resets the page state.
     */
    private Selnovik selnovik;
    /**
     * nextPage is the page actionNext builds next, and currPage is the page on screen. Both start
     * at Info, so the first actionNext shows the intro page.
     */
    private Pages nextPage = Pages.Info;
    private Pages currPage = Pages.Info;

    /**
     * One listener instance is shared by the four metadata documents, and any edit in them re-runs
     * checkNext.
     */
    private DocumentListener docListener = new  DocValidater();
    /**
     * Created on first use in configProxy and reused after that.
     */
    protected ProxyConfigDialog dialog;
        
    // Constructor    

    public PublishPanel (Editor editor, Window owner)
    {
        super ();
        this.editor = editor;
        this.owner = owner;
        // The constructor takes the active book but builds no page. setBook calls init to show the
        // first one.
        this.selnovik = editor.getActiveBook ();
        setup ();
    }

    // Setup cycle

    private void setup ()
    {
        // Listeners are bound before layout. bindGUIEvents needs owner, which the constructor has
        // already set.
        bindGUIEvents ();
        jbInit ();
    }

    private void jbInit ()
    {
        setLayout (new GridBagLayout ());

        pnlContent.setLayout (new GridBagLayout ());
        // With a fixed row count of 1, GridLayout ignores the column argument and makes one equal
        // cell per component. Pages therefore pad with empty boxes to push their buttons to the
        // right: five components give five cells, while the Ready page's three give three wider
        // cells.
        pnlButtons.setLayout(new GridLayout(1, 5, 10, 10));

        pnlButtons.setOpaque (false);

        // Takes the information icon from the current look and feel. It sits in column 0 and spans
        // five rows beside the message and content.
        JLabel lblInfoImage = WidgetManager.getTextLabel();
        lblInfoImage.setIcon (
                (Icon) UIManager.getLookAndFeelDefaults().get(
                        "OptionPane.informationIcon"));

        // setup panel
        add (lblInfoImage, new GridBagConstraints (0, 0, 1, 5, 0, 0, GridBagConstraints.PAGE_START,
                                                  GridBagConstraints.NONE, new Insets (15, 15, 5, 5), 0, 0));
        add (lblInfoMessage, new GridBagConstraints (1, 0, 2, 1, 1, 1, GridBagConstraints.PAGE_START,
                                                  GridBagConstraints.HORIZONTAL, new Insets (5, 5, 5, 5), 0, 0));
        add (pnlContent, new GridBagConstraints (1, 1, 2, 1, 1, 1, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH, new Insets (0, 5, 0, 5), 0, 0));
        // Row 5, spanning all three columns, puts the buttons below the icon's five-row span.
        add (pnlButtons, new GridBagConstraints (0, 5, 3, 1, 1, 1, GridBagConstraints.PAGE_END,
                                                  GridBagConstraints.HORIZONTAL, new Insets (5, 5, 5, 5), 0, 0));
    }

    // Accessors

    public void setBook (Selnovik b)
    {
        selnovik = b;
        // Both pointers are reset so that init and actionNext start from the intro page for the
        // new book.
        nextPage = Pages.Info;
        currPage = Pages.Info;

        init ();
    }

    // Logic

    private void init ()
    {
        // Chooses the first page. A published book gets only a Close button, and a modified or
        // never-stored book (null id) must be saved first. Otherwise actionNext, with nextPage at
        // Info, shows the intro page.
        if (selnovik.isPublished ())
            createAlreadyPublishedPane ();
        else if (selnovik.isDirty () || selnovik.getId () == null)
            createSavePane ();
        else
            actionNext ();
    }

    /**
     * Persists the book, publishes it and persists it again, all in one transaction, so the book
     * is saved once more after BookPublisher.publish has run. Returns true after commit. On
     * ValidationException or DaoException it rolls back, logs, replaces the page through setError
     * and returns false.
     */
    private boolean publish ()
    {
    	Logger.getLogger (getClass ()).debug("PublishPanel.publish");
        DaoManager.startTransaction ();
        try
        {
            DaoManager.getBookDao ().makePersistent (selnovik);

            BookPublisher.publish (selnovik);
            DaoManager.getBookDao ().makePersistent (selnovik);
            DaoManager.commitTransaction ();
            Logger.getLogger (getClass ()).debug("PublishPanel.publish published");
            // The editor is notified only after the commit has succeeded.
            editor.bookPublished (selnovik);
             // Resetting the formatting toolbar is queued on the event thread to run after the
             // current event.
             SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    editor.getFormattingToolBar ().setCharacterAttributes (
                        null);
                }
            });
            Logger.getLogger (getClass ()).debug("PublishRunnable end");
            return true;
        }
        catch (ValidationException e)
        {
            // Nothing is committed on failure. Both catch paths fall through to the error page
            // below.
            DaoManager.rollbackTransaction ();
            Logger.getLogger (getClass ()).error ("", e);
        }
        catch (DaoException e)
        {
            DaoManager.rollbackTransaction ();
            Logger.getLogger (getClass ()).error ("", e);
        }
        setError (LocaleBundle.getText ("sb.ui.publish.PublishListener.FailedToPublish"));
        return false;
    }

    // Layout 

    private void setRootPaneButton (JButton button)
    {
        ((RootPaneContainer) owner).getRootPane ().setDefaultButton (button);
        // Each page calls this after refilling the button row. Enter then fires the given button,
        // and focus moves to it.
        button.requestFocus ();
        // updateUI reinstalls the look-and-feel delegate, which revalidates and repaints the panel
        // after its children have been swapped.
        updateUI();
    }

    // Events binding

    private void bindGUIEvents ()
    {
        // Re-centres the message whenever the label changes size.
        lblInfoMessage.addComponentListener (new ComponentAdapter ()
        {
            public void componentResized (ComponentEvent e)
            {
                updateLabel ();
            }
        });

        // Each time the owner window is shown, the default button is set again. Next is preferred,
        // then Save, then Publish; if none is present, the default stays as it was.
        owner.addComponentListener (new ComponentAdapter ()
        {
            public void componentShown (ComponentEvent e)
            {
                // The buttons live in pnlButtons rather than directly in this panel, so both child
                // lists are searched.
                Collection<Component> components = new LinkedList<Component>(Arrays.asList(getComponents()));
                components.addAll(Arrays.asList(pnlButtons.getComponents()));
                
                JButton btn = null;
                
                if (components.contains (btnNext))
                {
                    btn = btnNext;
                }
                else if (components.contains (btnSave))
                {
                    btn = btnSave;
                }
                else if (components.contains (btnPublish))
                {
                    btn = btnPublish;
                }
                
                if (btn != null)
                {
                    setRootPaneButton (btn);
                }
            }
        });

        // One handler serves every button and tells them apart by event source.
        ActionListener listener = new EventsHandler ();
        btnOk         .addActionListener (listener);
        btnClose      .addActionListener (listener);
        btnCancel     .addActionListener (listener);
        btnSave       .addActionListener (listener);
        btnExport     .addActionListener (listener);
        btnPublish    .addActionListener (listener);
        btnBookProps  .addActionListener (listener);
        btnNext       .addActionListener (listener);
        btnPrevious   .addActionListener (listener);
        btnProxy      .addActionListener (listener);
        btnTryAgain   .addActionListener (listener);
    }

    /**
     * Steps back one enum position from currPage, except that a raw step landing on Export goes to
     * BookProperties and one landing on Agreement goes to Export. For example, from Ready (ordinal
     * 5) the raw step Agreement becomes Export, and from Agreement (4) the raw step Export becomes
     * BookProperties. currPage must not be Save.
     */
    private void actionPrevious()
    {
        lblInfoMessage.setEnabled(true);
        Pages page = Pages.values()[currPage.ordinal()-1];
        if (page == Pages.Export)
            { page = Pages.BookProperties; }
        else if (page == Pages.Agreement)
            { page = Pages.Export; }
        
        switch (page)
        {
            case Save:
                createSavePane();
                break;
            case Info:
                createIntroPane();
                break;
            case BookProperties:
                createBookPropertiesPane();
                break;
            case Export:
                createExportPane();
                break;
            case Agreement:
                createAgreementPane();
                break;
            case Ready:
                createReadyPane();
                break;
        }
        // The page being left becomes nextPage, so Next returns to it. Going back from Ready to
        // Export leaves nextPage at Ready, which matches what actionNext sets after building
        // Export.
        nextPage = currPage;
        currPage = page;
    }
    
    /**
     * Builds nextPage, makes it current and advances nextPage along Save, Info, BookProperties,
     * Export, Ready, Completed. Agreement also leads to Ready. Completed leaves nextPage
     * unchanged, so it is the final step.
     */
    private void actionNext()
    {
        lblInfoMessage.setEnabled(true);
        currPage = nextPage;
        
        switch (nextPage)
        {
            case Save:
                createSavePane();
                nextPage = Pages.Info;
                break;
            case Info:
                createIntroPane();
                nextPage = Pages.BookProperties;
                break;
            case BookProperties:
                createBookPropertiesPane();
                nextPage = Pages.Export;
                break;
            case Export:
                createExportPane();
                nextPage = Pages.Ready;
                break;
            case Agreement:
                createAgreementPane();
                nextPage = Pages.Ready;
                break;
            case Ready:
                createReadyPane();
                nextPage = Pages.Completed;
                break;
            case Completed:
                // Completed performs the publish itself; see createFinalPane.
                createFinalPane();
                break;
        }
    }
    
    /**
     * Measures the message with HTML tags removed. If it is at most 450 pixels wide, it is centred
     * with equal side insets of (350 - width) / 2, so a 250-pixel text gets 50-pixel insets. Wider
     * text fills the cell with 5-pixel insets on every side.
     */
    private void updateLabel ()
    {
        // remove all html marks
        FontMetrics fm = lblInfoMessage.getFontMetrics (lblInfoMessage.getFont ());
        // The pattern removes bare tags made of word characters and slashes, such as <html>, <br>
        // and </html>. Tags with attributes or spaces, and entities like &nbsp;, stay in and are
        // measured.
        String str = lblInfoMessage.getText ().replaceAll ("<[\\w\\/]*>", "");
        int width = fm.stringWidth (str);

        if (width <= 450)
        {
            ((GridBagLayout) getLayout ()).setConstraints (lblInfoMessage,
                                                           new GridBagConstraints (
                                                               1, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                               new Insets (5, (350 - width) / 2, 5, (350 - width) / 2),
                                                               0, 0));
        }
        else
        {
            ((GridBagLayout) getLayout ()).setConstraints (lblInfoMessage,
                                                           new GridBagConstraints (
                                                               1, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                               new Insets (5, 5, 5, 5), 0, 0));
        }

        // Lays out again right away so the new constraints take effect.
        doLayout ();
    }

    private void createIntroPane()
    {
        // The label is reset because the Ready page relabels this button as Complete.
        btnNext.setText(LocaleBundle.getText("btn.Default.Next")); //$NON-NLS-1$
        lblInfoMessage.setText (LocaleBundle.loadText("sb.ui.publish.PublishPanel.Message_1")); //$NON-NLS-1$
        // Save and export disable Publish, and the intro page turns it back on.
        btnPublish.setEnabled(true);
        
        pnlContent.removeAll();
        pnlButtons.removeAll();
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        // Publish here only calls actionNext, which moves to the book properties page.
        pnlButtons.add(btnPublish);
        pnlButtons.add(btnCancel);
        setRootPaneButton(btnPublish);
    }

    private void createAlreadyPublishedPane()
    {
        // A published book can only be closed; no other page is offered.
        lblInfoMessage.setText (LocaleBundle.loadText("sb.ui.publish.PublishPanel.Message_5"));

        pnlContent.removeAll();
        pnlButtons.removeAll();
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (btnClose);
        setRootPaneButton(btnClose);
    }

    private void createSavePane()
    {
        // Save starts a PublishSaveBookTask whose finish calls actionNext. nextPage is Info
        // whenever this page is shown (set by setBook, by actionNext, or by actionPrevious from
        // Info), so the intro page follows.
        lblInfoMessage.setText(LocaleBundle.loadText("sb.ui.publish.PublishPanel.Message_6"));

        pnlContent.removeAll();
        pnlButtons.removeAll();
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add (btnSave);
        pnlButtons.add (btnCancel);
        setRootPaneButton(btnSave);
    }

    private void createExportPane()
    {
        // Copies what was typed on the properties page into the book's in-memory metadata as the
        // wizard leaves that page. publish persists the book later.
        this.fillMetadata(this.selnovik.getBookMetadata());
        lblInfoMessage.setText(LocaleBundle.loadText("sb.ui.publish.PublishPanel.MessageExport"));
        
        pnlContent.removeAll();
        pnlButtons.removeAll();
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(btnPrevious);
        // Export opens a file chooser, and a finished PublishExportBookTask then advances to the
        // Ready page.
        pnlButtons.add(btnExport);
        pnlButtons.add(btnCancel);
        setRootPaneButton(btnExport);
    }

    private void createBookPropertiesPane()
    {
        if (selnovik.getBookMetadata().isPrimeVersion()) {
            lblInfoMessage.setText(LocaleBundle
                            .loadText("sb.ui.publish.PublishPanel.Message_7")); //$NON-NLS-1$
        } else {
            lblInfoMessage.setText(LocaleBundle
                    .loadText("sb.ui.publish.PublishPanel.Message_2")); //$NON-NLS-1$
        }

        btnNext.setText (LocaleBundle.getText ("btn.Default.Next")); //$NON-NLS-1$

        pnlButtons.removeAll ();
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(btnPrevious);
        pnlButtons.add(btnNext);
        pnlButtons.add(btnCancel);

        // Loads the metadata record by the book's metadata id in a short transaction of its own.
        // This bm, not selnovik's copy, fills the fields and is validated below.
        DaoManager.startTransaction ();
        BookMetadata bm = DaoManager.getBookMetadataDao ().
                load (selnovik.getBookMetadata ().getId ());
        DaoManager.commitTransaction ();

        pnlContent.removeAll ();
        JLabel lblBookTitle = WidgetManager.getTextLabel
                ("sb.ui.metadata.MetadataDialog.BookTitle");
        lblBookTitle.setText (LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.BookTitle") + " *"); //$NON-NLS-1$
        JLabel lblCopyrightHolder = WidgetManager.getTextLabel
                ("sb.ui.metadata.MetadataDialog.Copyright");
        lblCopyrightHolder.setText (LocaleBundle.getText ("sb.ui.metadata.MetadataDialog.Copyright")); //$NON-NLS-1$
        JLabel lblYear = WidgetManager.getTextLabel
                ("sb.ui.metadata.Year");
        lblYear.setText (LocaleBundle.getText ("sb.ui.metadata.Year")); //$NON-NLS-1$

        // A new document replaces the old one each time this page is built, so the listener is
        // attached after setDocument. A listener on the replaced document would never fire.
        txtCopyrightHolder.setDocument (new MaxLengthDocument (100));

        txtBookTitle.getDocument()       .addDocumentListener (docListener);
        txtCopyrightHolder.getDocument() .addDocumentListener (docListener);
        txtYear.setDocument (new MaxLengthDocument (20));
        txtYear.getDocument()            .addDocumentListener (docListener);
        txtLicense.getDocument ()        .addDocumentListener (docListener);

        JLabel lblLicense = WidgetManager.getTextLabel
                ("sb.ui.metadata.License");
        lblLicense.setText (LocaleBundle.getText ("sb.ui.metadata.License")); //$NON-NLS-1$

        // A fixed preferred size keeps the license editor small inside its scroll pane.
        txtLicense.setPreferredSize (new Dimension (100, 100));
        Component srltxtLicense = new JScrollPane (txtLicense);

        pnlContent.add (lblBookTitle, new GridBagConstraints (0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE, new Insets (0, 0, 5, 0), 0, 0));
        pnlContent.add (txtBookTitle, new GridBagConstraints (1, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.HORIZONTAL, new Insets (0, 5, 5, 0), 0, 0));
        if (!this.selnovik.getBookMetadata().isPrimeVersion()) {
            pnlContent.add (lblCopyrightHolder, new GridBagConstraints (0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets (0, 0, 5, 0), 0, 0));
            pnlContent.add (txtCopyrightHolder, new GridBagConstraints (1, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL, new Insets (0, 5, 5, 0), 0, 0));
            pnlContent.add (lblYear, new GridBagConstraints (0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets (0, 0, 5, 0), 0, 0));
            pnlContent.add (txtYear, new GridBagConstraints (1, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL, new Insets (0, 5, 5, 0), 0, 0));
            pnlContent.add (lblLicense, new GridBagConstraints (0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets (0, 0, 5, 0), 0, 0));
            pnlContent.add (srltxtLicense, new GridBagConstraints (1, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH, new Insets (0, 5, 5, 0), 0, 0));
        }
                
        // Row 4 is used even for prime versions, in which case rows 1 to 3 stay empty.
        pnlContent.add(btnBookProps, new GridBagConstraints(1, 4, 2, 1, 0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Setting the field texts fires docListener, so checkNext runs here. The validation below
        // then decides Next's state.
        initMeta (bm);

        this.setRootPaneButton(btnNext);
        
        try
        {
            // Validation, rather than the title-only checkNext, decides whether Next starts
            // enabled.
            PublishValidater.validate (bm);
            btnNext.setEnabled (true);
            btnNext.requestFocus();
        }
        catch (ValidationException e)
        {
            // Next stays disabled until an edit re-runs checkNext or openBookProps succeeds. Codes
            // other than 2, 5, 6 and 7 leave focus where it is.
            btnNext.setEnabled (false);
            // focus the field that failed validation
            switch (e.invalidField ())
            {
                case 2:
                    txtBookTitle.requestFocus ();
                    break;
                case 5:
                    txtCopyrightHolder.requestFocus ();
                    break;
                case 6:
                    txtYear.requestFocus ();
                    break;
                case 7:
                    txtLicense.requestFocus ();
                    break;
            }
        }
    }
    
    private void createAgreementPane()
    {
        // Stores the field values into the metadata before leaving the properties page, as
        // createExportPane does.
        fillMetadata(this.selnovik.getBookMetadata());
        
        pnlContent.removeAll();
        lblInfoMessage.setText("Agreement");
        btnNext.setText(LocaleBundle.getText("btn.Default.Next")); //$NON-NLS-1$
        
        pnlButtons.removeAll();
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(btnPrevious);
        pnlButtons.add(btnNext);
        pnlButtons.add(btnCancel);
        this.setRootPaneButton(btnNext);
        
        updateUI();
        
    }

    private void createReadyPane()
    {
        pnlContent.removeAll();
        lblInfoMessage.setText("Ready");

        // Next is relabelled Complete, and pressing it moves to Completed, where createFinalPane
        // publishes.
        btnNext.setText(LocaleBundle.getText("sb.ui.metadata.Complete")); //$NON-NLS-1$

        pnlButtons.removeAll();
        // Only three components are added, so GridLayout makes three wide cells here.
        pnlButtons.add(btnPrevious);
        pnlButtons.add(btnNext);
        pnlButtons.add(btnCancel);
        this.setRootPaneButton(btnNext);
    }    

    protected void createFinalPane()
    {
        // On failure, publish has already shown the error page through setError, so nothing more
        // is drawn.
        if (!publish())
        {
            return;
        }

        lblInfoMessage.setText(
                LocaleBundle.loadText("sb.ui.publish.PublishPanel.Message_4"));

        pnlContent.removeAll();

        pnlButtons.removeAll();
        pnlButtons.add (Box.createHorizontalBox());
        pnlButtons.add (Box.createHorizontalBox());
        pnlButtons.add (Box.createHorizontalBox());
        pnlButtons.add (Box.createHorizontalBox());
        pnlButtons.add (btnOk);
        setRootPaneButton(btnOk);
    }

    public void setError(String text)
    {
        // Shows the text with only an OK button, which closes the window.
        lblInfoMessage.setText(text);

        pnlContent.removeAll();

        pnlButtons.removeAll();
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(Box.createHorizontalBox());
        pnlButtons.add(btnOk);
        
        setRootPaneButton(btnOk);
        
        // Also changes the book itself: the metadata's published date becomes null, and setClean
        // marks the book unmodified.
        this.selnovik.getBookMetadata().setPublishedDate(null);
        this.selnovik.setClean();
    }
    
    public void handleNoServer (Object value)
    {
        String message = ""; //$NON-NLS-1$
        // value must be a Number, taken as an HTTP status code, or a String shown as is; any other
        // type fails the cast below. For a number, the message names the publish URL from
        // settings, the code and OnlinePublisher's explanation. A code of 501 gets an extra line
        // about proxies that block POST.
        if (value instanceof Number)
        {
            int errorCode = ((Number)value).intValue();
            String url = SelnovikConstants.SETTINGS.getString("url.publish");
            String explanation = OnlinePublisher.getHTTPResponse (errorCode);
            
            // Value MIGHT BE intercepted by a proxy server, which
            // returns HTTP_NOT_IMPLEMENTED (501)
            
            if (errorCode == 501)
            explanation += "<br>Required HTTP method (POST) is not available/restricted for your proxy. Please contact to your network administrator.";
            
            message = MessageFormat.format(HTTP_RESPONSE_PATTERN, url, Integer.valueOf(errorCode), explanation);
        }
        else
        {
            message = (String)value;
            
        }
        
        // The page offers proxy settings, a retry of the current page through tryAgain, and
        // Cancel, with the proxy button as the default.
        lblInfoMessage.setText (message);
        
        pnlContent.removeAll();
        pnlButtons.removeAll();
        pnlButtons.add (Box.createHorizontalBox ());
        pnlButtons.add(btnProxy);
        pnlButtons.add (btnTryAgain);
        pnlButtons.add (btnCancel);

        setRootPaneButton (btnProxy);
    }    

    /**
     * MessageFormat arguments: {0} is the publish URL, {1} the error code and {2} the explanation.
     */
    private static final String HTTP_RESPONSE_PATTERN = 
        "<html>Unable to connect to {0}.<br>Error code: {1}-&nbsp;{2}</html>";

    // Convert a validation error type to the metadata dialog's field index
    private static int mapField (int vType)
    {
        int field;

        // Examples: -1, which fillProperties uses to mean valid, and any unknown type both give 0.
        // An input of 1 gives 2, 2 gives 5, 5 gives 6 and 6 gives 7, while 0, 3 and 4 give 1, 3
        // and 4.
        switch (vType)
        {
            case -1:
                field = 0;
                break;

            case 0:
                field = 1;
                break;

            case 1:
                field = 2;
                break;

            case 2:
                field = 5;
                break;

            case 3:
                field = 3;
                break;

            case 4:
                field = 4;
                break;

            case 5:
                field = 6;
                break;

            case 6:
                field = 7;
                break;

            default:
                field = 0;
                break;
        }

        return field;
    }

    protected void exportBook()
    {
        Logger.getLogger (getClass ()).debug("Publish Panel - export button pushed");
        
        // Publish stays disabled during the export, and the export task's finish re-enables it.
        btnPublish.setEnabled (false);
        
        // The default export name is the book title plus "-UNpub.sef", placed in a "Selnovik
        // Exports" folder under the platform's default chooser folder. mkdirs returning false is
        // ignored here.
        String title = selnovik.getTitle () + "-UNpub.sef"; //$NON-NLS-1$
        File documentsFolder = (File) ShellFolder.get("fileChooserDefaultFolder"); //$NON-NLS-1$
        File exportFolder = new File(documentsFolder, "Selnovik Exports");
        exportFolder.mkdirs();
        
        File exportFile = new File(exportFolder, title);
        // A null result means no file was chosen, and no export starts.
        File res = ExportFileUI.displayFileChooser(exportFile, this);
        if (res != null)
        {
            Logger.getLogger(getClass()).debug("Publish Panel - export title set, export");
            btnExport.setEnabled(false);
            // Only this book's code is passed to the export task.
            List<String> bookCodes = Arrays.asList(new String[] { this.selnovik.getBookCode() });
            
            PublishExportBookTask task = new PublishExportBookTask(res, bookCodes);
            task.start();
        }
    }


    private void fillProperties ()
    {
        // Writes the page fields into the book's metadata and validates it to find the invalid
        // field (-1 if valid), then opens the metadata dialog at that field as mapped by mapField.
        // When the dialog's modal result is 0, its values go back into the book and the fields,
        // and the book is persisted in a transaction.
        BookMetadata bookMetadata = selnovik.getBookMetadata ();
        MetadataDialog dlg = editor.getEditorDialogManager().getMetadataDialog();
        // DrmManager decides whether the dialog opens in restricted mode.
        boolean restricted = !DrmManager.isEditable(selnovik);

        fillMetadata (bookMetadata);

        int invalidField = -1;
        try
        {
            PublishValidater.validate(bookMetadata);
        }
        catch (ValidationException e)
        {
            invalidField = e.invalidField();
        }
        
        dlg.initDialog (this.editor, bookMetadata,
                            restricted, mapField(invalidField));
        dlg.setVisible (true);

        if (dlg.getModalResult () == 0)
        {
            // A changed title is reported to the book before the dialog's values are copied into
            // it.
            if (!dlg.getBookTitle().equals (bookMetadata.getTitle ()))
            {
                selnovik.titleUpdated ();
            }

            dlg.fillMetadata (selnovik);
            initMeta (selnovik.getBookMetadata ());
            DaoManager.startTransaction ();
            DaoManager.getBookDao ().makePersistent (selnovik);
            DaoManager.commitTransaction ();
        }

        // If the metadata is still invalid, this throws a ValidationException out to
        // openBookProps, which disables Next.
        PublishValidater.validate(bookMetadata);
    }

    protected void checkNext ()
    {
        // Only the title is checked here. The fuller PublishValidater check runs when the
        // properties page is built and in openBookProps.
        if (txtBookTitle.getText ().length () > 0)
        {
            btnNext.setEnabled (true);
        }
        else
        {
            btnNext.setEnabled (false);
        }
    }

    protected void fillMetadata (BookMetadata bm)
    {
        bm.setTitle (txtBookTitle.getText ());
        bm.setCopyrightHolder (txtCopyrightHolder.getText ());
        bm.setCopyrightYear (txtYear.getText ());
        try
        {
            // The license is read as the document's whole content, from offset 0 to its length. A
            // BadLocationException is only logged, and the previous license is kept.
            bm.setLicense (txtLicense.getText (
                    0, txtLicense.getDocument ().getLength ()));
        }
        catch (BadLocationException e)
        {
            Logger.getLogger (getClass ()).error("", e );
        }
    }

    protected void initMeta (BookMetadata bm)
    {
        // Reverse of fillMetadata. Each setText fires docListener, so checkNext runs four times.
        txtBookTitle.setText (bm.getTitle ());
        txtCopyrightHolder.setText (bm.getCopyrightHolder ());
        txtYear.setText (bm.getCopyrightYear ());
        txtLicense.setText (bm.getLicense ());
    }

    public void setPublishEnabled (boolean enabled)
    {
        // Focus moves to Publish only when it is being enabled.
        btnPublish.setEnabled(enabled);
        if (enabled)
        {
            btnPublish.requestFocus();
        }
    }
    
    protected void save()
    {
        Logger.getLogger (getClass ()).debug("Publish Panel - save button pushed");

        btnPublish.setEnabled(false);

        // A false result from SaveUI.setTitles starts no save.
        if (SaveUI.setTitles (editor, selnovik))
        {
            Logger.getLogger (getClass ()).debug("Publish Panel - save title set, saving");
            // Save is disabled while the task runs, and its finish re-enables both Save and
            // Publish.
            btnSave.setEnabled(false);

            PublishSaveBookTask task = new PublishSaveBookTask (editor, selnovik);
            task.start();
        }
    }
    
    protected void configProxy()
    {
        // The dialog is created once, parented on the window holding this panel. That window must
        // be a JDialog or a JFrame, or the cast fails.
        if (dialog == null)
        {
            Window parent = SwingUtilities.getWindowAncestor (this);
            if (parent instanceof JDialog)
            {
                dialog = new ProxyConfigDialog ((JDialog) parent);
            }
            else
            {
                dialog = new ProxyConfigDialog ((JFrame) parent);
            }
        }
        dialog.setVisible (true);
    }   
    
    protected void openBookProps()
    {
        try
        {
            // Any exception from fillProperties, including its final ValidationException, disables
            // Next and returns focus to the properties button.
            fillProperties();
            btnNext.setEnabled (true);
            btnNext.requestFocus();
        }
        catch (Exception ex)
        {
            btnNext.setEnabled (false);
            btnBookProps.requestFocus ();
        }
    }
    
    protected void tryAgain()
    {
        // Re-shows the current page: nextPage takes currPage, and actionNext then makes it current
        // and builds it again, overwriting the currPage assigned here. For example, with currPage
        // at Completed, actionNext rebuilds Completed and publish runs once more. The step-back
        // index requires that currPage is not Save.
        Pages page = Pages.values()[currPage.ordinal()-1];
        if (page.equals(Pages.Export))
        {
            page = Pages.BookProperties;
        }
        nextPage = currPage;
        currPage = page;
        this.actionNext();
    }
    

    // =======================================================================
    // Inner classes
    // =======================================================================

    private class DocValidater implements DocumentListener
    {
        /**
         * Every document change, including attribute changes, re-runs checkNext.
         */
        public void insertUpdate (DocumentEvent e)
        {
            checkNext ();
        }

        public void removeUpdate (DocumentEvent e)
        {
            checkNext ();
        }

        public void changedUpdate (DocumentEvent e)
        {
            checkNext ();
        }
    }

    private class EventsHandler implements ActionListener
    {
        /**
         * Dispatches on the source button. Publish and Next both call actionNext.
         */
        public void actionPerformed (ActionEvent e)
        {
            Object source = e.getSource ();

            if (source == btnBookProps)
            {
                openBookProps();
            }
            else if (source == btnCancel || source == btnClose || source == btnOk)
            {
                // Cancel, Close and OK only dispose the owner window.
                PublishPanel.this.owner.dispose ();
            }
            else if (source == btnExport)
            {
                exportBook();
            }
            else if (source == btnNext)
            {
                actionNext ();
            }
            else if (source == btnPrevious)
            {
                actionPrevious();
            }
            else if (source == btnProxy)
            {
                configProxy();
            }
            else if (source == btnPublish)
            {
                actionNext ();
            }
            else if (source == btnSave)
            {
                save();
            }
            else if (source == btnTryAgain)
            {
                tryAgain();
            }
        }
    }

    private class PublishSaveBookTask extends EditorSaveBookTask
    {
        PublishSaveBookTask (Editor editor, Selnovik selnovik)
        {
            super (editor, selnovik);
            Logger.getLogger (getClass ()).debug("PublishSaveBookTask constructor");            
        }
        
        /**
         * Runs when the inherited save work ends. The wizard update is posted with invokeLater, so
         * it runs on the event thread whatever thread calls finished.
         */
        protected void finished()
        {
            Logger.getLogger (getClass ()).debug("PublishSaveBookTask finished");            
            super.finished();
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                    // On the save page nextPage is Info, so this shows the intro page.
                    PublishPanel.this.actionNext();
                    btnSave.setEnabled(true);
                    btnPublish.setEnabled(true);
                }
            });
            Logger.getLogger (getClass ()).debug("PublishSaveBookTask finished end");            
        }
    }
    
    private class PublishExportBookTask extends LoadAndExportBooksTask
    {
        PublishExportBookTask(File f, Collection<String> bookCodes)
        {
            // Export progress is shown by a ProgressIndicator on the owner window.
            super (f, bookCodes, new ProgressIndicator(owner));
            Logger.getLogger (getClass()).debug("PublishExportBookTask constructor");            
        }
        
        protected void finished()
        {
            Logger.getLogger (getClass()).debug("PublishExportBookTask finished");            
            super.finished();
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                    // On the export page nextPage is Ready, whether it was reached by Next or by
                    // Previous from Ready, so this shows the Ready page.
                    PublishPanel.this.actionNext();
                    btnExport.setEnabled(true);
                    btnPublish.setEnabled(true);
                }
            });
            Logger.getLogger (getClass()).debug("PublishExportBookTask finished end");            
        }
    }    
    
}    // end class
