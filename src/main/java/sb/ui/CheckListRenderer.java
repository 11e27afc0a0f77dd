package sb.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import sb.ui.exim.CheckableItem;

/**
 * Draws a {@link CheckableItem} as a check box showing its check state and text.
 */
public class CheckListRenderer extends JCheckBox implements ListCellRenderer {

	public CheckListRenderer() {
		setOpaque(true);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		CheckableItem item = (CheckableItem) value;
		setSelected(item.isSelected());
		setText(item.toString());
		setFont(list.getFont());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setBorderPainted(cellHasFocus);
		setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
		return this;
	}
}
