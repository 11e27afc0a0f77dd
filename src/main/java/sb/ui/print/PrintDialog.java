/*
 * Shows a modal Swing dialog that gathers print options for a Selnovik and hands them to
 * BookPrinter and PrintTask through its getter methods. Construction runs jbInit, which builds the
 * panels and wires the listeners, and then init, which sets the initializing flag so those
 * listeners skip work while the combo boxes are filled and the Selnovik's saved PrintSettings are
 * applied. Printer discovery runs on a PrintersRefresher thread: initPrinters builds the combo
 * model off the event thread and posts the model, the status labels and the duplex controls
 * through SwingUtilities.invokeLater. Duplex choices come from the shared supportDuplex flag and
 * the saved settings through checkDuplexSupport. PrintListener writes the controls back into the
 * Selnovik's PrintSettings before every preview, sheet selection or print, and the cost button
 * opens a browser URL built from the current selection.
 */
package sb.ui.print;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.Layout;
import sb.model.PrintSettings;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Units;
import sb.task.ExportBooksTask;
import sb.ui.PrintedSheetPreview;
import sb.ui.action.DisposeListener;
import sb.ui.editor.Editor;
import sb.util.Browser;
import sb.util.ExceptionHandler;
import sb.util.InterruptListener;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

import sun.awt.AppContext;

