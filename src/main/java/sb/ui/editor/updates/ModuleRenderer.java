package sb.ui.editor.updates;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import sb.util.updates.SoftwareUpdateManager;

/**
 * Draws an update part as a check box (greyed when mandatory) with its text and size.
 */
class ModuleRenderer extends JCheckBox implements ListCellRenderer {

	ModuleRenderer() {
		setOpaque(true);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		ModuleData data = (ModuleData) value;
		setSelected(data.isSelected());
		setEnabled(!data.isMandatory());
		setText(data.getText() + " (" + SoftwareUpdateManager.formatValue(data.getSize()) + ")");
		setFont(list.getFont());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return this;
	}
}
