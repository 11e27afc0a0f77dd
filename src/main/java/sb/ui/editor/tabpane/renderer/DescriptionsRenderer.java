package sb.ui.editor.tabpane.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import sb.util.HtmlEditorPane;
import sb.widget.WidgetManager;

/**
 * Draws the description row of a keyword or weblink: the description's styled text.
 */
public class DescriptionsRenderer extends HtmlEditorPane implements TableCellRenderer {

	private static final String EMPTY_DOCUMENT = "<document></document>";

	public DescriptionsRenderer() {
		super();
		WidgetManager.localize(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setText(value == null ? EMPTY_DOCUMENT : (String) value);
		return this;
	}
}
