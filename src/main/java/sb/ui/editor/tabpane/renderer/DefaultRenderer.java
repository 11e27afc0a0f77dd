package sb.ui.editor.tabpane.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import sb.ui.textbox.Textbox;
import sb.util.HtmlEditorPane;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.widget.WidgetManager;

/**
 * DefaultRenderer class.
 *
 * Custom cell renderer instance of <code>HtmlEditorPane</code>. The first row
 * of every record is drawn in the highlight color of its type.
 *
 */
public class DefaultRenderer extends HtmlEditorPane implements TableCellRenderer {

	protected int type;
	protected int rowsPerRecord;
	protected Color fg;
	protected static final SimpleAttributeSet attrs = new SimpleAttributeSet(Textbox.defaultFontAttrs);

	/**
	 * Constructor.
	 *
	 * @param type record type; 0 uses 3 rows per record, any other value 4
	 */
	public DefaultRenderer(int type) {
		super();
		xek = new SBEditorKit(false, 0, 0, 0);
		setEditorKit(xek);
		WidgetManager.localize(this);

		this.type = type;
		fg = type == 0 ? SBDocument.KEYWORD_COLOR : SBDocument.WEBLINK_COLOR;
		rowsPerRecord = type == 0 ? 3 : 4;
	}

	/**
	 * Gets the type of renderbox
	 *
	 * @return the record type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type of renderbox
	 *
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Implements TableCellRenderer.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if ((row % rowsPerRecord) == 0) {
			attrs.addAttribute(StyleConstants.Foreground, fg);
		} else {
			attrs.removeAttribute(StyleConstants.Foreground);
		}
		Document doc = getDocument();
		try {
			doc.remove(0, doc.getLength());
			doc.insertString(0, value == null ? "" : (String) value, attrs);
		} catch (BadLocationException e) {
			Logger.getLogger(getClass()).debug("", e);
		}
		return this;
	}

}
