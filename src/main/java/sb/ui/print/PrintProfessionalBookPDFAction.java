/*
 * Exports the active book as an imposed PDF. The action shows the imposition dialog and continues
 * only if it was closed with option 0. It then asks for a save location filtered to PDF files. A
 * background ImpositionTask builds an ImpositionPrinter from the dialog's settings and prints the
 * book while a cancellable progress indicator is shown.
 */
package sb.ui.print;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;

import sb.model.MimeType;
import sb.task.AbstractTask;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.util.InterruptListener;
import sb.util.ProgressIndicator;
import sb.util.SBFileFilter;
import sb.util.bundle.LocaleBundle;

public class PrintProfessionalBookPDFAction extends SBAction {

    private final Editor editor;
    /**
     * Reset to false before each export and set to true by the progress indicator's interrupt
     * listener when the user presses its button.
     */
    protected boolean isInterrupted;
    private ImpositionDialog impositionDlg;
	
   

    /**
     * Constructor for PrintProfessionalBookPDFAction.
     * @param editor
     */
    public PrintProfessionalBookPDFAction(Editor editor) {
        super(false, false);
		this.editor = editor;
		// The dialog is created once and reused by every action, so its settings persist from one
		// export to the next.
		impositionDlg = new ImpositionDialog(this.editor);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
    	
		impositionDlg.setSelnovik(editor.getActiveBook());
		impositionDlg.setVisible(true);

		// Any close option other than 0 ends the action before the file chooser is shown.
		if(impositionDlg.getCloseOption() != 0)
			return;
		
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new SBFileFilter(MimeType.PDF));
		
		if (fc.showSaveDialog(editor) == JFileChooser.APPROVE_OPTION) {
		
	        ProgressIndicator progressIndicator = new ProgressIndicator(editor, 0, true);
	        progressIndicator.setButtonVisible(true);
			isInterrupted = false;
			progressIndicator.addInterruptListener(new InterruptListener() {
				public void interrupt() {
					isInterrupted = true;
				}
			});
			
			// ImpositionTask is assigned to a Thread, so starting it runs the print off the event
			// thread.
			Thread task = new ImpositionTask(
					progressIndicator,
					fc.getSelectedFile().getAbsolutePath(), 
					impositionDlg.isGenerateCover(), 
					impositionDlg.isBook(), 
					impositionDlg.isSG());
		
			task.start();
		}

    }
    
    private class ImpositionTask extends AbstractTask {

    	private final ImpositionPrinter bookPrinter;
		private int printResult = -9999;

		ImpositionTask(ProgressIndicator progress, String fileName, boolean isGenerateCover, boolean isBook, boolean isSG) {
			super("PrintTask", progress);
			// The remaining printer options are read from the dialog now, when the task is
			// created, not when it runs.
			bookPrinter = new ImpositionPrinter(
					editor,
					isGenerateCover, 
					impositionDlg.isIncludeInsideCover(), 
					impositionDlg.getBinding(), 
					isBook, 
					isSG, 
					fileName, 
					impositionDlg.getRowCount(), 
					impositionDlg.getColCount(), 
					impositionDlg.isRotate(), 
					impositionDlg.isHideBleed());
			// Runs at thread priority 2, below the normal priority of 5.
			setPriority(2);
			// The progress maximum is the page count plus one; a 10-page book gives 11.
			indicator.setMaximum( calculateTaskLength());
			indicator.setTitle(LocaleBundle.loadText("sb.ui.print.indicator.printing"));
			indicator.setText(LocaleBundle.loadText("sb.ui.print.PrintDialog.starting"));
		}

		protected int calculateTaskLength() {
			return editor.getActiveBook().getContent().getPages().size() + 1;
		}

		protected Object doTask() {
			printResult = bookPrinter.print(editor.getActiveBook(), indicator);
			return null;
		}

		protected void finished() {

		}
		
		public int getPrintResult(){
			while(printResult == -999){
				try {
					sleep(200);
				} catch (InterruptedException e) {
				}
			}
			return printResult;
		}
    	
    }

    /** {@inheritDoc} */
    public String getShortDescriptionKey() {
        return "mit.Editor.File.PrintProfessionalPDF";
    }

    public String getIconKey() {
        return "tbr.btn.Print";
    }
    
    public String getActionKey() {
        return "mit.Editor.File.PrintProfessionalPDF";
    }
}
