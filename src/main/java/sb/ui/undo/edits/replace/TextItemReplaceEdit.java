package sb.ui.undo.edits.replace;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import sb.model.Keyword;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.ui.editor.tabpane.TextItemsModel;
import sb.ui.editor.tabpane.TextItemsTable;
import sb.util.HtmlEditorPane;
import sb.widget.TabbedSplitPane;

/**
 * TextItemReplaceEdit class handles undoable edits for 
 * TextItem cell editor changes.
 *
 */
public class TextItemReplaceEdit extends BaseReplaceEdit {

	/**
	 *  Reference to the text item
	 */
	protected TextItem textItem;

	// ---------------------------------------------------------------------------

	/**
	 * This is the replace edit that handles editing text items.
	 * This edit will select the cell on the proper tab and set it into
	 * editing mode.
	 *
	 * @param _textItem
	 * @param _content
	 */
	public TextItemReplaceEdit(Editor ed, TextItem _textItem, String _content) {
		// The current description is taken as the original content, so the edit must be built
		// before the item is changed.
		super(ed, _textItem.getDescription(), _content);
		textItem = _textItem;
	} /* TextItemReplaceEdit() */

	// ---------------------------------------------------------------------------

	@Override
	protected void setContent(String content) {
		textItem.setDescription(content);
		TabbedSplitPane splitPane = editor.getSplitPane();
		EditorTabPane tabPane = editor.getEditorTabPane();

		// this is the table pane to select
		TextItemsTable pane = null;

		// this is the row that we need to set in editing
		int row = 0;

		if (textItem instanceof Keyword) {
			editor.getActiveBook().replaceKeyword((Keyword)textItem);

			// Keywords are on tab 1 and weblinks on tab 2; the matching tab is selected and the
			// split pane expanded.
			if (tabPane.getSelectedIndex() != 1) {
				tabPane.setSelectedIndex(1);
			}
			if (!splitPane.isExpanded(1)) {
				splitPane.setExpanded(true);
			}

			// get the pane for the edited item
			pane = tabPane.getKeywordPane();
			if (pane.isEditing()) {
				// Any edit in progress is stopped so it does not write over the description just
				// set.
				pane.getCellEditor().stopCellEditing();
			}

			// determine which record the kw belongs to, so we
			// can set the row properly
			Keyword kw = (Keyword)textItem;
			TextItemsModel model = (TextItemsModel)pane.getModel();

			// The model row is the record index times the rows per record plus one; with two rows
			// per record, record 3 gives row 7. An item not found gives an index of -1.
			row = model.getContent().indexOf(kw);
			// multiply the result by the number of rows per record in textitem table
			row = row * pane.getRowsPerRecord() + 1;

		} else if (textItem instanceof Weblink) {

			editor.getActiveBook().replaceWeblink((Weblink)textItem);

			if (tabPane.getSelectedIndex() != 2) {
				tabPane.setSelectedIndex(2);
			}
			if (!splitPane.isExpanded(2)) {
				splitPane.setExpanded(true);
			}

			// get the pane for the edited item
			pane = tabPane.getWeblinkPane();
			if (pane.isEditing()) {
				pane.getCellEditor().stopCellEditing();
			}

			// determine which record the weblink belongs to, so we
			// can set the row properly
			Weblink wl = (Weblink)textItem;
			TextItemsModel model = (TextItemsModel)pane.getModel();

			row = model.getContent().indexOf(wl);
			// multiply the result by the number of rows per record in textitem table
			row = row * pane.getRowsPerRecord() + 2;
		}

		// Scrolling, selection and focus happen only when the table actually starts editing the
		// cell.
		if (pane != null && pane.editCellAt(row, 0)) {

			// we should have a valid cell in editing mode
			// make sure that it is visible
			Rectangle rect = pane.getCellRect(row, 0, true);
			pane.scrollRectToVisible(rect);

			// select the row
			pane.getSelectionModel().setSelectionInterval(row, row);

			// request focus on the cell editor
			final HtmlEditorPane tableEditor = (HtmlEditorPane)pane.getEditorComponent();
			// Focus is requested later on the event thread so the cell editor is in place before
			// it takes focus.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					tableEditor.requestFocus();
				}
			});
		}
	} /* setContent() */

	// ---------------------------------------------------------------------------
} /* class TextItemReplaceEdit */
