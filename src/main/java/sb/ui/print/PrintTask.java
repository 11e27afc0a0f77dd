/*
 * Runs one BookPrinter job as a background task and sizes the progress indicator by the number of
 * media that the dialog's binding needs. It closes the progress and print dialogs when the job
 * ends.
 */
package sb.ui.print;

import java.awt.Window;

import sb.task.AbstractTask;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

/**
 * This invokes a <code>BookPrinter</code> and feeds feedback to the
 * corresponding <code>ProgressIndicator</code>.
 * 
 */
public class PrintTask extends AbstractTask {
	private final BookPrinter bookPrinter;
	private final boolean preview;
	/**
	 * Holds the value returned by BookPrinter.print once doTask has run.
	 */
	private int printResult = -9999;
	private PrintDialog printDialog;
	
	PrintTask(PrintDialog printDialog, boolean preview, ProgressIndicator progressIndicator) {
		super("PrintTask", progressIndicator);
		this.printDialog = printDialog;
		// The printer is created before the indicator is sized, because calculateTaskLength reads
		// it.
		this.bookPrinter = new BookPrinter(printDialog.getEditor(), printDialog);
		setPriority(2);
		this.preview = preview;
		indicator.setMaximum(calculateTaskLength());
		indicator.setTitle(LocaleBundle.loadText("sb.ui.print.indicator.printing"));
		indicator.setText(LocaleBundle.loadText("sb.ui.print.PrintDialog.starting"));
	}

	@Override
	protected int calculateTaskLength() {
		return BindingProcessor.getMediaCount(printDialog.getBinding(), bookPrinter);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Object doTask() {
		// The finally block closes the windows even when printing throws, so no dialog stays open
		// after a failure.
		try {
			printResult = bookPrinter.print(indicator, preview);
		} finally {
			// close the progress dialog, its parent window and the print dialog
			((Window) indicator.getProgressDialog().getParent()).dispose();			
			indicator.getProgressDialog().dispose();
			printDialog.dispose();
		}
		return null;
	}
	
	public int getPrintResult() {
		// wait while the print result is pending
		while (printResult == -999) {
			try {
				sleep(200);
			} catch (InterruptedException ex) {
			}
		}
		return printResult;
	}
}
