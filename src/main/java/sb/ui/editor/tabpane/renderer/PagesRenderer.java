package sb.ui.editor.tabpane.renderer;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import sb.util.FontConverter;
import sb.widget.WidgetManager;

/**
 * PagesRenderer class.
 *
 * Custom cell renderer instance of JTextArea with word wrapping.
 *
 */
public class PagesRenderer extends JTextArea implements TableCellRenderer {

	/**
	 * Constructor.
	 */
	public PagesRenderer() {
		super();
		int size = FontConverter.getJavaSizeForRealSize(12);
		setFont(new Font("Lucida Sans", Font.PLAIN, size));
		setMargin(new Insets(0, 5, 5, 5));
		setForeground(UIManager.getColor("EditorPane.foreground"));
		setBackground(UIManager.getColor("EditorPane.background"));
		setLineWrap(true);
		setWrapStyleWord(true);
		WidgetManager.localize(this);
	}

	/**
	 * Implements TableCellRenderer.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus,
			int row, int column) {
		setText((String) value);
		return this;
	}
}
