/*
 * Modal dialog that hosts an UpgradeToProPanel built from this dialog and the given editor, sized
 * 670 by 400 and centred on its parent; closing it disposes the window.
 */
package sb.ui.login;

import java.awt.Frame;

import javax.swing.JDialog;

import sb.ui.editor.Editor;
import sb.widget.SDialog;

public class UpgradeToProDialog extends SDialog {

	private UpgradeToProPanel upgradePanel;
	
	public UpgradeToProDialog( Frame owner, Editor editor) {
		super( owner, "sb.ui.login.UpgradeToProDialog.title", true);
      
      setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
      
      upgradePanel = new UpgradeToProPanel( this, editor);
		
		getContentPane().add( upgradePanel);
		
		setSize( 670, 400);
		setLocationRelativeTo( getParent());
	}
	
	

}
