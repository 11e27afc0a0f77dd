/*
 * Shows keywords or weblinks in a single-column JTable backed by TextItemsModel, where each item
 * spans several rows. Row heights are computed by laying each row's text into an off-screen text
 * component at the width of the editor's split pane and reading its preferred height.
 * refreshRowsModel redoes all rows whenever the model changes or the width changes, and updateRow
 * redoes one item's rows. Cell editors and renderers are chosen per sub-row, so only the
 * description row uses the TextItem-specific editor and renderer. When an edit finishes, a
 * non-empty changed description replaces the item with a copy and records an undoable edit in the
 * editor's active undo manager.
 */
package sb.ui.editor.tabpane;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;

import org.apache.log4j.Logger;

import sb.model.Keyword;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.renderer.DefaultHeader;
import sb.ui.editor.tabpane.renderer.DefaultRenderer;
import sb.ui.editor.tabpane.renderer.DescriptionsRenderer;
import sb.ui.editor.tabpane.renderer.PagesRenderer;
import sb.ui.editor.tabpane.renderer.TextPaneEditor;
import sb.ui.undo.edits.TextItemEdit;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.util.bundle.LocaleBundle;

/**
 * Die Tabelle für Weblinks und Keywords.
 */
public class TextItemsTable extends JTable {


    // Funktionale Felder
    /** Tabellentyp: Listen von Keywords */
    public static final int TYPE_KEYWORDS = 0;
    /** Tabellentyp: Listen von Weblinks */
    public static final int TYPE_WEBLINKS = 1;
    /** Der Editor */
    protected Editor editor;


    /**
     * These components are never added to the table. They are only used to measure how tall a
     * row's text becomes when wrapped to a given width.
     */
    private HtmlEditorPane descrHolder = new HtmlEditorPane();
    private JTextArea pagesHolder = new JTextArea();
    private HtmlEditorPane nameHolder = new HtmlEditorPane();

    /**
     * Width used for the last full relayout, so that refreshRowsModel can skip the work when
     * neither data nor width has changed.
     */
    private int prevWidth;

    /**
     * Sub-row positions that match the layout in TextItemsModel: keywords put the description at 1
     * and the spacer at 2, weblinks at 2 and 3.
     */
    protected int descriptionIndex;
    protected int pagesIndex;
    protected int dataType;


    /**
     * Konstruktor
     */
    public TextItemsTable(Editor editor, List<TextItem> data, int type) {
        this(editor, new TextItemsModel(data, type));
    }


    /**
     * Konstruktor
     */
    public TextItemsTable(Editor editor, TextItemsModel dm) {
        super(dm);
        this.editor = editor;
        // The font size is converted from a nominal 12 through FontConverter before building the
        // font for pagesHolder.
        int size = FontConverter.getJavaSizeForRealSize(12);
        pagesHolder.setFont(new Font("Lucida Sans", Font.PLAIN, size));
        pagesHolder.setMargin(new Insets(0, 5, 5, 5));
        pagesHolder.setLineWrap(true);
        pagesHolder.setWrapStyleWord(true);

        dataType = ((TextItemsModel) getModel()).getDataType();
        descriptionIndex = (dataType == TYPE_KEYWORDS) ? 1 : 2;
        pagesIndex = (dataType == TYPE_KEYWORDS) ? 2 : 3;

        setBackground(UIManager.getColor("EditorPane.background"));

        setRowMargin(0);
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(false);
        getTableHeader().setDefaultRenderer(new DefaultHeader());

        TextPaneEditor textItemEditor = new TextPaneEditor(editor, this);
        DescriptionsRenderer renderer = new DescriptionsRenderer();
        PagesRenderer pagesRenderer = new PagesRenderer();
        DefaultRenderer defRenderer = new DefaultRenderer(dm.getDataType());

        // The TextItem.class entries are reached only through the getCellEditor and
        // getCellRenderer overrides below, which pick them for the description sub-row.
        setDefaultEditor(TextItem.class, textItemEditor);
        setDefaultRenderer(TextItem.class, renderer);
        setDefaultRenderer(Object.class, defRenderer);
        setDefaultRenderer(JTextArea.class, pagesRenderer);

        refreshRowsModel(true);
    }


