/*
 * Runs a six-page Swing wizard. The user prints test sheets on the selected printer, picks the
 * pictures that match how the sheets came out, and the wizard turns those answers into one integer
 * duplex setting. The constructor reads an earlier value into duplex, and the panel builders
 * decode it to preselect answers. initPrint1Panel must run before initPrint2Panel because it
 * strips the +32 flag that the second relies on being gone. Button clicks reach actionPerformed,
 * which sets aState and arrowUp and enables Next, and MoveToPageRunner re-checks Next on each page
 * change. finish or cancel encodes 2, 4, 8 or 16, plus 1 for aState and 32 for arrowUp, and stores
 * the result under the printer name.
 */
package sb.ui.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import org.apache.log4j.Logger;

import sb.biz.print.PrintDuplexSettings;
import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;
import sb.wizard.JWizard;
import sb.wizard.PageInfo;
import sb.wizard.WizardListener;

class DoubleSidedWizard
    extends JWizard
    implements WizardListener, ActionListener {

    /**
     * Source of the selected printer name and of the print service lookup used by PrintTest. The
     * name is shown in bold on two pages and is the key under which the result is stored.
     */
    private final PrintDialog printDialog;
    /**
     * Page panels. initPages adds them in this order, giving indexes 0 to 5. setCurrentPage and
     * MoveToPageRunner switch on these numbers, where 2 is print1Panel and 4 is print2Panel.
     */
    protected final JPanel startPanel = WidgetManager.getPanel();
    protected final JPanel ready1Panel = WidgetManager.getPanel();
    protected final JPanel print1Panel = WidgetManager.getPanel();
    protected final JPanel ready2Panel = WidgetManager.getPanel();
    protected final JPanel print2Panel = WidgetManager.getPanel();
    protected final JPanel successPanel = WidgetManager.getPanel();

    /**
     * Captions drawn on the front and back sheet pictures of the four grey buttons. They are
     * loaded once, when the class is loaded.
     */
    private static final String frontString = LocaleBundle.loadText("sb.ui.print.lbl.Front");
    private static final String backString = LocaleBundle.loadText("sb.ui.print.lbl.Back");
    /**
     * One PageFormat shared by every instance and by both test-print actions. Each action resets
     * it to portrait before building its Book.
     */
    private static PageFormat pf = new PageFormat();

    /**
     * Pictures for the first question. aButton shows an outline arrow at (50, 50) and bButton a
     * filled grey arrow at (400, 50), both in the half-scale drawing space of createButtonIcon.
     * They are built during field initialisation, before the constructor body runs.
     */
    private final JToggleButton aButton = new JToggleButton(createButtonIcon(new Point(50, 50), false));
    private final JToggleButton bButton = new JToggleButton(createButtonIcon(new Point(400, 50), true));

    /**
     * Radio twins of aButton and bButton. They sit in a different ButtonGroup from their toggles,
     * so actionPerformed selects each twin explicitly.
     */
    private final JRadioButton aRdb = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb1");
    private final JRadioButton bRdb = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb2");

    /**
     * Answers to the side question. Choosing rdbArrowUp sets arrowUp, which adds 32 to the stored
     * value.
     */
    private final JRadioButton rdbArrowUp = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdbArrowUp");
    private final JRadioButton rdbBlankUp = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdbBlankUp");
    private final JLabel lblSideQuestion = WidgetManager.getTextLabel("sb.ui.print.PrintDialog.DuplexTest.lblSide");

    /**
     * The four answers of the second test. Their icons start null and are drawn by setCurrentPage
     * when page 4 is entered. computeAndStorePrintConfig maps them to base values: front up 2,
     * back up 4, front down 8, back down 16.
     */
    private final JToggleButton greyFrontUpButton = new JToggleButton((Icon) null);
    private final JToggleButton greyBackUpButton = new JToggleButton((Icon) null);
    private final JToggleButton greyFrontDownButton = new JToggleButton((Icon) null);
    private final JToggleButton greyBackDownButton = new JToggleButton((Icon) null);

    /**
     * Radio twins of the four grey buttons, kept selected together with them by actionPerformed.
     */
    private final JRadioButton greyFrontUpRdb =WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb1");
    private final JRadioButton greyFrontDownRdb = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb2");
    private final JRadioButton greyBackUpRdb = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb3");
    private final JRadioButton greyBackDownRdb = WidgetManager.getRadioButton("sb.ui.print.PrintDialog.DuplexTest.rdb4");

    /**
     * Outcome returned by getResultOption: 2 until finish sets 0, and cancel sets 2 again.
     */
    protected int resultOption = 2;
    /**
     * A single runner is reused for every page move. Each move overwrites its pageIndex before
     * queueing it, so two moves queued before either runs both act on the later index.
     */
    private final MoveToPageRunner toPageRunner = new MoveToPageRunner(this);

    /**
     * aState is true when the first picture (aButton) was chosen and adds 1 to printConfig;
     * arrowUp adds 32. drawnAState holds the aState value from the last time the grey icons were
     * drawn, or null before the first drawing.
     */
    private boolean aState;
    private boolean arrowUp;
    private Boolean drawnAState;

    /**
     * printConfig holds the last encoded result. duplex holds the stored value read in the
     * constructor; the panel builders decode it in place and leave it changed.
     */
    private int printConfig;
    byte duplex;

    /**
     * duplex and printDialog must be set before initPages, because the builders decode duplex and
     * two panels read the printer name. The size is applied only after all pages exist.
     */
    DoubleSidedWizard(PrintDialog dialog, Window owner)
    {
        super(owner);
        // Earlier stored setting for this printer. A value of 0 leaves every answer unselected, so
        // Next stays disabled on the question pages until the user answers.
        duplex = BookPrinter.retrieveManualDuplexParameters(dialog);
        helpButton.setVisible(false);
        exitButton.setVisible(true);
        exitButton.setEnabled(true);

        // Must be assigned before initPages: initReady1Panel and initSuccessPanel call
        // getSelectedPrinterName on it, and would fail on null.
        printDialog = dialog;
        initPages();
        // Goes through this class's override, which does extra work only for index 4.
        setCurrentPage(0);
        applyWizardSizeFromPanels();
    }

    /**
     * Fills every panel first, then registers the panels in display order, which fixes the page
     * indexes used elsewhere. All six pages get the same title text.
     */
    private void initPages()
    {
        // Transparent panels let the wizard's own background show behind every page.
        startPanel.setOpaque(false);
        ready1Panel.setOpaque(false);
        print1Panel.setOpaque(false);
        ready2Panel.setOpaque(false);
        print2Panel.setOpaque(false);
        successPanel.setOpaque(false);

        initStartPanel();
        initReady1Panel();
        initPrint1Panel();
        initReady2Panel();
        initPrint2Panel();
        initSuccessPanel();

        // Page 0. The next five calls add indexes 1 to 5 in the same pattern.
        addPage(new PageInfo(startPanel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        addPage(new PageInfo(ready1Panel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        addPage(new PageInfo(print1Panel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        addPage(new PageInfo(ready2Panel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        addPage(new PageInfo(print2Panel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        addPage(new PageInfo(successPanel, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title"), null, LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.title")));
        // This registration routes page changes to moveToPage. Without it, Next would never be
        // disabled on an unanswered question page.
        addWizardListener(this);
    }

    /**
     * Page 0: a single wrapped message spanning the page width.
     */
    protected void initStartPanel()
    {
        startPanel.setLayout(new GridBagLayout());
        startPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        startPanel.setOpaque(false);

        // A read-only, unfocusable, transparent editor pane serves as a wrapping label. Every
        // message on the other pages is set up the same way.
        JEditorPane message = new JEditorPane();
        message.setEditorKit(new javax.swing.text.StyledEditorKit());
        message.setEditable(false);
        message.setFocusable(false);
        message.setOpaque(false);

        // Text uses the look-and-feel label font, two points larger, in the wizard's foreground
        // colour.
        Font textFont = UIManager.getFont("Label.font");
        Document doc = message.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());

        try
        {
            // Inserting at getLength() is always a valid offset, so the empty BadLocationException
            // handlers here and below are not expected to run.
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.startMessage"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        startPanel.add(message, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Page 1: a message naming the printer, a button that prints the first test job, and a
     * follow-up message.
     */
    private void initReady1Panel()
    {
        ready1Panel.setLayout(new GridBagLayout());
        ready1Panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ready1Panel.setOpaque(false);

        JEditorPane message1 = new JEditorPane();
        message1.setEditorKit(new javax.swing.text.StyledEditorKit());
        message1.setEditable(false);
        message1.setFocusable(false);
        message1.setOpaque(false);
        JEditorPane message2 = new JEditorPane();
        message2.setEditorKit(new javax.swing.text.StyledEditorKit());
        message2.setEditable(false);
        message2.setFocusable(false);
        message2.setOpaque(false);

        // The text is split around {0} so the printer name can be inserted in bold between the
        // halves. For example, "Load {0} now" gives part1 "Load " and part2 " now". The text must
        // contain {0}; otherwise indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException, which the catch below does not handle.
        String msg = LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Ready1Panel.message1");
        Font textFont = UIManager.getFont("Label.font");
        Document doc = message1.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());
        SimpleAttributeSet nameAttrs;
        try
        {
            // Copy of the plain attributes with bold added, used only for the printer name.
            nameAttrs = new SimpleAttributeSet(attrs);
            StyleConstants.setBold(nameAttrs, true);
            int index = msg.indexOf("{0}");
            String part1 = msg.substring(0, index);
            String part2 = msg.substring(index + 3);
            doc.insertString(doc.getLength(), part1, attrs);
            doc.insertString(doc.getLength(), printDialog.getSelectedPrinterName(), nameAttrs);
            doc.insertString(doc.getLength(), part2, attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        Document doc2 = message2.getDocument();
        try
        {
            doc2.insertString(doc2.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Ready1Panel.message2"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        // PrintTest1 sends the two-page first test job to the selected printer.
        JButton btnTest1 = WidgetManager.getButton("sb.ui.print.PrintDialog.DoubleSided.Ready1Panel.btnPrint");
        btnTest1.addActionListener(new PrintTest1());
        // Wrapping step. A pane whose one-line width exceeds 300 is given a 300-wide size with
        // unbounded height, and its preferred size is cleared so the view recomputes height for
        // that width. That height is then fixed with width 300. A 520-wide line becomes a 300-wide
        // block of several lines.
        Dimension dim = message1.getPreferredSize();
        if (dim.width > 300)
        {
            message1.setSize(new Dimension(300, Integer.MAX_VALUE));
            message1.setPreferredSize(null);
            dim = message1.getPreferredSize();
            message1.setPreferredSize(new Dimension(300, dim.height));
        }
        dim = message2.getPreferredSize();
        if (dim.width > 300)
        {
            message2.setSize(new Dimension(300, Integer.MAX_VALUE));
            message2.setPreferredSize(null);
            dim = message2.getPreferredSize();
            message2.setPreferredSize(new Dimension(300, dim.height));
        }

        // Rows from the top: spacer, message1, print button in the right column, message2. The
        // spacer and message2 carry weighty 0.5 each, so extra height is shared between them.
        Insets in5555 = new Insets(5, 5, 5, 5);
        ready1Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 0, 3, 1, 1.0, 0.5,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        ready1Panel.add(message1, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        ready1Panel.add(btnTest1, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            in5555, 0, 0));
        ready1Panel.add(message2, new GridBagConstraints(1, 3, 3, 1, 1.0, 0.5,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        ready1Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 0, 4, 1, 1.0, 0.5,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
    }

    /**
     * Page 2. It asks which sheet picture matches the first test (aButton or bButton) and which
     * side came up (arrow or blank). It also preselects both answers from a stored duplex value.
     */
    private void initPrint1Panel()
    {
        print1Panel.setLayout(new GridBagLayout());
        print1Panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        print1Panel.setOpaque(false);

        JEditorPane message1 = new JEditorPane();
        message1.setEditorKit(new javax.swing.text.StyledEditorKit());
        message1.setEditable(false);
        message1.setFocusable(false);
        message1.setOpaque(false);
        JEditorPane message2 = new JEditorPane();
        message2.setEditorKit(new javax.swing.text.StyledEditorKit());
        message2.setEditable(false);
        message2.setFocusable(false);
        message2.setOpaque(false);
        JEditorPane messageMain = new JEditorPane();
        messageMain.setEditorKit(new javax.swing.text.StyledEditorKit());
        messageMain.setEditable(false);
        messageMain.setFocusable(false);
        messageMain.setOpaque(false);

        Font textFont = UIManager.getFont("Label.font");
        Document doc = message1.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());
        try
        {
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print1Panel.message1"), attrs);

        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        doc = messageMain.getDocument();
        try
        {
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print1Panel.message2"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        Document doc2 = message2.getDocument();
        try
        {
            doc2.insertString(doc2.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print1Panel.message3"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        // Icons are 60x80, so each toggle is fixed at 70x90, leaving a 5-pixel margin per side.
        Dimension size = new Dimension(aButton.getIcon().getIconWidth() + 10, aButton.getIcon().getIconHeight() + 10);
        setButtonSize(aButton, size);
        setButtonSize(bButton, size);
        aButton.addActionListener(this);
        bButton.addActionListener(this);
        aRdb.addActionListener(this);
        bRdb.addActionListener(this);
        rdbArrowUp.addActionListener(this);
        rdbBlankUp.addActionListener(this);

        // Decodes a stored value, for example 41 = 32 + 8 + 1. It is odd, so picture a is
        // selected; it is above 32, so the arrow answer is selected and duplex becomes 9 for
        // initPrint2Panel.
        if (duplex != 0)
        {
            // The low bit is the aState flag. On an even value picture b is selected and aState
            // keeps its default of false.
            if (duplex %2 != 0)
            {
                aState = true;
                aRdb.setSelected(true);
                aButton.setSelected(true);
            }
            else
            {
                bRdb.setSelected(true);
                bButton.setSelected(true);
            }
            // Removing the 32 flag here leaves initPrint2Panel only the base value plus the low
            // bit. This is why the print1 builder must run first.
            if (duplex > 32)
            {
                rdbArrowUp.setSelected(true);
                arrowUp = true;
                duplex = (byte) (duplex - 32);
            }
            else
            {
                rdbBlankUp.setSelected(true);
            }
        }
        // Three separate groups keep one choice each among the toggle pair, the radio pair and the
        // side-question pair.
        ButtonGroup group = new ButtonGroup();
        ButtonGroup group2 = new ButtonGroup();
        ButtonGroup group3 = new ButtonGroup();
        group.add(aButton);
        group.add(bButton);
        group2.add(aRdb);
        group2.add(bRdb);
        group3.add(rdbArrowUp);
        group3.add(rdbBlankUp);

        aRdb.setOpaque(false);
        bRdb.setOpaque(false);
        // The question label sits on top, with both answers below it indented 25 pixels.
        JPanel sidePanel = new JPanel(new GridBagLayout());
        sidePanel.setOpaque(false);
        lblSideQuestion.setOpaque(false);
        lblSideQuestion.setFont(new Font(textFont.getFontName(), Font.PLAIN, textFont.getSize() + 2));
        rdbArrowUp.setFont(new Font(textFont.getFontName(), Font.PLAIN, textFont.getSize() + 2));
        rdbBlankUp.setFont(new Font(textFont.getFontName(), Font.PLAIN, textFont.getSize() + 2));
        rdbArrowUp.setOpaque(false);
        rdbBlankUp.setOpaque(false);
        sidePanel.add(lblSideQuestion, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));
        sidePanel.add(rdbArrowUp, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 25, 0, 5), 0, 0));
        sidePanel.add(rdbBlankUp, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 25, 0, 5), 0, 0));

        // One row: aRdb, aButton, a 20-pixel gap, bRdb, bButton.
        JPanel btnPanel = new JPanel();
        btnPanel.setOpaque(false);
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.X_AXIS));
        btnPanel.add(aRdb);
        btnPanel.add(aButton);
        btnPanel.add(Box.createHorizontalStrut(20));
        btnPanel.add(bRdb);
        btnPanel.add(bButton);

        // Same 300-pixel wrapping step as on page 1.
        Dimension dim = message1.getPreferredSize();
        if (dim.width > 300)
        {
            message1.setSize(new Dimension(300, Integer.MAX_VALUE));
            message1.setPreferredSize(null);
            dim = message1.getPreferredSize();
            message1.setPreferredSize(new Dimension(300, dim.height));
        }
        dim = message2.getPreferredSize();
        if (dim.width > 300)
        {
            message2.setSize(new Dimension(300, Integer.MAX_VALUE));
            message2.setPreferredSize(null);
            dim = message2.getPreferredSize();
            message2.setPreferredSize(new Dimension(300, dim.height));
        }
        Insets in5555 = new Insets(5, 5, 5, 5);
        // Rows from the top: spacer, message1, side question in the right column, main message,
        // picture row, message2, then a second spacer at row 7. The two spacers have equal weight,
        // so the content is centred vertically.
        print1Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 0, 3, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        print1Panel.add(message1, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        print1Panel.add(sidePanel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 15), 0, 0));

        print1Panel.add(messageMain, new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        print1Panel.add(btnPanel, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 15), 0, 0));
        print1Panel.add(message2, new GridBagConstraints(1, 5, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        print1Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 7, 3, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
    }

    /**
     * Page 3: two texts separated by a blank line, a button that prints the second test job, and a
     * closing message.
     */
    private void initReady2Panel()
    {
        ready2Panel.setLayout(new GridBagLayout());
        ready2Panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ready2Panel.setOpaque(false);

        JEditorPane message1 = new JEditorPane();
        message1.setEditorKit(new javax.swing.text.StyledEditorKit());
        message1.setEditable(false);
        message1.setFocusable(false);
        message1.setOpaque(false);
        JEditorPane message2 = new JEditorPane();
        message2.setEditorKit(new javax.swing.text.StyledEditorKit());
        message2.setEditable(false);
        message2.setFocusable(false);
        message2.setOpaque(false);

        Font textFont = UIManager.getFont("Label.font");
        Document doc = message1.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());
        try
        {
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Ready2Panel.message1"), attrs);
            doc.insertString(doc.getLength(), "\n\n", attrs);
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Ready2Panel.message2"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        Document doc2 = message2.getDocument();
        try
        {
            doc2.insertString(doc2.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Ready2Panel.message3"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        // PrintTest2 sends the one-page second test job.
        JButton btnTest2 = WidgetManager.getButton("sb.ui.print.PrintDialog.DoubleSided.Ready2Panel.btnPrint");
        btnTest2.addActionListener(new PrintTest2());
        Dimension dim = message1.getPreferredSize();
        if (dim.width > 300)
        {
            message1.setSize(new Dimension(300, Integer.MAX_VALUE));
            message1.setPreferredSize(null);
            dim = message1.getPreferredSize();
            message1.setPreferredSize(new Dimension(300, dim.height));
        }
        dim = message2.getPreferredSize();
        if (dim.width > 300)
        {
            message2.setSize(new Dimension(300, Integer.MAX_VALUE));
            message2.setPreferredSize(null);
            dim = message2.getPreferredSize();
            message2.setPreferredSize(new Dimension(300, dim.height));
        }
        Insets in5555 = new Insets(5, 5, 5, 5);
        // Rows: spacer, message1, button in the right column, message2, spacer. The two spacers
        // split extra height evenly.
        ready2Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 0, 3, 1, 1.0, 0.5,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        ready2Panel.add(message1, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
        ready2Panel.add(btnTest2, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));
        ready2Panel.add(message2, new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
        ready2Panel.add(Box.createVerticalStrut(1), new GridBagConstraints(1, 4, 3, 1, 1.0, 0.5,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            in5555, 0, 0));
    }

    /**
     * Page 4. It asks which of four two-sheet pictures matches the second test. The closing text
     * reuses the Print1Panel.message3 key.
     */
    private void initPrint2Panel()
    {
        print2Panel.setLayout(new GridBagLayout());
        print2Panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        print2Panel.setOpaque(false);

        JEditorPane message1 = new JEditorPane();
        message1.setEditorKit(new javax.swing.text.StyledEditorKit());
        message1.setEditable(false);
        message1.setFocusable(false);
        message1.setOpaque(false);
        JEditorPane message2 = new JEditorPane();
        message2.setEditorKit(new javax.swing.text.StyledEditorKit());
        message2.setEditable(false);
        message2.setFocusable(false);
        message2.setOpaque(false);

        Font textFont = UIManager.getFont("Label.font");
        Document doc = message1.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());
        try
        {
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print2Panel.message1"), attrs);
            doc.insertString(doc.getLength(), "\n\n", attrs);
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print2Panel.message2"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        Document doc2 = message2.getDocument();
        try
        {
            doc2.insertString(doc2.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.Print1Panel.message3"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        // Each grey picture shows two sheets side by side, so the size is 2 × 60 + 10 = 130 wide
        // by 90 high. It relies on aButton's icon already existing.
        Dimension size = new Dimension(2 * aButton.getIcon().getIconWidth() + 10, aButton.getIcon().getIconHeight() + 10);
        setButtonSize(greyFrontUpButton, size);
        setButtonSize(greyFrontDownButton, size);
        setButtonSize(greyBackUpButton, size);
        setButtonSize(greyBackDownButton, size);
        greyFrontUpButton.addActionListener(this);
        greyFrontDownButton.addActionListener(this);
        greyBackUpButton.addActionListener(this);
        greyBackDownButton.addActionListener(this);
        greyFrontUpRdb.addActionListener(this);
        greyFrontDownRdb.addActionListener(this);
        greyBackUpRdb.addActionListener(this);
        greyBackDownRdb.addActionListener(this);
        // One group for the four toggles and one for the four radios. Each group allows one of
        // four answers.
        ButtonGroup group = new ButtonGroup();
        ButtonGroup group2 = new ButtonGroup();
        group.add(greyFrontUpButton);
        group.add(greyBackUpButton);
        group.add(greyFrontDownButton);
        group.add(greyBackDownButton);
        group2.add(greyFrontUpRdb);
        group2.add(greyBackUpRdb);
        group2.add(greyFrontDownRdb);
        group2.add(greyBackDownRdb);

        // By now initPrint1Panel has removed any 32. Clearing the low bit leaves the base value: 9
        // becomes 8, selecting front down. Any other remainder selects nothing.
        if (duplex != 0)
        {
            if (duplex %2 != 0)
            {
                duplex = (byte) (duplex - 1);
            }
            if (duplex == 2)
            {
                greyFrontUpRdb.setSelected(true);
                greyFrontUpButton.setSelected(true);
            }
            else if (duplex == 4)
            {
                greyBackUpRdb.setSelected(true);
                greyBackUpButton.setSelected(true);
            }
            else if (duplex == 8)
            {
                greyFrontDownRdb.setSelected(true);
                greyFrontDownButton.setSelected(true);
            }
            else if (duplex == 16)
            {
                greyBackDownRdb.setSelected(true);
                greyBackDownButton.setSelected(true);
            }
        }
        // A 2x2 grid: the top row holds front up and front down, the bottom row back up and back
        // down. Each radio precedes its button, with 20-pixel gaps.
        JPanel btnPanel = new JPanel();
        btnPanel.setOpaque(false);
        JPanel btnSubPanel1 = new JPanel();
        JPanel btnSubPanel2 = new JPanel();
        btnSubPanel1.setOpaque(false);
        btnSubPanel2.setOpaque(false);
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
        btnSubPanel1.setLayout(new BoxLayout(btnSubPanel1, BoxLayout.LINE_AXIS));
        btnSubPanel2.setLayout(new BoxLayout(btnSubPanel2, BoxLayout.LINE_AXIS));
        btnSubPanel1.add(greyFrontUpRdb);
        btnSubPanel1.add(greyFrontUpButton);
        greyFrontUpRdb.setOpaque(false);
        btnSubPanel1.add(Box.createRigidArea(new Dimension(20, 0)));
        btnSubPanel1.add(greyFrontDownRdb);
        greyFrontDownRdb.setOpaque(false);
        btnSubPanel1.add(greyFrontDownButton);
        btnSubPanel2.add(greyBackUpRdb);
        greyBackUpRdb.setOpaque(false);
        btnSubPanel2.add(greyBackUpButton);
        btnSubPanel2.add(Box.createRigidArea(new Dimension(20, 0)));
        btnSubPanel2.add(greyBackDownRdb);
        greyBackDownRdb.setOpaque(false);
        btnSubPanel2.add(greyBackDownButton);
        btnPanel.add(btnSubPanel1);
        btnPanel.add(Box.createRigidArea(new Dimension(0, 20)));
        btnPanel.add(btnSubPanel2);

        // This page wraps at 400 instead of 300, matching its wider two-sheet buttons.
        Dimension dim = message1.getPreferredSize();
        if (dim.width > 400)
        {
            message1.setSize(new Dimension(400, Integer.MAX_VALUE));
            message1.setPreferredSize(null);
            dim = message1.getPreferredSize();
            message1.setPreferredSize(new Dimension(400, dim.height));
        }
        dim = message2.getPreferredSize();
        if (dim.width > 400)
        {
            message2.setSize(new Dimension(400, Integer.MAX_VALUE));
            message2.setPreferredSize(null);
            dim = message2.getPreferredSize();
            message2.setPreferredSize(new Dimension(400, dim.height));
        }
        // Rows: message1, button grid in the right column, message2.
        print2Panel.add(message1, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
        print2Panel.add(btnPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 15), 0, 0));
        print2Panel.add(message2, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Page 5: a message with the printer name in bold, three line breaks, then a second message.
     * The same {0} precondition applies as on page 1.
     */
    protected void initSuccessPanel()
    {
        successPanel.setLayout(new BoxLayout(successPanel, BoxLayout.LINE_AXIS));
        successPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        successPanel.setOpaque(false);

        String message1 = LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.SuccessPanel.message1");
        JEditorPane message = new JEditorPane();
        message.setEditorKit(new javax.swing.text.StyledEditorKit());
        message.setEditable(false);
        message.setFocusable(false);
        message.setOpaque(false);
        Font textFont = UIManager.getFont("Label.font");
        Document doc = message.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, textFont.getFontName());
        StyleConstants.setFontSize(attrs, textFont.getSize() + 2);
        StyleConstants.setForeground(attrs, this.getForeground());
        try
        {
            SimpleAttributeSet nameAttrs = new SimpleAttributeSet(attrs);
            StyleConstants.setBold(nameAttrs, true);

            int index = message1.indexOf("{0}");
            String part1 = message1.substring(0, index);
            String part2 = message1.substring(index + 3);

            doc.insertString(doc.getLength(), part1, attrs);
            doc.insertString(doc.getLength(), printDialog.getSelectedPrinterName(), nameAttrs);
            doc.insertString(doc.getLength(), part2, attrs);
            doc.insertString(doc.getLength(), "\n\n\n", attrs);
            doc.insertString(doc.getLength(), LocaleBundle.loadText("sb.ui.print.PrintDialog.DoubleSided.SuccessPanel.message2"), attrs);
        }
        catch (javax.swing.text.BadLocationException e)
        {
        }
        // In the horizontal BoxLayout, a Y alignment of 0.5 places the pane on the panel's
        // vertical centre line.
        message.setAlignmentY(.5f);
        successPanel.add(message);
    }

    /**
     * Setting min, max and preferred to one size stops BoxLayout from stretching or shrinking the
     * button.
     */
    private void setButtonSize(JToggleButton btn, Dimension size)
    {
        btn.setMinimumSize(size);
        btn.setMaximumSize(size);
        btn.setPreferredSize(size);
    }

    /**
     * Draws one sheet on a 300x400 translucent image. The 0.5 scale makes the drawing space
     * 600x800, so an arrow at (400, 50) covers pixels x 200 to 250 and y 25 to 175. The image is
     * then scaled to 60x80 and flushed to release its buffers.
     */
    private static Icon createButtonIcon(Point arrowPos, boolean isFilled)
    {
        BufferedImage bufImage = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300, 400, Transparency.TRANSLUCENT);

        Graphics2D gc = bufImage.createGraphics();
        TestSheetPrintable tsp = new TestSheetPrintable("", false, arrowPos, isFilled);
        gc.scale(.5, .5);
        tsp.draw(gc, 300);
        gc.dispose();
        ImageIcon retval = new ImageIcon(bufImage.getScaledInstance(60, 80, Image.SCALE_SMOOTH));
        bufImage.flush();
        bufImage = null;
        return retval;
    }

    /**
     * Builds a two-sheet picture. The left sheet has the front caption, the outline arrow and also
     * the filled grey arrow; the right sheet is blank apart from the back caption and a thick
     * border. The flag decides whether the grey arrow is turned upside down.
     */
    private Icon createLeftButtonIcon(boolean up)
    {
        BufferedImage bufImage1 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300, 400, Transparency.TRANSLUCENT);
        Graphics2D gc1 = bufImage1.createGraphics();
        BufferedImage bufImage2 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300, 400, Transparency.TRANSLUCENT);
        Graphics2D gc2 = bufImage2.createGraphics();
        BufferedImage bufImage3 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300 + 300 + 10, 400, Transparency.TRANSLUCENT);
        Graphics2D gc3 = bufImage3.createGraphics();
        TestSheetPrintable tsp = new TestSheetPrintable("", false, new Point(50, 50), false);
        // The caption is drawn before the scale, in image pixels, at 72 points with its baseline
        // at y 300.
        gc1.setFont(new Font(gc1.getFont().getName(), Font.PLAIN, 72));
        gc1.setColor(Color.black);
        gc1.drawString(frontString, 75, 300);
        // The unscaled transform is saved so the border is drawn in image pixels after both
        // arrows.
        AffineTransform old = gc1.getTransform();
        gc1.scale(.5, .5);
        tsp.draw(gc1, 300);
        tsp = new TestSheetPrintable("", false, new Point(450, 50), true);
        // The rotation is 180 degrees about (300, 400) in half-scale space, which is pixel (150,
        // 200), the image centre. It maps (x, y) to (600 − x, 800 − y). The arrow at x 450 to 550,
        // y 50 to 350 moves to x 50 to 150, y 450 to 750, pointing down in pixels x 25 to 75, y
        // 225 to 375.
        if (!up)
        {
            Point center =
                new Point(Math.round(bufImage1.getWidth()), Math.round(bufImage1.getHeight()));
            gc1.rotate(Math.PI, center.getX(), center.getY());
        }
        tsp.draw(gc1, 300);
        gc1.setTransform(old);
        // The front border uses the default thin stroke. The back border below uses the 8-unit
        // ARROW_STROKE.
        gc1.drawRect(1, 1, 298, 398);
        gc2.setColor(Color.BLACK);
        gc2.setStroke(TestSheetPrintable.ARROW_STROKE);
        gc2.drawRect(1, 1, 298, 398);
        gc2.setFont(new Font(gc1.getFont().getName(), Font.PLAIN, 72));
        gc2.setColor(Color.black);
        gc2.drawString(backString, 75, 300);
        gc1.dispose();
        gc2.dispose();
        // Composite 610 pixels wide: front at x 0, back at x 310, with a 10-pixel gap. Scaling to
        // height 80 with width −1 keeps the aspect ratio, giving 610 × 80 / 400 = 122 pixels wide.
        gc3.drawImage(bufImage1, 0, 0, null);
        gc3.drawImage(bufImage2, 310, 0, null);
        gc3.dispose();
        ImageIcon retval = new ImageIcon(bufImage3.getScaledInstance(-1, 80, Image.SCALE_SMOOTH));
        bufImage1.flush();
        bufImage2.flush();
        bufImage3.flush();
        bufImage1 = null;
        bufImage2 = null;
        bufImage3 = null;
        return retval;
    }

    /**
     * Same layout as createLeftButtonIcon, but the filled grey arrow is drawn on the back sheet.
     * That is why gc2 is also scaled by 0.5 and rotated about the same centre when the flag is
     * false.
     */
    private Icon createRightButtonIcon(boolean up)
    {
        BufferedImage bufImage1 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300, 400, Transparency.TRANSLUCENT);
        Graphics2D gc1 = bufImage1.createGraphics();
        BufferedImage bufImage2 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300, 400, Transparency.TRANSLUCENT);
        Graphics2D gc2 = bufImage2.createGraphics();
        BufferedImage bufImage3 = GraphicsEnvironment.
            getLocalGraphicsEnvironment().
            getDefaultScreenDevice().
            getDefaultConfiguration().
            createCompatibleImage(300 + 300 + 10, 400, Transparency.TRANSLUCENT);
        Graphics2D gc3 = bufImage3.createGraphics();
        TestSheetPrintable tsp = new TestSheetPrintable("", false, new Point(50, 50), false);
        gc1.setFont(new Font(gc1.getFont().getName(), Font.PLAIN, 72));
        gc1.setColor(Color.black);
        gc1.drawString(frontString, 75, 300);
        AffineTransform old1 = gc1.getTransform();
        AffineTransform old2 = gc2.getTransform();
        gc1.scale(.5, .5);
        gc2.scale(.5, .5);
        tsp.draw(gc1, 300);
        tsp = new TestSheetPrintable("", false, new Point(450, 50), true);
        if (!up)
        {
            Point center =
                new Point(Math.round(bufImage1.getWidth()), Math.round(bufImage1.getHeight()));
            gc2.rotate(Math.PI, center.getX(), center.getY());
        }
        tsp.draw(gc2, 300);
        gc1.setTransform(old1);
        gc2.setTransform(old2);
        gc1.drawRect(1, 1, 298, 398);
        gc2.setColor(Color.BLACK);
        gc2.setStroke(TestSheetPrintable.ARROW_STROKE);
        gc2.drawRect(1, 1, 298, 398);
        gc2.setFont(new Font(gc1.getFont().getName(), Font.PLAIN, 72));
        gc2.setColor(Color.black);
        gc2.drawString(backString, 75, 300);
        gc1.dispose();
        gc2.dispose();
        gc3.drawImage(bufImage1, 0, 0, null);
        gc3.drawImage(bufImage2, 310, 0, null);
        gc3.dispose();
        ImageIcon retval = new ImageIcon(bufImage3.getScaledInstance(-1, 80, Image.SCALE_SMOOTH));
        bufImage1.flush();
        bufImage2.flush();
        bufImage3.flush();
        bufImage1 = null;
        bufImage2 = null;
        bufImage3 = null;
        return retval;
    }

    /**
     * When page 4 is entered, the four grey icons are rebuilt only on the first visit or when
     * aState has changed since they were last drawn. Later visits reuse the existing images. The
     * base class then performs the page change.
     */
    public void setCurrentPage(int pageIndex)
    {
        if (pageIndex == 4)
        {
            if ((drawnAState == null) || drawnAState.booleanValue() !=
                aState)
            {
                greyFrontUpButton.setIcon(createLeftButtonIcon(true));
                greyBackUpButton.setIcon(createLeftButtonIcon(false));
                greyFrontDownButton.setIcon(createRightButtonIcon(true));
                greyBackDownButton.setIcon(createRightButtonIcon(false));
                if (aState)
                {
                    drawnAState = Boolean.TRUE;
                }
                else
                {
                    drawnAState = Boolean.FALSE;
                }
            }
        }
        super.setCurrentPage(pageIndex);
    }

    /**
     * Both methods work directly on the listener list inherited from JWizard.
     */
    public void addWizardListener(WizardListener lst)
    {
        listenerList.add(lst);
    }

    public void removeWizardListener(WizardListener lst)
    {
        listenerList.remove(lst);
    }

    /**
     * Encodes and stores the answers, marks the result as 0, then hides the owner window.
     */
    public void finish()
    {
        computeAndStorePrintConfig();
        resultOption = 0;
        owner.hide();
    }

    /**
     * A grey choice is stored even on cancel as long as one was made. The result option is 2
     * either way.
     */
    public void cancel()
    {
        if (greyFrontUpButton.isSelected() || greyBackUpButton.isSelected() ||
            greyFrontDownButton.isSelected() ||
            greyBackDownButton.isSelected())
        {
            computeAndStorePrintConfig();
        }
        resultOption = 2;
        owner.hide();
    }

    /**
     * Sets the base from the selected grey answer, then adds the flags. For example, back up with
     * picture a and arrow up gives 4 + 1 + 32 = 37. The base changes only when one of the four is
     * selected.
     */
    private void computeAndStorePrintConfig()
    {
        if (greyFrontUpButton.isSelected())
        {
            printConfig = 2;
        }
        else if (greyBackUpButton.isSelected())
        {
            printConfig = 4;
        }
        else if (greyFrontDownButton.isSelected())
        {
            printConfig = 8;
        }
        else if (greyBackDownButton.isSelected())
        {
            printConfig = 16;
        }
        if (aState)
        {
            printConfig++;
        }
        if (arrowUp)
        {
            printConfig += 32;
        }
        Logger.getRootLogger().info("Printer Configuration value is "+printConfig);
        // Stored under the selected printer name. The value fits in a byte: the largest possible
        // is 16 + 1 + 32 = 49.
        PrintDuplexSettings.store(printConfig, printDialog.getSelectedPrinterName());
    }

    public int getResultOption()
    {
        return resultOption;
    }

    /**
     * Zero until finish or cancel computes a value.
     */
    public int getPrintConfig()
    {
        return printConfig;
    }

    public void pageAdded(JWizard owner, int pageIndex, PageInfo page)
    {
    }

    public void pageRemoved(JWizard owner, int pageIndex, PageInfo page)
    {
    }

    /**
     * The work is deferred with invokeLater so focus and Next changes run after the current event
     * finishes. It reuses the single runner, overwriting its index.
     */
    public void moveToPage(JWizard owner, int sourceIndex, int destIndex)
    {
        toPageRunner.setPageIndex(destIndex);
        SwingUtilities.invokeLater(toPageRunner);
    }

    public void helpPage(JWizard owner, int sourceIndex)
    {
    }

    /**
     * Each picture and its radio twin sit in different groups, so each branch selects both. On
     * page 2, Next is enabled only once both the picture question and the side question have an
     * answer. Any grey answer on page 4 enables Next at once.
     */
    public void actionPerformed(ActionEvent e)
    {
        // An action has occurred, see which button has been pressed
        Object source = e.getSource();
        if (source.equals(aButton) || source.equals(aRdb))
        {
            aState = true;
            aRdb.setSelected(true);
            aButton.setSelected(true);
            if (rdbArrowUp.isSelected() || rdbBlankUp.isSelected())
            {
                nextButton.setEnabled(true);
            }
        }
        else if (source.equals(bButton) || source.equals(bRdb))
        {
            aState = false;
            bRdb.setSelected(true);
            bButton.setSelected(true);
            if (rdbArrowUp.isSelected() || rdbBlankUp.isSelected())
            {
                nextButton.setEnabled(true);
            }
        }
        else if (source.equals(rdbArrowUp))
        {
            arrowUp = true;
            if (aRdb.isSelected() || bRdb.isSelected())
            {
                nextButton.setEnabled(true);
            }
        }
        else if (source.equals(rdbBlankUp))
        {
            arrowUp = false;
            if (aRdb.isSelected() || bRdb.isSelected())
            {
                nextButton.setEnabled(true);
            }
        }
        else if (source.equals(greyFrontUpButton) || source.equals(greyFrontUpRdb))
        {
            greyFrontUpButton.setSelected(true);
            greyFrontUpRdb.setSelected(true);
            nextButton.setEnabled(true);
        }
        else if (source.equals(greyBackUpButton) || source.equals(greyBackUpRdb))
        {
            greyBackUpButton.setSelected(true);
            greyBackUpRdb.setSelected(true);
            nextButton.setEnabled(true);
        }
        else if (source.equals(greyFrontDownButton) || source.equals(greyFrontDownRdb))
        {
            greyFrontDownButton.setSelected(true);
            greyFrontDownRdb.setSelected(true);
            nextButton.setEnabled(true);
        }
        else if (source.equals(greyBackDownButton) || source.equals(greyBackDownRdb))
        {
            greyBackDownButton.setSelected(true);
            greyBackDownRdb.setSelected(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Every move is allowed. Unanswered pages are blocked instead by disabling Next in
     * MoveToPageRunner.
     */
    public boolean canMoveToPage(JWizard owner, int sourceIndex, int destIndex)
    {
        return true;
    }

//////////////////////////////////////////////////////////////////////
// INNER CLASS  TestSheetPrintable
//////////////////////////////////////////////////////////////////////
    static class TestSheetPrintable implements Printable {

        /**
         * displayText is drawn near the top. firstRun sets the text x position and turns on the
         * centred instruction lines. isArrowFilled chooses a light grey filled arrow over an
         * outline. arrowPos is the top-left of the arrow's 100x300 box.
         */
        String displayText;
        boolean firstRun;
        boolean isArrowFilled = false;
        Point arrowPos;
        private static int strokeSize = 8;

        /**
         * An 8-unit square-capped stroke. The icon builders also use it for the back-sheet border.
         */
        static BasicStroke ARROW_STROKE = new BasicStroke(strokeSize,
            BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER);

        /**
         * An upward arrow in local coordinates. The tip is at (50, 0), the head is 100 wide at y
         * 100, and the shaft runs x 30 to 70 down to y 300.
         */
        static Shape arrow =
            new Polygon(new int[] {50, 100, 70, 70, 30, 30, 0}, new int[] {0, 100, 100, 300, 300, 100, 100}, 7);

        TestSheetPrintable(String text, boolean first, Point arrowPos, boolean isFilled)
        {
            this.arrowPos = arrowPos;
            this.isArrowFilled = isFilled;
            displayText = text;
            firstRun = first;
        }

        /**
         * Draws in the caller's current transform. width is the drawing-space width, so text x is
         * 60 on a first run and width − 100 otherwise, for example 200 when width is 300. After a
         * filled arrow the colour stays light grey.
         */
        public void draw(Graphics2D g2d, int width)
        {
            g2d.setColor(Color.black);
            g2d.setFont(new Font("SansSerif", Font.BOLD, 72));
            int x = 60;
            if (!firstRun)
            {
                x = width - 100;
            }
            g2d.drawString(displayText, x, 100);
            if (!isArrowFilled)
            {
                drawArrow(g2d, arrowPos.x, arrowPos.y);
            }
            else
            {
                g2d.setColor(Color.lightGray);
                fillArrow(g2d, arrowPos.x, arrowPos.y);
            }
            if (firstRun)
            {
                // Shrinks the font from 20 points until the wider of the two instruction lines
                // leaves at least about 1 unit on each side. With width 300 and a 320-wide line at
                // size 20, x = round(−20 / 2) = −10, so size 19 is tried next. tl and rect keep
                // the layouts from the last size that fit.
                int size = 20;
                x = -1;
                java.awt.font.TextLayout tl = null, tl2 = null;
                Rectangle2D rect = null, rect2 = null;
                double maxWid;
                while (x < 1)
                {
                    Font font = new Font("SansSerif", Font.PLAIN, size);
                    tl = new java.awt.font.TextLayout(LocaleBundle.loadText("sb.ui.print.PrintDialog.DuplexTest.instructions1"), font, g2d.
                        getFontRenderContext());

                    tl2 = new java.awt.font.TextLayout(LocaleBundle.loadText("sb.ui.print.PrintDialog.DuplexTest.instructions2"), font, g2d.
                        getFontRenderContext());
                    rect = tl.getBounds();
                    rect2 = tl2.getBounds();
                    //x for width compare
                    maxWid = Math.max(rect.getWidth(), rect2.getWidth());
                    x = Math.round((float) (width - maxWid) / 2);
                    size--;
                }
                // Each line is centred on its own width, with baselines at 200 and 220.
                tl.draw(g2d, ((float) width - (float) rect.getWidth()) / 2, 200);
                tl2.draw(g2d, ((float) width - (float) rect2.getWidth()) / 2, 220);
                tl = null;
                tl2 = null;
            }
        }

        /**
         * Moves the origin to the imageable area and draws with the imageable width. It reports
         * PAGE_EXISTS for any pageIndex, because each Book page has its own instance and the Book
         * limits the page count.
         */
        public int print(Graphics g, PageFormat pf, int pageIndex)
        {
            Graphics2D g2d = (Graphics2D) g;
            g2d.translate(pf.getImageableX(), pf.getImageableY());
            draw(g2d, (int) pf.getImageableWidth());
            return Printable.PAGE_EXISTS;
        }

        private void drawArrow(Graphics2D g, int x, int y)
        {
            // The transform is restored so the translation does not carry into later drawing on
            // the same graphics.
            AffineTransform old = g.getTransform();
            g.translate(x, y);
            g.draw(arrow);
            g.setTransform(old);
        }

        private void fillArrow(Graphics2D g, int x, int y)
        {
            AffineTransform old = g.getTransform();
            g.translate(x, y);
            g.fill(arrow);
            g.setTransform(old);
        }

        private void drawArrowOld(Graphics2D g,
            int x1, int y1, int x2, int y2,
            int headLength, int headwidth)
        {
            int deltaX = x2 - x1;
            int deltaY = y2 - y1;
            double theta = Math.atan((double) deltaY / (double) deltaX);
            double theta2;
            if (deltaX < 0.0)
            {
                theta2 = theta + Math.PI;
            }
            else
            {
                theta2 = theta;
            }

            int lengthdeltaX = -(int) Math.round(Math.cos(theta2) * headLength);
            int lengthdeltaY = -(int) Math.round(Math.sin(theta2) * headLength);
            int widthdeltaX = (int) Math.round(Math.sin(theta2) * headwidth);
            int widthdeltaY = (int) Math.round(Math.cos(theta2) * headwidth);

            g.setStroke(ARROW_STROKE);

            g.drawLine(x1, y1, x2, y2 + strokeSize);
            g.drawLine(x2, y2, x2 + lengthdeltaX + widthdeltaX, y2 + lengthdeltaY -
                widthdeltaY);
            g.drawLine(x2, y2, x2 + lengthdeltaX - widthdeltaX, y2 + lengthdeltaY +
                widthdeltaY);
        }
    }

//////////////////////////////////////////////////////////////////////
// INNER CLASS  PrintTest
//////////////////////////////////////////////////////////////////////
    class PrintTest {

        /**
         * Finds the print service by the selected printer name. A null service prints nothing and
         * shows no message. Otherwise the Book is sent as a pageable document, one copy, with a
         * job name from the bundle. A PrintException is only logged, and the wizard carries on.
         */
        void printSheets(Book book)
        {
            DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
            PrintService service = printDialog.getPrintServiceManager().getService(printDialog.getSelectedPrinterName());
            if (service != null)
            {
                Doc doc = new SimpleDoc(book, flavor, null);
                DocPrintJob dpj = service.createPrintJob();
                try
                {
                    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
                    attrs.add(new Copies(1));
                    attrs.add(new JobName(LocaleBundle.loadText("sb.ui.print.PrintDialog.DuplexTest.PrintJobTitle"), Locale.US));
                    dpj.print(doc, attrs);
                }
                catch (PrintException e)
                {
                    Logger.getRootLogger().info("could not print test sheets");
                }
            }
        }
    }
//////////////////////////////////////////////////////////////////////
// INNER CLASS  PrintTest1
//////////////////////////////////////////////////////////////////////
    private class PrintTest1
        extends PrintTest
        implements ActionListener {

        /**
         * Two portrait pages. Page one has an outline arrow at the imageable origin. Page two has
         * a filled arrow whose 100-wide box ends at the right imageable edge, 50 units down; an
         * imageable width of 468 puts it at x 368.
         */
        public void actionPerformed(ActionEvent e)
        {
            Book bk = new Book();
            pf.setOrientation(PageFormat.PORTRAIT);
            bk.append(
                new TestSheetPrintable("", false, new Point(0, 0), false),
                pf);
            bk.append(
                new TestSheetPrintable("", false, new Point((int) pf.getImageableWidth() - 100, 50), true),
                pf);
            printSheets(bk);
        }
    }
//////////////////////////////////////////////////////////////////////
// INNER CLASS  PrintTest2
//////////////////////////////////////////////////////////////////////
    private class PrintTest2
        extends PrintTest
        implements ActionListener {

        /**
         * One portrait page with the filled arrow at the right edge, placed as on page two of the
         * first test job.
         */
        public void actionPerformed(ActionEvent e)
        {
            Book bk = new Book();
            pf.setOrientation(PageFormat.PORTRAIT);
            bk.append(
                new TestSheetPrintable("", false, new Point((int) pf.getImageableWidth() - 100, 50), true

                ), pf);
            printSheets(bk);
        }
    }

    /**
     * Queued by moveToPage. It focuses Next, or disables it on a question page with no answer yet,
     * and sets the default button for the target page.
     */
    protected class MoveToPageRunner
        implements Runnable {

        protected JWizard pagesContainer;
        protected int pageIndex;

        MoveToPageRunner(JWizard pagesContainer)
        {
            this.pagesContainer = pagesContainer;
        }

        public void setPageIndex(int pageIndex)
        {
            this.pageIndex = pageIndex;
        }

        public void run()
        {
            try
            {
                switch (pageIndex)
                {
                    // Page 1 (ready1Panel) has no answer to wait for, so Next just takes focus.
                    case 1:
                    {
                        nextButton.requestFocus();
                    }
                    break;
                    case 2:
                    {
                        // On page 2, Next stays usable only if a picture is already selected, for
                        // example from a stored value. Otherwise it is disabled until
                        // actionPerformed enables it.
                        if (aButton.isSelected() || bButton.isSelected())
                        {
                            nextButton.requestFocus();
                        }
                        else
                        {
                            nextButton.setEnabled(false);
                        }
                    }
                    break;
                    case 3:
                    case 5:
                    {
                        nextButton.requestFocus();
                    }
                    break;
                    case 4:
                    {
                        // Page 4 follows the same rule for the four grey answers.
                        if (greyFrontUpButton.isSelected() || greyFrontDownButton.isSelected()
                            || greyBackUpButton.isSelected() || greyBackDownButton.isSelected())
                        {
                            nextButton.requestFocus();
                        }
                        else
                        {
                            nextButton.setEnabled(false);
                        }
                    }
                    break;
                    case 6:
                    {
                        finish();
                    }
                    break;
                }

                // The root pane is null while the wizard is not inside a window. On the last page,
                // Finish becomes the default button so Enter finishes; on other pages Next is the
                // default.
                if (pagesContainer.getRootPane() != null)
                {
                    if (pageIndex == getPageCount() - 1)
                    {
                        finishButton.requestFocus();
                        pagesContainer.getRootPane().setDefaultButton(finishButton);
                    }
                    else
                    {
                        pagesContainer.getRootPane().setDefaultButton(nextButton);
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure is reported through ExceptionHandler with the page index, so it does
                // not escape onto the event thread.
                ExceptionHandler.handle("Unable to move to page " + pageIndex, e);
            }
        }
    }
}
