package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a toolbar or menu in a combo box by its text.
 */
public class ToolbarDataRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(ControlDataRenderer.textOf((ConfigEntity) value));
        return this;
    }
}