    /**
     * Justiert die Darstellung (Höhe) der jeweiligen Reihe neu
     */
    public void refreshRowsModel(boolean dataChanged) {
        // An empty model is skipped entirely, so the split pane is not queried and the stored
        // width is not updated.
        int rows = getModel().getRowCount();
        if (rows == 0) return;
        int currWidth;
        // Keywords are sized from split pane divider 1 and weblinks from divider 2. The 39 pixels
        // subtracted are a fixed allowance taken off the divider position.
        if (dataType == TYPE_KEYWORDS) currWidth = editor.getSplitPane().getDividerLocation(1) - 39;
        else currWidth = editor.getSplitPane().getDividerLocation(2) - 39;
        // With dataChanged false, an unchanged width skips the relayout, so resize events that do
        // not change the width cost nothing.
        if (!dataChanged && currWidth == prevWidth) return;
        // A divider at or left of 39 pixels would give a width of zero or less; clamping to 1
        // keeps the measuring size positive.
        if (currWidth <= 0) currWidth = 1;
        prevWidth = currWidth;
        // Setting the uniform height through JTable discards all earlier per-row heights, so rows
        // not handled in the loop fall back to the default height.
        setRowHeight(getRowHeight());

        // Fixing the width and leaving the height unbounded makes the holder wrap its text, so its
        // preferred height is the wrapped height.
        Dimension dim = new Dimension(currWidth - 5, Integer.MAX_VALUE);

        TextItemsModel model = (TextItemsModel) getModel();
        for (int i = 0; i < rows; i++) {
            String value = (String) model.getValueAt(i, 0);

            int subIndex = i % model.getRowsPerRecord();
            if (subIndex == 0) {   // Schlagwort bzw. URL
                // A fresh document is installed and the text is inserted with insertString, so the
                // name or URL goes in as literal text into an empty document.
                nameHolder.setDocument(nameHolder.getEditorKit().createDefaultDocument());
                try {
                    nameHolder.getDocument().insertString(0, value, SimpleAttributeSet.EMPTY);
                } catch (BadLocationException e) {
                    Logger.getLogger(getClass()).debug("", e);
                }
                nameHolder.setSize(dim);
                int h = nameHolder.getPreferredSize().height;
                setRowHeight(i, h);
            } else if (subIndex == descriptionIndex) {  // Beschreibung
                descrHolder.setText(value);
                descrHolder.setSize(dim);
                int h = descrHolder.getPreferredSize().height;
                setRowHeight(i, h);
            } else if (subIndex == pagesIndex) {  // Abstandszeile
                setRowHeight(i, 5);
            }
        }
        resizeAndRepaint();
    }


    /**
     * Aktualisiert nur einen Weblink bzw. Schlagwort (ident, desc)
     */
    public void updateRow(TextItem data) {
        Dimension dim;
        TextItemsModel model = (TextItemsModel) getModel();
        // The position of the item in the model list, multiplied by rowsPerRecord, gives its first
        // row. For example, weblink item 2 starts at row 8.
        int row = model.getContent().indexOf(data);
        row = row * model.getRowsPerRecord();
        int index = row;
        int h;
        if (dataType == TYPE_KEYWORDS) {
            int currWidth = editor.getSplitPane().getDividerLocation(1) - 39;
            dim = new Dimension(currWidth, Integer.MAX_VALUE);
            // For keywords the description is one row below the name row. For weblinks it is two
            // rows below, past the name row.
            row++;
            descrHolder.setText(data.getDescription());
            descrHolder.setSize(dim);
            int h1 = descrHolder.getPreferredSize().height;
            setRowHeight(row, h1);
        } else {
            int currWidth = editor.getSplitPane().getDividerLocation(2) - 39;
            dim = new Dimension(currWidth, Integer.MAX_VALUE);
            row += 2;
            descrHolder.setText(data.getDescription());
            descrHolder.setSize(dim);
            h = descrHolder.getPreferredSize().height;
            setRowHeight(row, h);
        }

        // The first row of the record is measured at the same width and given 7 extra pixels.
        nameHolder.setText((String) model.getValueAt(index, 0));
        nameHolder.setSize(dim);
        h = nameHolder.getPreferredSize().height + 7;
        setRowHeight(index, h);

        // The row after the description is the spacer. It is sized from its model value plus 7
        // pixels, unlike the 5 pixels refreshRowsModel gives it.
        row++;
        pagesHolder.setText((String) model.getValueAt(row, 0));
        pagesHolder.setSize(dim);
        h = pagesHolder.getPreferredSize().height + 7;
        setRowHeight(row, h);

        resizeAndRepaint();
    }