/**
 * Print dialog for printing the Selnovik. The dialog contains other panels:
 * <ul>
 * <li>Printers Panel</li>
 * <li>Binding options Panel</li>
 * <li>Copies Panel</li>
 * <li>Preview Panel</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class PrintDialog extends SDialog
{
	
	/**
	 * Parameters used for the cost calculation request
	 */
	public static final String PPD_USER = "userCode";
	/**
	 * sendCostRequest takes its query parameter names from these keys, writing each one it uses as
	 * key=value after the url.ppd base address.
	 */
	public static final String PPD_TITLE = "title";
	public static final String PPD_SIZE = "size";
	public static final String PPD_ORIENTATION = "orientation";
	public static final String PPD_SELECTION = "selection";
	public static final String PPD_STUDY_GUIDE = "studyguide";
	public static final String PPD_PAGES = "pages";
	public static final String PPD_PATH = "path";
	public static final String PPD_BINDING = "binding";
	public static final String PPD_COPIES = "copies";
	public static final String PPD_COLOR = "color";
	public static final String PPD_COVERS = "covers";
	

	/**
	 * getBinding, setDuplexControls and updatePreview compare the selected binding item to these
	 * localized strings, so the binding combo must hold exactly these texts for the comparisons to
	 * match.
	 */
	public static final String BINDING_TYPE_SADDLE = LocaleBundle.getText("sb.ui.print.PrintDialog.lblBindingSaddle");
	public static final String BINDING_TYPE_PERFECT = LocaleBundle.getText("sb.ui.print.PrintDialog.lblBindingPerfect");

	/**
	 * Returned by getSelectedCoversType: BOOK when the book cover radio is selected, STUDYGUIDE
	 * when the study guide radio is selected, ALL when neither is.
	 */
	public static final int COVER_TYPE_BOOK = 0;
	public static final int COVER_TYPE_STUDYGUIDE = 1;
	public static final int COVER_TYPE_ALL = 2;

	/**
	 * Indexes into the two-element boolean array that checkDuplexSupport fills and that the duplex
	 * listeners read.
	 */
	private static final int AUTOMATIC_CHECK = 0;
	private static final int MANUAL_CHECK = 1;
	/**
	 * Key of the system parameter that getLastUsedPrinter reads and saveLastUsedPrinter writes
	 * through DaoManager.
	 */
	public static final String LAST_USED_PRINTER = "last_used_printer";

	/**
	 * Option for refreshing all printers on the system
	 */
	protected static final String scanNewPrintersText = LocaleBundle.getText("sb.ui.print.PrintDialog.scanForNewPrinters");
	/** Printing to a PostScript file */
	protected static final String printToPostScriptFile = LocaleBundle.getText("sb.ui.print.PrintDialog.PrintToFile");
	/** Printing to a PDF file */
	protected static final String printToPDFFile = LocaleBundle.getText("sb.ui.print.PrintDialog.PrintToPDF");

	/** The <code>javax.print.PrintServiceLookup$Services</code> class name */
	private static final String SERVICE_LOOKUP_CLASS = "javax.print.PrintServiceLookup$Services";

	/** The <code>Editor</code> to which this dialog is attached to */
	private final Editor editor;

	/**
	 * <code>ComboBox<code> that contains the layout settings of the Selnovik to be printed
	 */
	private JComboBox cbxPaperScale = WidgetManager.getComboBox();
	/**
	 * <code>ComboBox<code> that contains the layout sizes used in the preset paper size 
	 */
	private final JComboBox cbxPaperName = WidgetManager.getComboBox();
	/**
	 * <code>Spinner</code> for paper width setting
	 */
	private final JSpinner spnrPaperWidth = WidgetManager.getSpinner();
	/**
	 * <code>Spinner</code> for paper height setting
	 */
	private final JSpinner spnrPaperHeight = WidgetManager.getSpinner();
	/**
	 * Label displaying &quot;Width:&quot;
	 */
	protected JLabel lblWidth = WidgetManager.getTextLabel("lbl.ObjPropDlg.width");
	/**
	 * Label displaying &quot;Height:&quot;
	 */
	protected JLabel lblHeight = WidgetManager.getTextLabel("lbl.ObjPropDlg.height");


	/**
	 * Its model holds printer names as strings, followed by the PostScript file entry, the PDF
	 * entry when permitted and the rescan entry; selection changes reach selectedPrinterChanged
	 * through handlePrinterNameAction.
	 */
	private final JComboBox cbxPrinterName = WidgetManager.getComboBox();

	/** Label that contains the state of the selected Printer (eg. &quot;Accepting&quot;) */
	private final JLabel lblStatus = WidgetManager.getLabel();
	/** Label that contains the type of the selected Printer (eg. &quot;Postscript&quot;) */
	private final JLabel lblType = WidgetManager.getLabel();

	private final JCheckBox chbPrintTo = WidgetManager.getCheckBox("chb.PrintDlg.PrintTo");
	/**
	 * Option for automatic duplex printing, available if the printer supports duplex
	 */
	private final JRadioButton rdbAutomaticDuplex = WidgetManager.getRadioButton("rdb.PrintDlg.AutoDuplex");
	/**
	 * Option for manual duplex printing
	 */
	private final JRadioButton rdbManualDuplex = WidgetManager.getRadioButton("rdb.PrintDlg.ManualDuplex");
	/**
	 * If this option is selected, it is possible to print in duplex mode
	 */
	private final JCheckBox chbDuplex = WidgetManager.getCheckBox("chb.PrintDlg.Duplex");
	/**
	 * If this option is selected, covers are printed
	 */
	private final JCheckBox chbIncludeCover = WidgetManager.getCheckBox("chb.PrintDlg.IncludeCover");
	/**
	 * <code>ComboBox</code> containing binding possibilities (saddle or perfect)
	 */
	private final JComboBox cbxBindingType = WidgetManager.getComboBox();
	/**
	 * Preview Panel for displaying the result of the print task
	 */
	private final PrintedSheetPreview printedSheetPreview = new PrintedSheetPreview();
	/**
	 * Preview of the selected binding type
	 */
	private final BindingPreview bindingPreview = new BindingPreview();
	/**
	 * <code>ComboBox</code> that contains the parts to be printed, e.g. the book only,
	 * the book and study guide, the study guide only, the covers only or a section.
	 */
	private final JComboBox cbxPrintWhat = WidgetManager.getComboBox();
	/** Static text for select one or more specific sheets */
	private final String selectSheetsText = LocaleBundle.loadText("lbl.PrintDlg.SelectSheets");

	/**
	 * Number of copies to print
	 */
	private final JSpinner cbxNumOfCopies = WidgetManager.getSpinner();
	/**
	 * Shares printListener with the preview and print buttons; PrintListener tells them apart by
	 * event source and runs a preview print with isSelectSheets set.
	 */
	private final JButton btnSelectedSheets = WidgetManager.getTextButton("btn.PrintDlg.SelectSheets");

	private final JComboBox cbxPagesPerSheet = WidgetManager.getComboBox();


	/**
	 * Becomes the root pane's default button in init; initPrinters enables it only once a usable
	 * printer or the PDF entry is selected.
	 */
	private final JButton btnOk = WidgetManager.getTextButton("btn.PrintDlg.PrintButton");
	private final JButton btnCancel = WidgetManager.getCancelButton();
	private final JButton btnPreview = WidgetManager.getTextButton("btn.PrintDlg.Preview");
	private final JButton btnDuplexTest = WidgetManager.getTextButton("btn.PrintDlg.DuplexTest");

	/**
	 * One instance serves the preview, print and select-sheets buttons, so its printState holds
	 * the result of whichever ran last.
	 */
	protected final PrintListener printListener = new PrintListener();
	private final DuplexTestListener duplexTestListener = new DuplexTestListener();

	/**
	 * May be null; setBook replaces it and reruns init.
	 */
	protected Selnovik selnovik;

	/**
	 * Flag arrays set and read through the public setters and getters; this dialog only stores
	 * them.
	 */
	protected boolean[] selectedFronts, selectedBacks;

	/**
	 * PrintListener resets both to false on each click and then sets the one matching the clicked
	 * button, so after a Print click both are false.
	 */
	protected boolean isPreview = true;
	protected boolean isSelectSheets = true;
	private final JRadioButton rdbBookCover = WidgetManager.getRadioButton("lbl.PrintDlg.BookCover");
	private final JRadioButton rdbSGCover = WidgetManager.getRadioButton("lbl.PrintDlg.SGCover");
	/**
	 * Assigned on the event thread by initPrinters, so it is null until the first scan has posted
	 * its results; selectedPrinterChanged copes with the null.
	 */
	private PrintServiceManager serviceManager;
	/**
	 * Written on the event thread by selectedPrinterChanged and initPrinters, read by
	 * checkDuplexSupport, setDuplexControls and the duplex check box listener.
	 */
	private boolean supportDuplex;
	/**
	 * Created in jbInit; initPrinters attaches it to cbxPrinterName only if it is not already
	 * registered.
	 */
	protected ItemListener handlePrinterNameAction;
	/**
	 * True while init fills controls and while initPrinters adds the loading placeholder, so
	 * selectedPrinterChanged and the binding combo listener return without acting on those
	 * programmatic changes.
	 */
	private boolean initializing;
	/**
	 * Set by PrintListener's interrupt listener when the progress indicator reports an interrupt,
	 * and cleared before each print task starts.
	 */
	protected boolean isInterrupted;
	private final Insets zeroInsets = new Insets(0, 0, 0, 0);
	protected JPanel pnlBase = WidgetManager.getPanel();
	protected JPanel pnlBinding;
	protected JPanel pnlPreview;
	protected JPanel pnlCopies;
	protected JPanel pnlSelectedSheets;
	protected AbstractButton btnCost = new JButton(LocaleBundle.loadText("btn.PrintDlg.CostCalc"));
	JPanel pnlSection;
	protected JLabel lblSection = WidgetManager.getTextLabel("sb.ui.print.PrintDialog.lblSection");
	protected JLabel lblStartPage = WidgetManager.getTextLabel("sb.ui.print.PrintDialog.lblStartPage");
	protected JLabel lblEndPage = WidgetManager.getTextLabel("sb.ui.print.PrintDialog.lblEndPage");
	/**
	 * Start with the default JSpinner model; initPrintWhat gives both a 1..page-count model once a
	 * Selnovik is present.
	 */
	JSpinner spnrStartPage = new JSpinner(); 
	JSpinner spnrEndPage = new JSpinner(); 
	/**
	 * When selected, togglePPD hides the binding, copies and sheet panels and swaps the print
	 * button for the cost button.
	 */
	private JToggleButton btnPPD = WidgetManager.getToggleButton("btn.PrintDlg.PPD");


	private final JRadioButton rdb1Up = WidgetManager.getRadioButton("lbl.PrintDlg.rdb1Up");
	private final JRadioButton rdb2Up = WidgetManager.getRadioButton("lbl.PrintDlg.rdb2Up");

	/**
	 * Its text is a template whose [1] and [2] markers updatePreview replaces with the formatted
	 * width and height.
	 */
	JLabel lblMessage = WidgetManager.getTextLabel("lbl.PrintDlg.previewMessage");
		

	/**
	 * Creates a new print dialog using the <code>Editor</code> and the <code>Selnovik</code> object as parameters.
	 * 
	 * @param editor <code>Editor</code>
	 * @param b <code>Selnovik</code>
	 */
	public PrintDialog(Editor editor, Selnovik b)
	{
		// Passes the editor both as the owner and as the editor the dialog is attached to.
		this(editor, editor, b);
	}


	/**
	 * Creates the print dialog using a parent <code>SDialog</code>, an <code>Editor</code> and an
	 * <code>Selnovik</code> as parameters
	 * 
	 * @param parent Parent <code>SDialog</code>
	 * @param editor <code>Editor</code>
	 * @param b <code>Selnovik</code>
	 */
	public PrintDialog(SDialog parent, Editor editor, Selnovik b)
	{
		super(parent, "lbl.PrintDlg.Title", true);

		this.editor = editor;
		selnovik = b;

		// jbInit must run before init: init calls togglePPD, which sets the visibility of
		// pnlBinding, pnlCopies and pnlSelectedSheets, and those panels only exist after jbInit.
		jbInit();
		init();

		// This placement relative to the editor comes after init's setLocationRelativeTo(null) and
		// so replaces it.
		pack();
		setLocationRelativeTo(editor);
		setResizable(true);
	}

	/**
	 * Creates the print dialog using a parent <code>JFrame</code>, an <code>Editor</code> and an
	 * <code>Selnovik</code> as parameters
	 * 
	 * @param parent Parent <code>JFrame</code>
	 * @param editor <code>Editor</code>
	 * @param b <code>Selnovik</code>
	 */
	public PrintDialog(JFrame parent, Editor editor, Selnovik b)
	{
		super(parent, "lbl.PrintDlg.Title", true);

		this.editor = editor;
		selnovik = b;

		// Same order as the other constructor: panels first, then init, which needs them.
		jbInit();
		init();

		pack();
		setLocationRelativeTo(editor);
		setResizable(true);
	}

	// ---------------------------------------------------------------------------
	private void jbInit()
	{
		// Reacts only to SELECTED events, so a printer change runs selectedPrinterChanged once
		// instead of also for the item being deselected.
		handlePrinterNameAction = new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					selectedPrinterChanged();
			}
		};

		// Fills the print-what choices before the selection panel is built; init fills them again.
		initPrintWhat();

		final JPanel pnlBtnRight = WidgetManager.getPanel();

		// mac layout buttons differently than windows does
		pnlBtnRight.setLayout(new FlowLayout(FlowLayout.RIGHT));
		pnlBtnRight.add(btnCost);
		pnlBtnRight.add(btnPreview);
		// Mac shows Cancel before Print; other platforms show Print first.
		if (Platform.isMac())
		{
			pnlBtnRight.add(btnCancel);
			pnlBtnRight.add(btnOk);
		}
		else
		{
			pnlBtnRight.add(btnOk);
			pnlBtnRight.add(btnCancel);
		}

		alignSizes(new JComponent[] { btnPreview, btnCancel, btnOk, btnCost });
		
		btnPreview.addActionListener(printListener);
		
		btnDuplexTest.addActionListener(duplexTestListener);
		
		btnCancel.addActionListener(new DisposeListener(this));
		
		if (!Permissions.isPrintAllowed())
			btnOk.setVisible(false);
		btnOk.addActionListener(printListener);
	
		// Copies range from 1 to 9999 in steps of 1 and start at 1; getNumberOfCopies casts the
		// value to Integer.
		cbxNumOfCopies.setModel(new SpinnerNumberModel(1, 1, 9999, 1));
		cbxNumOfCopies.setBorder(BorderFactory.createEmptyBorder());

		// Every action event from the print-what combo refreshes the cover and section controls,
		// which depend on the chosen entry.
		cbxPrintWhat.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setComponentStateForPrintWhatSelection();
			}
		});

		chbPrintTo.setEnabled(false);

		// createSelectionPanel also builds pnlSection, which the print-what listener shows and
		// hides, so it has to exist before the user can change that combo.
		final JPanel pnlPrinter = createPrinterPanel();
		final JPanel pnlSelection = createSelectionPanel();
		pnlBinding = createBindingPanel();
		pnlPreview = createPreviewPanel();
		pnlCopies = createCopiesPanel();
		pnlSelectedSheets = createSpecificSheetsPanel();
		
		// Wires the cost button and starts it hidden; togglePPD shows it only in PPD mode.
		initPPD();


		// Printer panel in row 0 (only with print permission), selection in row 1, binding
		// spanning rows 2–4 of column 0, then copies, sheet selection and preview stacked in
		// column 1, and the buttons in row 6.
		pnlBase.setLayout(new GridBagLayout());
		pnlBase.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		// BEGIN row
		if(Permissions.isPrintAllowed())
		{
			pnlBase.add(pnlPrinter, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		}
		pnlBase.add(pnlSelection, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		pnlBase.add(pnlBinding, new GridBagConstraints(0, 2, 1, 3, 1.5, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 75));
		pnlBase.add(pnlCopies, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		pnlBase.add(pnlSelectedSheets, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		pnlBase.add(pnlPreview, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, zeroInsets, 0, 0));
		pnlBase.add(pnlBtnRight, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST,
				GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		// END row
		// -
		this.getContentPane().add(pnlBase, BorderLayout.CENTER);
	}

	/**
	 * Fills the choices of what to print, depending on whether the Selnovik has a study guide,
	 * and sets the page range of the section spinners.
	 */
	private void initPrintWhat()
	{
		// Cleared first because init and setBook run this again on a combo that already holds
		// entries.
		cbxPrintWhat.removeAllItems();
		
		// Without a study guide the entries are 0 book, 1 covers, 2 section; otherwise, including
		// when selnovik is null, 0 book, 1 book and study guide, 2 study guide, 3 covers, 4
		// section. getPrintCover relies on this covers index, 1 or 3.
		if(selnovik != null && selnovik.getStudyGuide() == null)
		{
			String[] strPrintChoice = new String[3];
			strPrintChoice[0] = LocaleBundle.loadText("lbl.PrintDialog.BookOnly");
			strPrintChoice[1] = LocaleBundle.loadText("lbl.PrintDialog.CoversOnly");
			strPrintChoice[2] = LocaleBundle.loadText("lbl.PrintDialog.Section");

			for (int i = 0; i < strPrintChoice.length; i++)
			{
				cbxPrintWhat.addItem(strPrintChoice[i]);
			}
		}
		else
		{
			String[] strPrintChoice = new String[5];
			strPrintChoice[0] = LocaleBundle.loadText("lbl.PrintDialog.BookOnly");
			strPrintChoice[1] = LocaleBundle.loadText("lbl.PrintDialog.BookAndStudyGuide");
			strPrintChoice[2] = LocaleBundle.loadText("lbl.PrintDialog.StudyGuideOnly");
			strPrintChoice[3] = LocaleBundle.loadText("lbl.PrintDialog.CoversOnly");
			strPrintChoice[4] = LocaleBundle.loadText("lbl.PrintDialog.Section");

			for (int i = 0; i < strPrintChoice.length; i++)
			{
				cbxPrintWhat.addItem(strPrintChoice[i]);
			}
		}
		if(selnovik!=null)
		{
			// The section spinners range from 1 to the content-type page count, and the end
			// spinner starts at the last page. With 120 pages, start is 1..120 at 1 and end is
			// 1..120 at 120. A count of 0 is taken as 1, so no model's initial value lies above
			// its maximum.
			int count = Math.max(1, selnovik.getContent().getContentTypePages().size());
			
			spnrStartPage.setModel(new SpinnerNumberModel(1, 1, count, 1));
			spnrEndPage.setModel(new SpinnerNumberModel(count, 1, count, 1));
		}
	}

	/**
	 * Keeps the duplex test label, the duplex controls and the status and type labels in step with
	 * the selected printer entry.
	 */
	private void selectedPrinterChanged()
	{
		// nothing to do while initializing dialog
		if (initializing)
			return;

		String selectedServiceName = this.getSelectedPrinterName();

		// Choosing the rescan entry disables Print and starts a background rescan instead of
		// treating the entry as a printer.
		if ((scanNewPrintersText).equals(selectedServiceName))
		{
			btnOk.setEnabled(false);
			refreshPrinters(); 
			return;
		}

		// check duplex parameters
		byte duplex = BookPrinter.retrieveManualDuplexParameters(this);
		// A result of 0 from retrieveManualDuplexParameters shows the "test" label; any other
		// value shows the "tested" label.
		String btnText;
		if (duplex == 0)
			btnText = LocaleBundle.getText("btn.PrintDlg.DuplexTest");
		else
			btnText = LocaleBundle.getText("btn.PrintDlg.DuplexTested");
		btnDuplexTest.setText(btnText);

		// get information on selected printer
		final PrintService service;
		// serviceManager is still null before the first scan posts its result; the service is then
		// null and the entry name is shown as the type.
		if (serviceManager == null) {
			service = null;
		} else {
			service = serviceManager.getService(selectedServiceName);
		}

		// must invoke this later as the printers won't be
		// loaded when this is called the first time.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				supportDuplex = PrintServiceManager.checkDuplex(service);

				// always turn test button on
				btnDuplexTest.setEnabled(true);

				// disable duplex button if printing to file
				if (isPrintToFile()) {
					// For file outputs, including any printer name containing "PDF", duplex counts
					// as supported unless the binding is PERFECT, and the manual test is disabled.
					supportDuplex = PrintDialog.this.getBinding() != Binding.PERFECT;
					btnDuplexTest.setEnabled(false);
				}

				setDuplexingControls(supportDuplex);

				// With no matching service, as for the file and PDF entries, the type label shows
				// the entry text and the status label keeps its previous text.
				if (service == null) {
					lblType.setText(selectedServiceName);
				} else {
					lblStatus.setText(PrintServiceManager.getStatus(service));
					lblType.setText(PrintServiceManager.getPrinterType(service));
				}
			}
		});
	}

	/**
	 * Calling this method will cause a re-scan of the printer services installed on the system
	 */
	public static void refreshSystemPrinterList()
	{
		// The lookup services are cached in the AppContext under the
		// PrintServiceLookup$Services class; removing that entry
		// forces the JRE to look up the print services again.
		try
		{
			// Finds the cached nested class by its binary name among PrintServiceLookup's declared
			// classes and removes only that AppContext entry.
			Class[] classes = PrintServiceLookup.class.getDeclaredClasses();
			for (int i = 0; i < classes.length; i++)
			{
				if (SERVICE_LOOKUP_CLASS.equals(classes[i].getName()))
				{
					AppContext.getAppContext().remove(classes[i]);
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and swallowed, leaving the cached service list as it was.
			e.printStackTrace();
		}
	}

	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
	}

	/**
	 * Causes the printers list to be refreshed
	 */
	public void refreshPrinters()
	{
		// The wait cursor set here is cleared by PrintersRefresher.finished on the event thread,
		// which also reapplies the saved print settings.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new PrintersRefresher().start();
	}

	/**
	 * <p>
	 * Scans for Printing Services installed on the system and caches results for faster
	 * display in the dialog.
	 * </p>
	 */
	public void initPrinters() 
	{
		// Clearing the lookup cache first lets printers added since the last scan appear in the
		// list.
		refreshSystemPrinterList();

		// create printer status change listener to be added to all services upon initialization
		PrintServiceAttributeListener listener = new PrintServiceAttributeListener() {
			public void attributeUpdate(PrintServiceAttributeEvent event) {
				getStatusLabel().setText(PrintServiceManager.getStatus(event.getPrintService()));
			}
		};

		// initialize service manager and construct combo box model
		final PrintServiceManager manager = new PrintServiceManager(listener);
		final PrintService[] services = manager.getServices();
		final DefaultComboBoxModel model = new DefaultComboBoxModel();
		// invokeLater runs runnables in the order they were posted, so the placeholder appears
		// first, then the listener and labels are set, then the full model replaces the
		// placeholder.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				serviceManager = manager;
				cbxPrinterName.removeAllItems();
				// On a rescan handlePrinterNameAction is already attached, and the flag makes
				// selectedPrinterChanged ignore the placeholder's selection.
				initializing = true;
				cbxPrinterName.addItem(LocaleBundle.getText("sb.ui.print.PrintDialog.LoadingPrinters"));
				initializing = false;
			}
		});

		// set defaultIndex to the index of the default printer service
		int defaultPrinter = -1;
		// Every service, even a null one, adds exactly one model entry, so index i means the same
		// printer in services and in the model; with services A, B and default B, defaultPrinter
		// becomes 1.
		for (int i = 0; i < services.length; i++) {

			model.addElement(services[i] == null ? "" : services[i].getName());

			if (services[i] != null && services[i].equals(manager.getDefaultService())) {
				defaultPrinter = i;
			}
		}
		// After the printers come the PostScript file entry, the PDF entry only with PDF
		// permission, and the rescan entry last.
		model.addElement(printToPostScriptFile);
		if(Permissions.isPrintToPdfAllowed())
			model.addElement(printToPDFFile);
		model.addElement(scanNewPrintersText);

		// initialize selected printer to the default printer or to Print to PDF
		String selectedServiceName = defaultPrinter > -1 ? services[defaultPrinter].getName() : printToPDFFile;

		final PrintService service = manager.getService(selectedServiceName);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Checking the registered listeners stops repeated rescans from attaching the
				// handler twice, which would run selectedPrinterChanged twice per change.
				boolean found = false;
				for (ItemListener actionListener :  cbxPrinterName.getItemListeners()) {
					if (actionListener.equals(handlePrinterNameAction))
						found = true;
				}
				if (!found)
					cbxPrinterName.addItemListener(handlePrinterNameAction);
				if (service != null) {
					lblStatus.setText(PrintServiceManager.getStatus(service));
					lblType.setText(PrintServiceManager.getPrinterType(service));
					btnOk.setEnabled(true);
				} else {
					// With no service found, Print is enabled only when the selection is the PDF
					// entry.
					btnOk.setEnabled(selectedServiceName.equals(printToPDFFile));
				}
			}
		});

		// must invoke the following later, as the printers
		// won't be loaded when this is called the first time.
		final int index = defaultPrinter;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Setting the model drops the placeholder; the following selection fires an
				// ItemEvent, so selectedPrinterChanged runs and posts its own duplex update.
				cbxPrinterName.setModel(model);
				if (index > -1)
				{
					supportDuplex = PrintServiceManager.checkDuplex(services[index]);
					cbxPrinterName.setSelectedIndex(index);
				}
				else // default to printing to pdf if no printer is found
				{
					// The PDF fallback is treated as duplex capable.
					supportDuplex = true;
					cbxPrinterName.setSelectedItem(selectedServiceName);
				}
				setDuplexingControls(supportDuplex);
			}
		});
	}

	protected JPanel createPrinterPanel()
	{
		JLabel lblName = WidgetManager.getTextLabel("lbl.PrintDlg.Name");
		setHotKeys(lblName, "lbl.PrintDlg.Name", cbxPrinterName);

		final JLabel lblStatusLbl = WidgetManager.getTextLabel("lbl.PrintDlg.StatusLbl");
		final JLabel lblTypeLbl = WidgetManager.getTextLabel("lbl.PrintDlg.TypeLbl");

		// The listener is attached even when the PPD button is left out of the panel for lack of
		// permission.
		btnPPD.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				togglePPD(e);
			}
		});
		
		final JPanel pnlResult = WidgetManager.getPanel();

		pnlResult.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.PrinterBorder")));
		pnlResult.setLayout(new GridBagLayout());

		// BEGIN row
		pnlResult.add(lblName, new GridBagConstraints(0, 0, 1, 1, .1, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		pnlResult.add(cbxPrinterName, new GridBagConstraints(1, 0, 2, 1, .8, 0.0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		// END row
		// BEGIN row
		pnlResult.add(lblStatusLbl, new GridBagConstraints(0, 1, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		pnlResult.add(lblStatus, new GridBagConstraints(1, 1, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		// END row
		// BEGIN row
		pnlResult.add(lblTypeLbl, new GridBagConstraints(0, 2, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		pnlResult.add(lblType, new GridBagConstraints(1, 2, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		if(Permissions.isPPDAllowed())
		{
			pnlResult.add(btnPPD, new GridBagConstraints(2, 1, 1, 2, .1, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
		}
		// END row

		return pnlResult;
	}

	protected void togglePPD(ActionEvent e)
	{
		// Reads the state from the event source, which is why init passes a synthetic event whose
		// source is btnPPD.
		AbstractButton button = (AbstractButton) e.getSource();
		pnlBinding.setVisible(!button.isSelected());
		pnlCopies.setVisible(!button.isSelected());
		pnlSelectedSheets.setVisible(!button.isSelected());

		btnCost.setVisible(button.isSelected());
		btnOk.setVisible(!button.isSelected());
		
		// Repacks so the dialog shrinks or grows with the panels shown or hidden.
		pack();
	}

	protected JPanel createCopiesPanel()
	{
		final JPanel result = WidgetManager.getPanel();

		JLabel lblNoc = WidgetManager.getTextLabel("lbl.PrintDlg.Noc");
		setHotKeys(lblNoc, "lbl.PrintDlg.Noc", cbxNumOfCopies);
		// set row
		result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.CopiesBorder")));
		result.setLayout(new GridBagLayout());
		result.add(lblNoc, new GridBagConstraints(0, 0, 1, 1, .0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		result.add(cbxNumOfCopies, new GridBagConstraints(1, 0, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		// The empty panel in column 2 has weight 1.0, takes the extra width and keeps the label
		// and spinner at the left.
		result.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		return result;
	}

	/**
	 * Creates the panel for selecting specific sheets to print.
	 */
	protected JPanel createSpecificSheetsPanel()
	{
		final JPanel result = WidgetManager.getPanel();

		result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.SelectSheetsBorder")));
		result.setLayout(new GridBagLayout());

		final JTextArea message = WidgetManager.getTextArea();
		
		message.setEditable(false);
		message.setFocusable(false);
		message.setOpaque(false);
		message.setWrapStyleWord(true);
		message.setLineWrap(true);
		message.setText(selectSheetsText);
		
		btnSelectedSheets.addActionListener(printListener);
		
		// Sizing the text area 200 wide first makes its preferred height follow the wrapped text
		// at that width; the preferred size then fixes the width at 200.
		message.setSize(new Dimension(200,1000));
		message.setPreferredSize(new Dimension(200,message.getPreferredSize().height));
		result.add(message, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		result.add(btnSelectedSheets, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 3, 5), 0, 0));

		return result;
	}

	protected JPanel createPreviewPanel()
	{
		final JPanel result = WidgetManager.getPanel();
		result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.PreviewBorder")));
		result.setLayout(new BorderLayout());
		result.add(printedSheetPreview, BorderLayout.CENTER);

		// The size message sits west of the sheet preview, which fills the centre.
		result.add(lblMessage, BorderLayout.WEST);
		return result;
	}

	/**
	 * Creates the selection panel for specifying what to print.
	 * 
	 * @return The panel containing the selection options.
	 */
	protected JPanel createSelectionPanel()
	{
		final JLabel lblPrintWhat = WidgetManager.getTextLabel("lbl.PrintDlg.PrintWhat");
		setHotKeys(lblPrintWhat, "lbl.PrintDlg.PrintWhat", cbxPrintWhat);

		// The two cover radio buttons start hidden with the book cover preselected;
		// setComponentStateForPrintWhatSelection shows them for covers only when a study guide
		// exists.
		rdbBookCover.setVisible(false);
		rdbBookCover.setSelected(true);

		rdbSGCover.setVisible(false);

		// Grouped so at most one cover type can be selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbBookCover);
		bg.add(rdbSGCover);

		chbIncludeCover.setSelected(true);

		final JPanel result = WidgetManager.getPanel();
		result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.SelectionBorder")));
		result.setLayout(new GridBagLayout());
		
		// new row
		result.add(lblPrintWhat, new GridBagConstraints(0, 0, 1, 1, .0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		result.add(cbxPrintWhat, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// new row
		result.add(chbIncludeCover, new GridBagConstraints(0, 1, 1, 1, .0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		
		// new row
		result.add(rdbBookCover, new GridBagConstraints(0, 2, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		// new row
		result.add(rdbSGCover, new GridBagConstraints(0, 3, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		// new row
		
		pnlSection = createSectionPanel();
		// Hidden until the Section entry is chosen; it occupies column 1 of the row holding the
		// include-cover check box.
		pnlSection.setVisible(false);
		result.add(pnlSection, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		
		return result;
	}
	
	protected JPanel createSectionPanel()
	{
		JPanel p = new JPanel(new GridBagLayout());
		p.add(lblSection, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		p.add(lblStartPage, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		p.add(spnrStartPage, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		p.add(lblEndPage, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
		p.add(spnrEndPage, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 0), 0, 0));
		return p;
	}

	protected void initPPD()
	{
		ActionListener PPDHandler = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendCostRequest(e);
			}
		};
		btnCost.addActionListener(PPDHandler);
		
		btnCost.setVisible(false);
	}
	
	protected void sendCostRequest(ActionEvent e)
	{
		// Only the cost button triggers the request; other sources are ignored.
		if(e.getSource().equals(btnCost))
		{
			// The Selnovik is exported to a file first, and that file's absolute path is sent
			// URL-encoded as the path parameter.
			File book = ExportBooksTask.export(selnovik);
			String sefPath = book.getAbsolutePath();

			try {
				StringBuffer url = new StringBuffer();
				url.append(SelnovikConstants.SETTINGS.getString("url.ppd"));
				url.append('?').append(PPD_USER).append('=').append(UserManager.getActiveUser().getUserCode());
				// The title and path are URL-encoded as UTF-8; the other values are appended as
				// produced.
				url.append('&').append(PPD_TITLE).append('=').append(URLEncoder.encode(selnovik.getTitle(), "UTF-8"));
				url.append('&').append(PPD_SELECTION).append('=').append(getPrintWhat());
				url.append('&').append(PPD_STUDY_GUIDE).append('=').append(selnovik.getStudyGuide() != null);
				url.append('&').append(PPD_PAGES).append('=').append(calculatePages());
				url.append('&').append(PPD_PATH).append('=').append(URLEncoder.encode(sefPath, "UTF-8"));
				url.append('&').append(PPD_COVERS).append('=').append(Boolean.toString(rdbBookCover.isSelected()));
				Browser.openURL(url.toString());
			} catch (IllegalArgumentException e1) {
				JOptionPane.showMessageDialog(this, e1.getMessage(), this.getTitle(), JOptionPane.WARNING_MESSAGE);
			} catch (UnsupportedEncodingException e1) {
				Logger.getLogger(getClass()).error("", e1);
			}
		}
	}
	
	/**
	 * Builds the pages text from getPrintWhat and the include-cover box; excluding covers
	 * subtracts 4 from a page count, so 40 pages give "40" with covers and "36" without, a section
	 * 3 to 10 with covers gives "3 - 10 and Covers", and covers only falls to the default "4".
	 */
	protected String calculatePages() throws IllegalArgumentException
	{
		String result;
		
		if(selnovik.getStudyGuide() == null)
		{
			// Without a study guide getPrintWhat yields 0 for book, 1 for covers and 8 for
			// section; 1 takes the default.
			switch(getPrintWhat())
			{
				case 0:
					if(chbIncludeCover.isSelected())
					{
						result = Integer.toString(selnovik.getContent().getPages().size());
					}
					else
					{
						result = Integer.toString(selnovik.getContent().getPages().size()-4);
					}
					break;
				case 8: result = Integer.toString(getStartPage()) + " - " + Integer.toString(getEndPage());
						if(chbIncludeCover.isSelected())
						{
							result = result + " and Covers";
						}
						break;
				default:
					result = "4";
				
			}
		}
		else
		{
			// With a study guide getPrintWhat yields 0 to 3 or 8; 3, covers only, takes the
			// default.
			switch(getPrintWhat())
			{
				case 0:
				{
					if(chbIncludeCover.isSelected())
					{
						result = Integer.toString(selnovik.getContent().getPages().size());
					}
					else
					{
						result = Integer.toString(selnovik.getContent().getPages().size()-4);
					}
					break;
				}
				// Adds book and study guide counts, each reduced by 4 without covers: 40 and 20
				// pages without covers give 36 + 16 = 52.
				case 1:
				{
					if(selnovik.getStudyGuide()!=null)
					{
						int value;
						if(chbIncludeCover.isSelected())
						{
							value = selnovik.getContent().getPages().size();
						}
						else
						{
							value = selnovik.getContent().getPages().size()-4;
						}
						if(chbIncludeCover.isSelected())
						{
							value = value + selnovik.getStudyGuide().getPages().size();
						}
						else
						{
							value = value + selnovik.getStudyGuide().getPages().size()-4;
						}						
						result = Integer.toString(value);
					}
					else
					{
						throw new IllegalArgumentException("This Book has no StudyGuide");
					}
					break;
				}
				case 2: 
				{
					if(selnovik.getStudyGuide()!=null)
					{
						if(chbIncludeCover.isSelected())
						{
							result = Integer.toString(selnovik.getStudyGuide().getPages().size());
						}
						else
						{
							result = Integer.toString(selnovik.getStudyGuide().getPages().size()-4);
						}
					}
					else
					{
						throw new IllegalArgumentException("This Book has no StudyGuide");
					}
					break;
				}
				case 8: result = Integer.toString(getStartPage()) + " - " + Integer.toString(getEndPage());
						if(chbIncludeCover.isSelected())
						{
							result = result + " and Covers";
						}
						break;
				default:
					result = "4";				
			}
		}
		return result;
	}
	protected JPanel createBindingPanel()
	{
		JLabel lblBindingType = WidgetManager.getTextLabel("lbl.PrintDlg.BindingType");
		JLabel lblBinding = WidgetManager.getTextLabel("lbl.PrintDlg.Binding");
		setHotKeys(lblBinding, "lbl.PrintDlg.Binding", cbxBindingType);

		// Manual and automatic duplex are grouped so at most one is selected, with manual selected
		// at start.
		ButtonGroup grpDuplex = new ButtonGroup();
		grpDuplex.add(rdbManualDuplex);
		grpDuplex.add(rdbAutomaticDuplex);
		rdbManualDuplex.setSelected(true);

		ActionListener lst = new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{			
				btnDuplexTest.setEnabled(rdbManualDuplex.isSelected());
			}
		};
		// The test button starts disabled; the radio listener then enables it only while manual
		// duplex is selected.
		btnDuplexTest.setEnabled(false);
		rdbManualDuplex.addActionListener(lst);
		rdbAutomaticDuplex.addActionListener(lst);

		// Fills the binding combo before its listener is attached, so adding these items does not
		// run that listener.
		initBindingType();

		chbDuplex.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean selected = chbDuplex.isSelected();

				boolean[] checks = new boolean[2];
				checkDuplexSupport(checks);

				// Manual becomes available when duplex is checked and either check allows it;
				// automatic only when duplex is checked and the printer supports it.
				rdbManualDuplex.setEnabled(selected && (checks[MANUAL_CHECK] || checks[AUTOMATIC_CHECK]));
				rdbManualDuplex.setSelected(selected && checks[MANUAL_CHECK]);

				rdbAutomaticDuplex.setEnabled(selected && supportDuplex);
				rdbAutomaticDuplex.setSelected(selected && checks[AUTOMATIC_CHECK]);
			}
		});

		cbxBindingType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Skipped while init refills and selects the binding items.
				if (initializing)
					return;	

				// check for duplex support
				selectedPrinterChanged();
				boolean[] checks = new boolean[2];
				checkDuplexSupport(checks);
				setDuplexControls(checks);

				// With PDF permission, choosing perfect binding switches the printer to the PDF
				// entry.
				if (Permissions.isPrintToPdfAllowed() && getBinding() == Binding.PERFECT) {
					cbxPrinterName.setSelectedItem(printToPDFFile);

				} 
				bindingPreview.setBindingType(getBinding());
				bindingPreview.repaint();
				updatePreview();
			}
		});

		JPanel result = WidgetManager.getPanel();
		result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), LocaleBundle
				.loadText("lbl.PrintDlg.BindingBorder")));

		result.setLayout(new GridBagLayout());

		result.add(lblBindingType, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		result.add(lblBinding, new GridBagConstraints(0, 1, 1, 1, .0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		result.add(cbxBindingType, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		result.add(bindingPreview, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		result.add(chbDuplex, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		result.add(rdbAutomaticDuplex, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));

		result.add(rdbManualDuplex, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));
		result.add(btnDuplexTest, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

		bindingPreview.setBindingType(Binding.SADDLE);
		bindingPreview.repaint();

		return result;
	}

	/**
	 * Initialises the PrintDialog.
	 */
	protected void init()
	{
		initializing = true;					// disable action listeners for control initialization
		loadParamValues();
		// Binding and print-what lists are refilled on every init, so setBook starts from fresh
		// lists for the new Selnovik.
		initBindingType();
		initPrintWhat();
		
		if (selnovik != null)
			setPagesPerSheet(selnovik);

		if (selnovik != null)
		{
			Layout layout = selnovik.getBookMetadata().getLayout();
			cbxPaperScale.setSelectedItem(layout);
			// Printers may not be loaded yet, so restoring the saved printer can miss here;
			// PrintersRefresher.finished calls initPrintSettings again after a scan.
			initPrintSettings();
			updatePreview();
		}

		getRootPane().setDefaultButton(btnOk);
		pnlBase.revalidate();

		if (selnovik != null)
		{
			Layout p = selnovik.getBookMetadata().getLayout();
			spnrPaperWidth.setValue(p.getWidth());
			spnrPaperHeight.setValue(p.getHeight());
		}

		// Forces PPD mode off and applies the matching panel visibility; togglePPD needs the
		// panels that jbInit created.
		btnPPD.setSelected(false);
		togglePPD(new ActionEvent(btnPPD, 0, null));

		setLocationRelativeTo(null);

		// Cleared only after every programmatic change above, so none of them triggered the
		// listeners.
		initializing = false;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Modify the dialog depending on whether it supports duplex printing. If it does not, we also disable fields
	 * associated with automatic duplex printing.
	 * 
	 * @param isDuplexPrinter
	 */
	private void setDuplexingControls(boolean isDuplexPrinter)
	{
		// On a duplex printer automatic is enabled and selected when manual is currently selected
		// or the saved settings have no printer name.
		if (isDuplexPrinter)
		{
			Logger.getRootLogger().info("THIS PRINTER DOES SUPPORT DUPLEX PRINT");
			rdbAutomaticDuplex.setEnabled(true);

			if (rdbManualDuplex.isSelected() 
					|| (selnovik != null 
							&& selnovik.getPrintSettings() != null 
							&& (selnovik.getPrintSettings().getPrinterName() == null || selnovik.getPrintSettings().getPrinterName().length() == 0))) {
				rdbAutomaticDuplex.setSelected(true);
			}
		}
		
		// printer does not support duplex
		else
		{
			Logger.getRootLogger().info("THIS PRINTER DOES NOT SUPPORT DUPLEX PRINT");
			// On a non-duplex printer a selected automatic option falls back to manual before
			// automatic is disabled.
			if (rdbAutomaticDuplex.isSelected())
			{
				rdbManualDuplex.setSelected(true);
				rdbAutomaticDuplex.setSelected(false);
			}
			rdbAutomaticDuplex.setEnabled(false);
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Fills the choices of how many logical Selnovik pages are printed on a sheet of paper.
	 * 
	 * @param selnovik The selnovik for which the pages per sheets choice should be set
	 */
	private void setPagesPerSheet(Selnovik selnovik)
	{
		if (selnovik == null)
			return;

		this.cbxPagesPerSheet.removeAllItems();

		// Five choices in order: 1, 2, 4, 8 and 16 pages.
		String[] pages = new String[5];
		pages[0] = LocaleBundle.loadText("lbl.PrintDialog.1Page");
		pages[1] = LocaleBundle.loadText("lbl.PrintDialog.2Pages");
		pages[2] = LocaleBundle.loadText("lbl.PrintDialog.4Pages");
		pages[3] = LocaleBundle.loadText("lbl.PrintDialog.8Pages");
		pages[4] = LocaleBundle.loadText("lbl.PrintDialog.16Pages");

		for (String page : pages) {
			this.cbxPagesPerSheet.addItem(page);
		}
	}

	/**
	 * <p>
	 * Returns currently selected parts of the Selnovik to print.
	 * </p>
	 * 
	 * @return The parts of the Selnovik to print
	 */
	public int getPrintWhat() {

		// The Section entry is matched by its text and reported as 8 whichever list is shown;
		// other entries return their index, so covers only gives 1 without a study guide and 3
		// with one.
		if (LocaleBundle.loadText(
				"lbl.PrintDialog.Section").equals(cbxPrintWhat.getSelectedItem()
				))	{
			return 8; // arbitrary number greater than 4
		}

		return cbxPrintWhat.getSelectedIndex();
	}

	/**
	 * Sets the duplex printing option (either none, manual or automatic) based on the given value.
	 * 
	 * @param duplex Option for duplex printing
	 */
	public void setDuplex(final int duplex)
	{
		// 0 clears the duplex box; 2 selects automatic and 1 manual; any other nonzero value only
		// checks the box.
		if (duplex == 0) {
			chbDuplex.setSelected(false);
		} else {
			chbDuplex.setSelected(true);
			if  (duplex == 2) {
				rdbAutomaticDuplex.setSelected(true);
			} else if (duplex == 1){
				rdbManualDuplex.setSelected(true);
			} 
		}
	}

	/**
	 * <p>
	 * Returns the selected option for duplex printing
	 * </p>
	 * 
	 * @return 0 for none, 1 for manual and 2 for automatic duplex
	 */
	public int getDuplex()
	{
		// When BookPrinter reports single pages the result is 0 whatever the controls show.
		if (!BookPrinter.isSinglePages())
		{
			if (chbDuplex.isSelected()
					&& (rdbManualDuplex.isSelected()))
			{
				return 1;
			}
			else if (chbDuplex.isSelected()
					&& (rdbAutomaticDuplex.isSelected()))
			{
				return 2;
			}
		}

		return 0;
	}

	/**
	 * <p>
	 * Numbers of copies to print, as specified by the user.
	 * </p>
	 * 
	 * @return Number of copies
	 */
	public int getNumberOfCopies()
	{
		return ((Integer)cbxNumOfCopies.getValue()).intValue();
	}

	/**
	 * This is always 2 for binding type SADDLE and 1 for binding type PERFECT
	 * 
	 * @return Pages/sheet
	 */
	public int getPagePerSheet()
	{
		if(getBinding().equals(Binding.SADDLE))
			return 2;
		else
			return 1;
	}

	/**
	 * @return binding type
	 */
	public Binding getBinding() 
	{
		// Maps the two label strings to Binding values; any other item is cast to Binding
		// directly.
		if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_PERFECT))
			return Binding.PERFECT;
		else if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_SADDLE))
			return Binding.SADDLE;
		return (Binding)cbxBindingType.getSelectedItem();
	}

	/**
	 * @return 2 if only the covers are printed, 0 if the covers are included, 1 otherwise
	 */
	public int getPrintCover()
	{
		// The covers entry sits at index 3 with a study guide and at 1 without, so selecting index
		// 1 with no study guide gives 2.
		int coversIndex = 3;
		if (selnovik == null || selnovik.getStudyGuide() == null)
			coversIndex = 1;
		
		int result;
		if(cbxPrintWhat.getSelectedIndex() == coversIndex)
			result = 2;
		else if (chbIncludeCover.isSelected())
			result = 0;
		else
			result = 1;
		
		return result;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Returns whether to print to PDF file.
	 * 
	 * @return whether print to pdf is selected
	 */
	public boolean isPrintToPDF() 
	{
		return printToPDFFile.equals(getSelectedPrinterName());
	}

	
	/**
	 * Returns whether to print to postscript file.
	 * 
	 * @return whether print to postscript is selected
	 */
	public boolean isPrintToPostScript() 
	{
		return printToPostScriptFile.equals(getSelectedPrinterName());
	}

	public boolean isPrintToFile() 
	{
		String printerName = getSelectedPrinterName();
		// True for the PDF and PostScript entries and for any printer name containing "PDF" in any
		// case, such as "My Pdf Printer".
		return isPrintToPDF()
		|| isPrintToPostScript()
		|| printerName!=null && printerName.toUpperCase().contains("PDF");
	}
	/**
	 * 
	 * @return the name of the selected printer
	 */
	public String getSelectedPrinterName() 
	{
		// Returns an empty string rather than null when nothing is selected, so callers can
		// compare with equals directly.
		if(cbxPrinterName != null
				&& cbxPrinterName.getSelectedItem() != null)
			return cbxPrinterName.getSelectedItem().toString();
		return "";
	}


	/**
	 * 
	 * @return the button to initiate the actual printing
	 */
	public JButton getPrintButton()
	{
		return btnOk;
	}
	/**
	 * 
	 * @return the button to initiate the preview
	 */
	public JButton getPrintPreviewButton()
	{
		return btnPreview;
	}

	/**
	 * Updates the state of the components in the Dialog depending on the selected print option.
	 * 
	 */
	private void setComponentStateForPrintWhatSelection() 
	{
		// Resets to the defaults first, with the cover box enabled and visible and the radios and
		// section hidden, then adjusts for the current choice.
		chbIncludeCover.setEnabled(true);
		chbIncludeCover.setVisible(true);
		rdbBookCover.setVisible(false);
		rdbSGCover.setVisible(false);
		pnlSection.setVisible(false);
		if(LocaleBundle.loadText(
				"lbl.PrintDialog.Section").equals(cbxPrintWhat.getSelectedItem()))
		{
			pnlSection.setVisible(true);
		}
		else if((selnovik == null || selnovik.getStudyGuide() == null))
		{
			// covers are always included if the user wants to print covers only
			switch (getPrintWhat()) 
			{
			case 0:
				break;
			default:
				chbIncludeCover.setSelected(true);
				chbIncludeCover.setEnabled(false);				
			}
		}
		else
		{
			switch (getPrintWhat())
			{
			case 0: 
				// all should be visible
				break; 
			case 1:
			case 2:
				// all should be visible
				break; 
			default:
				// With a study guide, covers only shows the book and study guide cover radios and
				// hides the cover box while forcing it on.
				rdbBookCover.setVisible(true);
				rdbSGCover.setVisible(true);
				
				chbIncludeCover.setSelected(true);
				chbIncludeCover.setEnabled(false);
				chbIncludeCover.setVisible(false);
			}
		}
		// Repacks because the visible controls may have changed the preferred size.
		this.pack();
	}

	/**
	 * Loads the book parameters from the current user settings
	 * 
	 */
	private static void loadParamValues() 
	{		
		
		SelnovikUser user = UserManager.getActiveUser();
		if(user != null)
		{
			user.getParameter("PrintDlg.PrintToPDF");
			user.getParameter("PrintDlg.PageRange");
			user.getParameter("PrintDlg.PageWhat");
			user.getParameter("PrintDlg.Studyguide");
			user.getParameter("PrintDlg.Features.TOC");
			user.getParameter("PrintDlg.Features.Glossary");
			user.getParameter("PrintDlg.Features.Appendix");
			user.getParameter("PrintDlg.Duplex");
			user.getParameter("PrintDlg.Binding");
		}
	}

	/**
	 * Saves the parameter values if the user wants to do so
	 * 
	 */
	public void saveParameters()
	{
		// Writes the controls into the Selnovik's PrintSettings; PrintListener calls this before
		// every action.
		savePrintSettings();
	}

	/**
	 * build the binding type
	 * 
	 * 
	 */
	private void initBindingType() 
	{
		// Index 0 is saddle and 1 is perfect; PrintSettings stores this index, not the label.
		cbxBindingType.removeAllItems();
		cbxBindingType.addItem(PrintDialog.BINDING_TYPE_SADDLE);
		cbxBindingType.addItem(PrintDialog.BINDING_TYPE_PERFECT);
	}
	/**
	 * @return the selected width and height
	 */
	public Layout getSelectedPaper()
	{
		// Reads the layout straight from the Selnovik, so a Selnovik must be set.
		return selnovik.getBookMetadata().getLayout();
	}
	/**
	 * Sets the text of <code>lblMessage</code> to the dimensions of the Selnovik layout, updates the
	 * sheet preview and the duplex options for the selected binding type.
	 */
	protected void updatePreview()
	{
		if (selnovik != null)
		{
			Layout layout = selnovik.getBookMetadata().getLayout();
			// Inches with a quote sign by default; metric content multiplies by 2.54 and uses the
			// CM suffix, so a width of 8.5 shows as 21.59 with that suffix.
			String units = "\"";
			float multiplier = 1.0f;
			if (selnovik.getContent().isMetric()) {
				units = Units.CM.getUnitSuffix();
				multiplier = 2.54f;
			}

			// Always two decimals in the default locale's format, so 8.5 inches shows as 8.50".
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);

			String wStr = nf.format(layout.getWidth() * multiplier) + units;
			String hStr = nf.format(layout.getHeight() * multiplier) + units;
			if(getBinding().equals(Binding.SADDLE))
				wStr = nf.format(layout.getWidth() * multiplier) + units;

			// The brackets are escaped because replaceAll takes a regular expression.
			String text = LocaleBundle.getText("lbl.PrintDlg.previewMessage").replaceAll("\\[1\\]", wStr).replaceAll("\\[2\\]", hStr);
			lblMessage.setText(text);

			printedSheetPreview.convertPreviewModel(selnovik.getContent().isMetric()? Units.CM:Units.INCH);
			printedSheetPreview.repaint();
			// Both binding types check the duplex box and take the radio states from
			// checkDuplexSupport; the test button follows the manual radio.
			if(cbxBindingType.getSelectedItem()!=null)
			{
				boolean[] checks = new boolean[2];
				checkDuplexSupport(checks);
				if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_PERFECT))
				{					
					chbDuplex.setSelected(true);

					rdbManualDuplex.setSelected(checks[MANUAL_CHECK]);
					rdbAutomaticDuplex.setSelected(checks[AUTOMATIC_CHECK]);
				}
				else if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_SADDLE))
				{
					chbDuplex.setSelected(true); 

					rdbManualDuplex.setSelected(checks[MANUAL_CHECK]);
					rdbAutomaticDuplex.setSelected(checks[AUTOMATIC_CHECK]);
				}	
				
				btnDuplexTest.setEnabled(rdbManualDuplex.isSelected());
			}
		}
	}

	public boolean isLetterSize()
	{
		return false;
	}

	public boolean isLegalSize()
	{
		return false;
	}

	public boolean isA4Size()
	{
		return false;
	}

	public boolean isF4Size()
	{
		return false;
	}
	

	protected void initPrintSettings() 
	{
		if (selnovik == null) {
			return;
		}

		PrintSettings printSettings = selnovik.getPrintSettings();
		// Without a saved printer name only the printer is restored, from the last used printer
		// when one exists; the other controls keep their current state.
		if (printSettings == null || printSettings.getPrinterName() == null || printSettings.getPrinterName().length() == 0)
		{
			// load printer name from last used printer
			String printerName = getLastUsedPrinter();
			if (printerName != null) {
				cbxPrinterName.setSelectedItem(printerName);
			}

			return;
		}

		cbxPrinterName.setSelectedItem(printSettings.getPrinterName());
		rdbManualDuplex.setSelected(printSettings.isManualDuplex());
		rdbAutomaticDuplex.setSelected(printSettings.isAutomaticDuplex());
		// Print-what is restored by index, which depends on whether the Selnovik has a study
		// guide, since the list has three or five entries.
		cbxPrintWhat.setSelectedIndex(printSettings.getPrintWhat());
		chbIncludeCover.setSelected(printSettings.isIncludeCovers());
		cbxNumOfCopies.setValue(printSettings.getNumberOfCopies());
		btnDuplexTest.setEnabled(rdbManualDuplex.isSelected());

		updatePreview();

		try {
			// An index outside the binding list makes setSelectedIndex throw
			// IllegalArgumentException, which is caught so the current binding stays.
			cbxBindingType.setSelectedIndex(printSettings.getBinding());
		} catch (IllegalArgumentException ex) {
			// Keep old value
		}
	}

	protected void savePrintSettings()
	{
		// Creates and attaches PrintSettings when the Selnovik has none; requires a non-null
		// Selnovik.
		PrintSettings printSettings = selnovik.getPrintSettings();
		if (printSettings == null) {
			printSettings = new PrintSettings();
			selnovik.setPrintSettings(printSettings);
		}

		printSettings.setPrinterName((String) cbxPrinterName.getSelectedItem());
		printSettings.setManualDuplex(rdbManualDuplex.isSelected());
		printSettings.setAutomaticDuplex(rdbAutomaticDuplex.isSelected());
		// Stores combo indices rather than labels, matching how initPrintSettings restores them.
		printSettings.setPrintWhat(cbxPrintWhat.getSelectedIndex());
		printSettings.setIncludeCovers(chbIncludeCover.isSelected());
		printSettings.setNumberOfCopies(((Number)cbxNumOfCopies.getValue()).intValue());
		printSettings.setBinding(cbxBindingType.getSelectedIndex());
	}

	/**
	 * Sets the flags used to select the front pages to print.
	 *
	 */
	public void setSelectedFronts(boolean[] selected)
	{
		selectedFronts = selected;
	}

	/**
	 * Sets the flags used to select the back pages to print.
	 * 
	 */
	public void setSelectedBacks(boolean[] selected)
	{
		selectedBacks = selected;
	}

	public boolean[] getSelectedFronts() 
	{
		return selectedFronts;
	}

	public boolean[] getSelectedBacks() 
	{
		return selectedBacks;
	}

	public int getSelectedCoversType() {
		if (rdbBookCover.isSelected())
			return COVER_TYPE_BOOK;
		else if (rdbSGCover.isSelected())
			return COVER_TYPE_STUDYGUIDE;
		return COVER_TYPE_ALL;
	}

	public PrintServiceManager getPrintServiceManager() {
		return serviceManager;
	}

	/**
	 * With a saved printer: a duplex printer takes the saved flags, and a non-duplex one maps
	 * either saved flag to manual. Without one: automatic when supportDuplex is set, manual
	 * otherwise.
	 */
	private void checkDuplexSupport(boolean[] checks) {
		
		PrintSettings printSettings = selnovik.getPrintSettings();
		if (printSettings != null && printSettings.getPrinterName() != null && printSettings.getPrinterName().length() != 0) 
		{
			if (supportDuplex) {
				checks[MANUAL_CHECK] = printSettings.isManualDuplex();
				checks[AUTOMATIC_CHECK] = printSettings.isAutomaticDuplex();
			} else {
				checks[MANUAL_CHECK] = printSettings.isManualDuplex() || printSettings.isAutomaticDuplex();
				checks[AUTOMATIC_CHECK] = false;
			}
		} else if (supportDuplex) {
			checks[MANUAL_CHECK] = false;
			checks[AUTOMATIC_CHECK] = true;
		} else {
			checks[MANUAL_CHECK] = true;
			checks[AUTOMATIC_CHECK] = false;
		}
	}

	/**
	 * Manual stays selected only on a printer without duplex and automatic only on one with it;
	 * with duplex support and only manual saved, the box is checked but neither radio is selected.
	 */
	private void setDuplexControls(boolean[] checks) {

		if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_PERFECT))	{
			chbDuplex.setEnabled(true);
			chbDuplex.setSelected(checks[MANUAL_CHECK] || checks[AUTOMATIC_CHECK]);
			rdbManualDuplex.setSelected(!supportDuplex && checks[MANUAL_CHECK]);
			rdbManualDuplex.setEnabled(true);
			rdbAutomaticDuplex.setSelected(supportDuplex && checks[AUTOMATIC_CHECK]);
			rdbAutomaticDuplex.setEnabled(supportDuplex);
		} else if (cbxBindingType.getSelectedItem().equals(PrintDialog.BINDING_TYPE_SADDLE)) {
			chbDuplex.setEnabled(true);
			chbDuplex.setSelected(checks[MANUAL_CHECK] || checks[AUTOMATIC_CHECK]);
			rdbManualDuplex.setSelected(!supportDuplex && checks[MANUAL_CHECK]);
			rdbManualDuplex.setEnabled(true);
			rdbAutomaticDuplex.setSelected(supportDuplex && checks[AUTOMATIC_CHECK]);
			rdbAutomaticDuplex.setEnabled(supportDuplex);
		}
	}

	public JLabel getStatusLabel() {
		return lblStatus;
	}

	public void setBook(Selnovik b) 
	{
		// Rebuilds the dialog state for the new Selnovik through init, then refreshes both
		// previews; the argument must not be null.
		selnovik = b;
		init();
		bindingPreview.setBindingType(getBinding());
		bindingPreview.repaint();
		printedSheetPreview.setBookLayout(selnovik.getBookMetadata().getLayout());
	}

	public boolean isInterrupted() {
		return isInterrupted;
	}

	public Editor getEditor() {
		return editor;
	}


	/**
	 * Runs initPrinters at minimum priority; any Throwable goes to ExceptionHandler, and finished
	 * runs in every case, clearing the cursor and reapplying settings on the event thread.
	 */
	public class PrintersRefresher extends Thread {
		public PrintersRefresher() {
			setPriority(Thread.MIN_PRIORITY);
		}
	
		@Override
		public void run() {
			try {
				doTask();
			} catch (Throwable e) {
				ExceptionHandler.handle(e);
			} finally {
				finished();
			}
		}
	
		protected void doTask() {
			initPrinters();
		}
	
		protected void finished() {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setCursor(null);
					initPrintSettings();
				}
			});
		}
	}


	/**
	 * Listener for displaying and updating the Duplex Double Side Test dialog.
	 * 
	 */
	class DuplexTestListener implements ActionListener 
	{
		/**
		 * 0 when the double-sided dialog returns 0, otherwise 2; after any run the button shows
		 * the "tested" label.
		 */
		int retval = 2;
	
		public void actionPerformed(ActionEvent arg0) 
		{
			DoubleSidedDialog dlg = new DoubleSidedDialog(editor, PrintDialog.this);
	
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
			if (dlg.getResult() == 0) {
				retval = 0;
			} else {
				retval = 2;
			}
			dlg.dispose();

			String btnText = LocaleBundle.getText("btn.PrintDlg.DuplexTested");
			btnDuplexTest.setText(btnText);
		}
	
		public int getResult()
		{
			return this.retval;
		}
	}
	
	public class PrintListener implements ActionListener
	{
		private int printState;
		
		InterruptListener interruptListener = new InterruptListener()
		{
			@Override
			public void interrupt() 
			{
				isInterrupted = true;
			}
		};
		
		public void actionPerformed(ActionEvent e) 
		{
			// Saving first means the Selnovik's PrintSettings match the dialog before any preview
			// or print starts.
			saveParameters();
			
			isPreview = false;
			isSelectSheets = false;
			
			// Preview button used
			if (e.getSource().equals(btnPreview)) {
				isPreview = true;			
				
				BookPrinter bookPrinter = new BookPrinter(editor, PrintDialog.this);				
				printState = bookPrinter.print(true);
			}
			else if (e.getSource().equals(btnSelectedSheets)) {
				isSelectSheets = true;
				
				BookPrinter bookPrinter = new BookPrinter(editor, PrintDialog.this);
				printState = bookPrinter.print(true);
			}			
			// Print button used 
			else {
				
				// Only a real print records the last used printer; previews and sheet selection do
				// not.
				String lastPrinter = cbxPrinterName.getSelectedItem().toString();
				saveLastUsedPrinter(lastPrinter);
				
				Window w = PrintDialog.this;
				// The progress indicator is owned by the window containing the clicked button, or
				// by this dialog when the source is not a component.
				if (e.getSource() instanceof JComponent) {
					w = (Window) ((JComponent)e.getSource()).getTopLevelAncestor();
				}
				ProgressIndicator progressIndicator = new ProgressIndicator(w, 0, true);
				progressIndicator.setButtonVisible(true);
				
				isInterrupted = false;
				progressIndicator.addInterruptListener(interruptListener);
				final PrintTask task = new PrintTask(PrintDialog.this, false, progressIndicator);
				task.start();
				
				printState = task.getPrintResult();
				
				// close the dialog if printing succeeded
				if (printState == 0)
					dispose();
			}
		}
		
		public int getPrintState() {
			return printState;
		}
	}
	
	public int getStartPage() 
	{
		// Casting to Number rather than Integer accepts any numeric spinner model.
		return ((Number)spnrStartPage.getValue()).intValue();
	}
	
	public int getEndPage()
	{
		return ((Number)spnrEndPage.getValue()).intValue();
	}

	// ---------------------------------------------------------------------------
	public static String getLastUsedPrinter() 
	{
		// The read runs inside its own transaction; the result may be null, which
		// initPrintSettings checks.
		DaoManager.startTransaction();
		String printer = DaoManager.getSystemParameterDao().get(LAST_USED_PRINTER);
		DaoManager.commitTransaction();
		return printer;
	}

	// ---------------------------------------------------------------------------
	public static void saveLastUsedPrinter(String printerName) 
	{
		// Stores the name in its own transaction under LAST_USED_PRINTER.
		DaoManager.startTransaction();
		DaoManager.getSystemParameterDao().set(LAST_USED_PRINTER, printerName);
		DaoManager.commitTransaction();
	}
}
