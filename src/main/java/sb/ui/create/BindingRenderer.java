package sb.ui.create;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import sb.model.Binding;
import sb.util.bundle.LocaleBundle;

/**
 * Shows a {@link Binding} by its localized name.
 */
public class BindingRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == Binding.SADDLE) {
            setText(LocaleBundle.getText("sb.model.Binding.lblSaddleName"));
        } else if (value == Binding.PERFECT) {
            setText(LocaleBundle.getText("sb.model.Binding.lblPerfectName"));
        }
        return this;
    }
}