    /**
     * Gibt entsprechenden Editor zurück
     */
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor textItemEditor;
        TextItemsModel model = (TextItemsModel) getModel();
        // Only the description sub-row gets the TextItem editor. Every other row uses the default
        // editor for the column class.
        int subIndex = row % model.getRowsPerRecord();
        if (subIndex == descriptionIndex) {
            textItemEditor = getDefaultEditor(TextItem.class);
        } else {
            // When no default editor is registered for that class, this returns null.
            textItemEditor = getDefaultEditor(getColumnClass(column));
        }
        return textItemEditor;
    }

    /**
     * Gibt entsprechenden Renderer zurück
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
        TextItemsModel model = (TextItemsModel) getModel();
        int subIndex = row % model.getRowsPerRecord();
        TableCellRenderer renderer;
        if (subIndex == descriptionIndex) {
            renderer = getDefaultRenderer(TextItem.class);
        } else {
            renderer = getDefaultRenderer(getColumnClass(column));
        }
        return renderer;
    }


    /**
     * Zeilen neu layouten bei Änderungen des Modells.
     */
    public void tableChanged(TableModelEvent e) {
        // The superclass runs first so that the table's row structure matches the model before the
        // per-row heights are set. Passing true forces a full relayout even when the width has not
        // changed.
        super.tableChanged(e);
        try {
            refreshRowsModel(true);
        } catch (NegativeArraySizeException e1) {
        }
    }


    public int getRowsPerRecord() {
        TextItemsModel model = (TextItemsModel) getModel();
        return model.getRowsPerRecord();
    }


    /**
     * Beendet den Editierprozess.
     */
    public void editingStopped(ChangeEvent e) {
        // This is the editor currently installed. With no active editor there is nothing to commit
        // and the method does nothing.
        TableCellEditor tableCellEditor = getCellEditor();

        if (tableCellEditor != null) {
            if (tableCellEditor instanceof TextPaneEditor) {
                String editorValue = (String) ((TextPaneEditor) tableCellEditor).getPlainCellEditorValue();
                // An empty plain-text description is not accepted. The edit is cancelled, the
                // table is laid out again, and an error dialog is shown instead of storing the
                // value.
                if (editorValue.length() == 0) {
                    editingCanceled(e);
                    String msgTitle = LocaleBundle.loadText("msg.Title");
                    final String message = LocaleBundle.loadText("dlg.KeywordWeblink.Descr");
                    // The relayout thread is started before the modal dialog opens, so it runs
                    // while showMessageDialog blocks this call.
                    Thread thread = new Thread() {
                        public void run() {
                            refreshRowsModel(true);
                        }
                    };
                    thread.start();
                    JOptionPane.showMessageDialog(editor, message, msgTitle, JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            TextItemsModel model = (TextItemsModel) getModel();
            // The editing row divided by rowsPerRecord gives the item being edited.
            int index = editingRow / model.getRowsPerRecord();
            Object oldValue = getValueAt(editingRow, editingColumn);
            Object value = tableCellEditor.getCellEditorValue();
            // A changed, non-null value replaces the item instead of changing it in place.
            // setValueAt is used only when the value is null or unchanged.
            if (value != null && !value.equals(oldValue) && index > -1 && model.getContent().size() > 0) {
                // The old item is removed and a copy with the new description is put back at the
                // same index, so the list order is kept. Both objects are then kept for the undo
                // edit.
                TextItem oldTextItem = model.getContent().remove(index);
                TextItem newTextItem;
                if (oldTextItem instanceof Keyword)
                    newTextItem = ((Keyword) oldTextItem).createCopy(oldTextItem.getBook());
                else
                    newTextItem = ((Weblink) oldTextItem).createCopy(oldTextItem.getBook());
                newTextItem.setDescription((String) value);

                model.getContent().add(index, newTextItem);
                model.fireTableCellUpdated(index, 0);

                // The edit holds both the old and the new item and is added to the editor's
                // currently active undo manager.
                TextItemEdit edit = new TextItemEdit(editor, null, oldTextItem, newTextItem, null);
                editor.getEditorUndoManager().getActiveManager().addEdit(edit);
            } else
                setValueAt(value, editingRow, editingColumn);

            // This runs on both the commit path and the setValueAt path, and takes the editor
            // component out of the table.
            removeEditor();
        }
    }

}
