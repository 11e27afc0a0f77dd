/*
 * Shows the active book's keywords in a TextItemsTable and keeps the table current through keyword
 * property events. Adds rebuild the whole list, while changes update one row. Double-clicking the
 * first row of a keyword's record opens the keyword dialog, and hovering over those rows shows a
 * pointer cursor. A TextPaneEditor is installed only when DRM and permissions allow editing. The
 * presence of that editor also gates the dialog.
 */
package sb.ui.editor.tabpane;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.ui.KeywordDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.renderer.TextPaneEditor;
import sb.ui.textbox.TextboxEditorPane;

public class KeywordTabPane extends TextItemsTable implements PropertyChangeListener {

    public KeywordTabPane(Editor editor) {
        // Starts with an empty list; content arrives only through showKeywords.
        super(editor, new ArrayList(), 0);

        KeyWordsHandler handler = new KeyWordsHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }


    /**
     * Does nothing without an active book. When editing is not allowed, the editors for Object and
     * TextItem are cleared, which makes the table read-only and also blocks showKeywordDialog.
     * Keywords are copied before sorting, so the book's collection is not reordered.
     */
    public void showKeywords() {
        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            if (DrmManager.isEditable(selnovik) && Permissions.isTextItemCreationAllowed()) {
                if (getDefaultEditor(TextItem.class) == null) {
                    TextPaneEditor textItemEditor = new TextPaneEditor(editor, this);
                    setDefaultEditor(TextItem.class, textItemEditor);
                }
            } else {
                setDefaultEditor(Object.class, null);
                setDefaultEditor(TextItem.class, null);
            }

            List<TextItem> keywords = new ArrayList<TextItem>(selnovik.getKeywords());
            Collections.sort(keywords);
            ((TextItemsModel) getModel()).setContent(keywords);
            repaint();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Names are compared ignoring case. Additions and removals rebuild the whole table, while
        // a change updates only the row of the TextItem passed as the new value.
        if (e.getPropertyName().equalsIgnoreCase("keywordAdded") ||
                e.getPropertyName().equalsIgnoreCase("keywordRemoved")) {
            showKeywords();
        } else if (e.getPropertyName().equalsIgnoreCase("keywordChanged")) {
            updateRow((TextItem) e.getNewValue());
        }
    }

    protected void showKeywordDialog(Point p) {
        if (!Permissions.isBookEditingAllowed() || editor.getActiveBook() == null ||
                !DrmManager.isEditable(editor.getActiveBook())) {
            return;
        }

        // Each keyword spans getRowsPerRecord rows, and only a record's first row opens the
        // dialog. For example, with 2 rows per record, row 4 gives 4 % 2 == 0 and realRow 2, the
        // third keyword, while row 5 is ignored.
        int row = rowAtPoint(p);
        TextItemsModel model = (TextItemsModel) getModel();
        if (row % model.getRowsPerRecord() == 0 && getDefaultEditor(TextItem.class) != null) {
            int realRow = row / model.getRowsPerRecord();
            Keyword keyword = (Keyword) model.getContent().get(realRow);
            KeywordDialog dlg = editor.getEditorDialogManager().getKeywordDialog();
            dlg.setKeyword(keyword);
            // The delete-keyword action is disabled before the dialog is shown.
            editor.getActionManager().getDeleteSelectedKeyword().setEnabled(false);
            dlg.setVisible(true);
        }
    }

    /**
     * The pointer cursor matches the rows that showKeywordDialog reacts to. Elsewhere the cursor
     * is set to null, so the parent's cursor is used.
     */
    protected void handleMoveCursor(Point p) {
        int row = rowAtPoint(p);
        TextItemsModel model = (TextItemsModel) getModel();
        if (row % model.getRowsPerRecord() == 0 && getRowCount() > 0) {
            setCursor(TextboxEditorPane.pointerCursor);
        } else {
            setCursor(null);
        }
    }

    protected class KeyWordsHandler extends MouseInputAdapter {

        @Override
        public void mouseClicked(MouseEvent me) {
            // Exactly two clicks are required; single and triple clicks do nothing.
            if (me.getClickCount() == 2) {
                showKeywordDialog(me.getPoint());
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            handleMoveCursor(e.getPoint());
        }
    }
}
