package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a toolbar button or menu item by its icon and text.
 */
public class ControlDataRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        ConfigEntity entity = (ConfigEntity) value;
        setText(textOf(entity));
        setIcon(entity instanceof ControlData ? ((ControlData) entity).getIcon() : null);
        return this;
    }

    /** The entry's text, else its name. */
    static String textOf(ConfigEntity entity) {
        if (entity == null) {
            return "";
        }
        String text = entity.getText();
        return text == null || text.length() == 0 ? entity.getName() : text;
    }
}
