/*
 * Builds a registration-key form on a GridBagLayout and lets the key field, and later the
 * surrounding gradient background, accept drag-and-drop of registration data. The constructor lays
 * out the labels and the key field. Whenever the panel's showing state changes, a hierarchy
 * listener calls makeDropable(), which finds the nearest GradientCanvas ancestor. It then
 * recursively installs one new transfer handler and one new drop handler on that canvas and every
 * component inside it.
 */
package sb.ui.login;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import sb.datatransfer.BasicSBDropHandler;
import sb.datatransfer.SBKTransferHandler;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class RegistrationPanel extends JPanel {
	
	protected JLabel lblFullName = WidgetManager.getTextLabel();
	protected JTextField tfRegistrationKey = WidgetManager.getTextField();

	protected JButton btnOk = WidgetManager.getOkButton();
	protected JButton btnCancel = WidgetManager.getCancelButton();
	protected JButton btnRestartNow = WidgetManager.getButton("sb.ui.login.UpgradeToProPanel.RestartNowBtn");

	protected final JLabel directions = WidgetManager.getTextLabel();
	protected JLabel lblRegistrationKey = WidgetManager.getTextLabel("sb.ui.login.RegistrationDialog.RegistrationKey");

	public RegistrationPanel() {
		super( new GridBagLayout());
		lblRegistrationKey.setOpaque( false);

		directions.setText(LocaleBundle.loadText("sb.ui.login.RegistrationDialog.Directions" ));
		
		lblFullName.setOpaque( false);
		// A single space rather than empty text keeps the label from collapsing to zero height, so
		// row 3 keeps its space before a name is shown.
		lblFullName.setText(" ");
		
		tfRegistrationKey.setTransferHandler( new SBKTransferHandler());
		// The drop target accepts link actions only and is active at once; the same handler types
		// are later spread over the whole GradientCanvas tree once the panel is shown.
		tfRegistrationKey.setDropTarget( new DropTarget(tfRegistrationKey, DnDConstants.ACTION_LINK, new BasicSBDropHandler(), true));

		setOpaque( false);
	
		// Row 1 is left empty; the directions and full-name labels span both columns, while the
		// key field in column 1 has weightx 1.0 so it takes all extra width.
		add( directions,    new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 2), 0, 0));
		add( lblRegistrationKey, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 2), 0, 0));
		add( tfRegistrationKey, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10), 0, 0));
		add( lblFullName,       new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10), 0, 0));
			
		addHierarchyListener( new HierarchyListener() {            
			public void hierarchyChanged(HierarchyEvent e) {
				// This test passes on both show and hide, so the handlers are installed again each
				// time the showing state flips.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					makeDropable();
				}
			}
		});
	
	}

	/**
	 * Walks the component tree depth-first; every descendant of target must be a JComponent for
	 * the cast to succeed.
	 */
	protected static void makeDropable( TransferHandler transferHandler, BasicSBDropHandler dropHandler, JComponent target) {		
		target.setTransferHandler( transferHandler);
	   target.setDropTarget( new DropTarget( target, DnDConstants.ACTION_LINK, dropHandler, true));
	   
	   Component[] comps = target.getComponents();
	   for (Component component : comps) {
		  makeDropable( transferHandler, dropHandler, (JComponent) component);
	   }
	}
	
	/**
	 * Makes the enclosing GradientCanvas and all its children accept drops.
	 */
	protected void makeDropable() {
		// Deferred to the event queue so the ancestor walk runs after the hierarchy change has
		// been fully processed.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				JComponent parent = (JComponent) getParent();
				while( parent != null && !( parent instanceof GradientCanvas)) {
					parent = (JComponent) parent.getParent();
				}
				
				TransferHandler transferHandler = new SBKTransferHandler();
				BasicSBDropHandler dropHandler = new BasicSBDropHandler();

				// When no GradientCanvas encloses the panel, no component is changed.
				if (parent != null) {
					makeDropable( transferHandler, dropHandler, parent);
				}
			}
		} );
	}
	
}
