package sb.ui.editor.updates;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JList;

import sb.util.bundle.LocaleBundle;
import sb.util.updates.SoftwareUpdateManager;

/**
 * Handler used to change state of modules and to update label 
 * holding the download size.
 *
 */
class ModulesHandler extends MouseAdapter implements  KeyListener {
	JLabel label;
	
	/** Constructor */
	ModulesHandler(JLabel label) {
		this.label = label;
	}
			
	/**
	 * Updates modules selection, according to given index.
	 * @param lst		Source list
	 * @param index		Index of published value
	 */
	protected void updateData(JList lst, int index) {
		//no module under the pointer or selected
		if (index < 0) return;
		// The element is mutated in place, so the panel's model sees the new state without being
		// notified.
		ModuleData data = (ModuleData) lst.getModel().getElementAt(index);
		//change state if not mandatory
		if (!data.isMandatory()) {
			data.setSelected(!data.isSelected());
			//repaint only current value
			lst.repaint(lst.getCellBounds(index, index));
		}
		
		//update download size
		long size  = 0;
		// The total is recomputed from every element rather than adjusted by the toggled one, so
		// mandatory parts always stay included.
		for (int i = 0; i < lst.getModel().getSize(); i++) {
			ModuleData currData = (ModuleData) lst.getModel().getElementAt(i);
			if (currData.isSelected()) {				
				size += currData.getSize();
			}
		}

		String value = SoftwareUpdateManager.formatValue(size);
		label.setText(MessageFormat.format(
				LocaleBundle.loadText("sb.util.updates.UpdateSoftwareThread.DownloadSize"),
				value));
	}
	
	/** Called when a modules state should be updated */
	public void mouseClicked(MouseEvent e) {
		// Only clicks within the leftmost 20 pixels toggle a part, the area where the renderer's
		// check mark sits. Clicks elsewhere just select the row.
		if (e.getX() < 20) {
			JList lst = (JList)e.getComponent();
			int index = lst.locationToIndex(e.getPoint());
			updateData(lst, index);
		}
	}
	
	/** Called when a key was typed */
	public void keyTyped(KeyEvent e) {
		// Space toggles the currently selected row. With no selection the index is -1 and
		// updateData returns at once.
		if (e.getKeyChar() == KeyEvent.VK_SPACE) {			
			JList lst = (JList)e.getSource();
			int index = lst.getSelectedIndex();
			updateData(lst, index);
		}//if char is space		
	}
	
	/** Not used */
	public void keyPressed(KeyEvent e) {}
	
	/** Not used */
	public void keyReleased(KeyEvent e) {}
}
