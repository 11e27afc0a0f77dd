/*
 * Shows a modal dialog with a DoubleSidedWizard on a bordered gradient panel, placed over a
 * custom-painted content pane. When the window opens, the wizard's Next button becomes the default
 * button and gets focus. getPrinterConfig and getResult pass back the wizard's values unchanged.
 */
package sb.ui.print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import sb.ui.login.GradientCanvas;
import sb.ui.login.UserLoginPainter;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

class DoubleSidedDialog extends SDialog{

	private final PrintDialog printDialog;
	DoubleSidedWizard wiz;
	private final JLabel selnoVikLogo = WidgetManager.getIconLabel("dlg.Login.spslogo");

	
	DoubleSidedDialog(Frame parent, PrintDialog dialog) {
		// The second argument is a resource key for the title, and true makes the dialog modal.
		super(parent, "sb.ui.print.PrintDialog.DoubleSided.title", true);
		printDialog = dialog; 
		init();
	}
	
	private void init() {
		// The wizard receives both the print dialog and this dialog.
		wiz = new DoubleSidedWizard(printDialog, this);
		
		selnoVikLogo.setOpaque(false);
		
		GradientCanvas firstUserControlsHolder = new GradientCanvas();
		wiz.setOpaque(false);
		
		
		firstUserControlsHolder.setLayout(new BorderLayout());
		firstUserControlsHolder.add(wiz);
		// The bounds are fixed in pixels because the painter below has no layout manager.
		firstUserControlsHolder.setBounds(200, 30, 485, 372);
		firstUserControlsHolder.setBorder(new LineBorder(Color.gray));
		UserLoginPainter loginPainter = new UserLoginPainter();
		loginPainter.setLayout(null);
		loginPainter.add(firstUserControlsHolder);
		
		setContentPane(loginPainter);
		
		
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e){
				// This is deferred to a later event so the default button and focus are set after
				// the open event has been handled.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						wiz.getRootPane().setDefaultButton(wiz.getNextButton());
						wiz.getNextButton().requestFocus();
					}
				});
			}
		});
		
		// The fixed, non-resizable size fits the holder placed at 200,30 with a size of 485 by
		// 372.
		setSize(700, 450);
		setResizable(false);
	}
	
	public int getPrinterConfig(){
		return wiz.getPrintConfig();
	}
	
	public int getResult(){
		return wiz.getResultOption();
	}
}
