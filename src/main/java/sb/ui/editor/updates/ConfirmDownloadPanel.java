package sb.ui.editor.updates;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import sb.ui.editor.options.OptionsDialog;
import sb.util.bundle.LocaleBundle;
import sb.util.updates.SoftwareUpdateManager;
import sb.widget.WidgetManager;

/**
 * Panel used to choose which parts of the application
 * to download.
 *
 */
public class ConfirmDownloadPanel extends JPanel {
	
	protected DefaultListModel partsModel = new DefaultListModel();
	protected JCheckBox chbDontCheckAtStart;
		
	/**
	 * Constructor.
	 * @param parent	Parent window, used only to check if this is a launch 
	 * 					of application or from options menu
	 * @param version	New version to be downloaded
	 * @param size		Size of download
	 * @param filter	String representing the values to be placed in
	 * 					repository.
	 */
	public ConfirmDownloadPanel(Component parent, String version, String size,
			String filter) {
		super(new GridBagLayout());
		Logger.getRootLogger().info(filter);
		//get which parts are to be present in repository
		String[] parts = filter.split("\\|");
		for (String part : parts) {
			String[] v = part.split(":");			
			// Each filter entry has the form name:size, and entries are separated by '|'. An entry
			// with no ':' or with a non-numeric size throws here and aborts the panel.
			ModuleData data = new ModuleData(v[0], Long.parseLong(v[1]));
			//set a description for each part
			if (part.startsWith("lib")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.Application"));
				// Mandatory parts cannot be toggled by the handler, so they always count toward
				// the size and the filter.
				data.setMandatory(true);
			} else if (part.startsWith("fonts")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.Fonts"));
			} else if (part.startsWith("help")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.Help"));
			} else if (part.startsWith("jre")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.JVM"));
			} else if (part.startsWith("database")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.Database"));
				data.setMandatory(true);
			} else if (part.startsWith("languages")) {
				data.setText(
						LocaleBundle.getText("sb.ui.editor.updates.ConfirmDownloadPanel.Languages"));
				data.setMandatory(true);
			}
			partsModel.addElement(data);
		}		
		
		//lay out user's choices
		JLabel lblMessage = 
			WidgetManager.getLabel();
		    lblMessage.setText(
		    		MessageFormat.format(
					LocaleBundle.loadText("sb.util.updates.UpdateSoftwareThread.UpdateAvailable"), 
					version, size));
		JLabel lblSize = WidgetManager.getLabel();
			lblSize.setText(MessageFormat.format(
					LocaleBundle.loadText("sb.util.updates.UpdateSoftwareThread.DownloadSize"),
					size));
		
		//handler used to update size to be downloaded as user's selection changes
		ModulesHandler inputHandler = new ModulesHandler(lblSize);		
    	JList lstUpdateParts = new JList(partsModel);
    		lstUpdateParts.addMouseListener(inputHandler);
			lstUpdateParts.addKeyListener(inputHandler);
			lstUpdateParts.setCellRenderer(new ModuleRenderer());
		
		JScrollPane scroll = new JScrollPane(lstUpdateParts);
			// Fixed preferred size keeps the dialog from growing with the number of parts.
			scroll.setPreferredSize(new Dimension(300, 150));
				
		//add message in first row
		this.add(lblMessage, 
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
	                    GridBagConstraints.WEST,
	                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//add list of parts in second row
		this.add(scroll, 
					new GridBagConstraints(0, 1, 1, 1, 1, 1,
	                    GridBagConstraints.CENTER,
	                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
		//add size to be downloaded in third row
		this.add(lblSize, 
				new GridBagConstraints(0, 2, 1, 1, 0, 0,
	                    GridBagConstraints.CENTER,
	                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//a glue used to reserve space	
		this.add(Box.createGlue(), 
				new GridBagConstraints(0, 3, 1, 1, 0, 0,
	                    GridBagConstraints.WEST,
	                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//check box used to enable/disable checking for updates at startup
		if ((parent != null)
				&& !(parent instanceof OptionsDialog)) { //option used only at startup	
			// The check box is created only when opened from a window other than the options
			// dialog. Callers can tell that case by a null field, which isDontCheckAtStart relies
			// on.
			chbDontCheckAtStart = 
				WidgetManager.getCheckBox(
						"sb.util.updates.UpdateSoftwareThread.DontCheckAtStart");
			//for now, only for online purposes
			if (!SoftwareUpdateManager.standalone)
				this.add(chbDontCheckAtStart, 
					new GridBagConstraints(0, 3, 1, 1, 0, 0,
			                GridBagConstraints.WEST,
			                GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
		}
	}
	
	/**
	 * Builds list of parts to be present in update repository.
	 * @return			String parts separated by semicolon
	 */
	public String getFilter() {
		// The result uses ';' as separator, not the '|' of the constructor's input, and contains
		// only part names without sizes. For example, parts lib and help selected give "lib;help".
		// It is empty when nothing is selected.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < partsModel.size(); i++) {
			ModuleData data = (ModuleData) partsModel.elementAt(i);
			if (data.isSelected()) {
				if (buff.length() > 0) buff.append(";");
				buff.append(data.getPart());
			}
		}
		return buff.toString();
	}
	
	/**
	 * Checks if user wants to disable any checking for updates at startup.
	 * @return	<code>boolean</code> TRUE - if user doesn't want to
	 * 			check for updates at startup.
	 */
	public boolean isDontCheckAtStart() {
		// False whenever the check box was never created (null or options-dialog parent).
		return (chbDontCheckAtStart != null)
			&& (chbDontCheckAtStart.isSelected());
	}
	
	/**
	 * Returns the size to be downloaded, according to user's choices.
	 * @return	<code>long</code> size
	 */
	public long calculateDownloadSize() {
		// Sum of the sizes of selected parts, in the same units as the filter values. It is 0 when
		// nothing is selected.
		long size = 0;
		for (int i = 0; i < partsModel.size(); i++) {
			ModuleData data = (ModuleData) partsModel.elementAt(i);
			if (data.isSelected()) {
				size += data.getSize();
			}
		}
		return size;
	}
}
