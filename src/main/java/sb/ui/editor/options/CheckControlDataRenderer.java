package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Shows a toolbar button or menu item with a check box for its visibility, which
 * CustomizeModelHandler toggles.
 */
public class CheckControlDataRenderer extends JPanel implements ListCellRenderer {
    private final JCheckBox chbVisible = new JCheckBox();
    private final JLabel lblText = new JLabel();

    public CheckControlDataRenderer() {
        super(new BorderLayout(4, 0));
        chbVisible.setOpaque(false);
        add(chbVisible, BorderLayout.WEST);
        add(lblText, BorderLayout.CENTER);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        ConfigEntity entity = (ConfigEntity) value;
        chbVisible.setSelected(entity.isVisible());
        lblText.setText(ControlDataRenderer.textOf(entity));
        lblText.setIcon(entity instanceof ControlData ? ((ControlData) entity).getIcon() : null);
        lblText.setFont(list.getFont());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        lblText.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }
}
