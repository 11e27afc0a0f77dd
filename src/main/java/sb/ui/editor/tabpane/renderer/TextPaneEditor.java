package sb.ui.editor.tabpane.renderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableCellEditor;

import sb.biz.Permissions;
import sb.ui.editor.Editor;
import sb.util.HtmlEditorPane;
import sb.util.SBDocument;
import sb.widget.WidgetManager;

/**
 * TextPaneEditor class.
 * Cell editor instance of <code>HtmlEditorPane</code>. Ctrl+Enter accepts
 * the changes.
 *
 */
public class TextPaneEditor extends AbstractCellEditor implements TableCellEditor {
    private Editor editor;
    private HtmlEditorPane holder = new HtmlEditorPane();
    private JTable parentTable;
    private boolean loading;
    private LayoutUpdater layoutUpdater = new LayoutUpdater();

    private static final String EMPTY_DOCUMENT = "<document></document>";

    public TextPaneEditor(Editor editor, JTable table) {
        this.editor = editor;
        this.parentTable = table;
        
        MenuSelectionHandler selectionHandler = new MenuSelectionHandler(editor);
        KeyStroke acceptKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK);
        holder.addFocusListener(selectionHandler);
        holder.getInputMap().put(acceptKS, "accept");
        holder.getActionMap().put("accept", new AcceptChangesAction());
        WidgetManager.localize(holder);
    }

    public boolean isCellEditable(EventObject e) {
        return Permissions.isBookEditingAllowed() && super.isCellEditable(e);
    }

    public Object getCellEditorValue() {
        return holder.getText();
    }

    public Object getPlainCellEditorValue() {
        return ((SBDocument)holder.getDocument()).getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        loading = true;
        holder.setText(value == null ? EMPTY_DOCUMENT : (String) value);
        holder.getDocument().addUndoableEditListener(layoutUpdater);
        loading = false;
        return holder;
    }

    protected static class MenuSelectionHandler extends FocusAdapter {
        private final Editor editor;

        MenuSelectionHandler(Editor editor) {
            super();
            this.editor = editor;
        }

        public void focusGained(FocusEvent focusEvent) {
            editor.getEditorStateManager().setFormattingEnabled(true);
            editor.getEditorStateManager().setFontsEnabled(false);
            editor.getActionManager().setAlign(true);
            editor.getActionManager().getJustifyAlign().setEnabled(true);
        }
    }

    /** Resizes the editing row to the editor's preferred height after edits. */
    protected class LayoutUpdater implements Runnable, UndoableEditListener {
        public void run() {
            int h = holder.getPreferredSize().height;
            parentTable.setRowHeight(parentTable.getEditingRow(), h);
        }

        public void undoableEditHappened(UndoableEditEvent undoableEditEvent) {
            if (loading) return;
            SwingUtilities.invokeLater(this);
        }
    }

    protected class AcceptChangesAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            stopCellEditing();
        }
    }
}
