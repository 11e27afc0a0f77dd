/*
 * Wraps the ResultPaneModel in a sortable JTable that allows multiple selection. Selection changes
 * call the browser's updateActions, and a double click on a row runs the open action. Because the
 * row sorter can reorder rows, every exchange between selection and model goes through
 * convertRowIndexToModel or convertRowIndexToView. Column order and widths are restored from, and
 * saved to, the active user's ColumnSetting map, keyed by the model's column ids.
 */
package sb.ui.lb;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.ColumnSetting;
import sb.model.SelnovikUser;
import sb.widget.WidgetManager;

/**
 * The table of books the library browser found. A double click opens the book.
 */
public class ResultPane extends JPanel {
    private final LibraryBrowser browser;
    private final ResultPaneModel model;
    private final JTable table;

    ResultPane(LibraryBrowser browser) {
        super(new BorderLayout());
        this.browser = browser;
        model = new ResultPaneModel(browser);
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With the auto-created sorter, view row order can differ from model order, which is why
        // the index conversions below are needed.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Waiting until the selection stops adjusting, as during a mouse drag, updates the
                // actions once per change instead of at every step.
                if (!e.getValueIsAdjusting()) {
                    ResultPane.this.browser.updateActions();
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint returns -1 on the empty area below the rows, which
                // setFillsViewportHeight makes clickable, so double clicks there do nothing. The
                // first click of a double click on a row has already selected it for the open
                // action.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    ResultPane.this.browser.getActionManager().getOpenAction().actionPerformed(null);
                }
            }
        });
        JScrollPane scrollPane = WidgetManager.getScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
    }

    public ResultPaneModel getResultPaneModel() {
        return model;
    }

    JTable getTable() {
        return table;
    }

    /**
     * @return codes of the selected books, in table order
     */
    public Collection<String> getSelectedBookCodes() {
        List<String> codes = new ArrayList<String>();
        for (int row : table.getSelectedRows()) {
            // Example: if sorting puts model row 2 at view row 0, selecting view row 0 converts to
            // 2 and yields that record's code.
            codes.add(model.getBookCode(table.convertRowIndexToModel(row)));
        }
        return codes;
    }

    /**
     * Selects the listed books that the table shows.
     */
    public void selectBooks(Collection<String> bookCodes) {
        table.clearSelection();
        for (String bookCode : bookCodes) {
            int index = model.indexOf(bookCode);
            // Codes the model does not hold are skipped. addRowSelectionInterval extends the
            // selection, so every found book ends up selected.
            if (index >= 0) {
                int row = table.convertRowIndexToView(index);
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Rebuilds the columns with the current language's headers, in the order and widths of the
     * active user's column settings.
     */
    void refreshColumns() {
        // The structure change makes the JTable rebuild its columns from the model, in model
        // order, with fresh headers and default widths. The settings below then reorder them.
        model.fireTableStructureChanged();
        SelnovikUser user = UserManager.getActiveUser();
        // With no active user, the columns stay in model order.
        if (user == null) {
            return;
        }
        Map<String, ColumnSetting> settings = user.getColumnSettings();
        TableColumnModel columns = table.getColumnModel();
        // For each target position, the inner loop finds the column whose setting names that
        // position, sets its width and moves it there. Example: if Language is stored at position
        // 0, the loop finds it at index 2 and moves it to 0. Columns without a setting stay
        // wherever the moves leave them.
        for (int position = 0; position < columns.getColumnCount(); position++) {
            for (int i = 0; i < columns.getColumnCount(); i++) {
                TableColumn column = columns.getColumn(i);
                ColumnSetting setting = settings.get(ResultPaneModel.COLUMNS[column.getModelIndex()]);
                if (setting != null && setting.getPosition() == position) {
                    column.setPreferredWidth(setting.getWidth());
                    columns.moveColumn(i, Math.min(position, columns.getColumnCount() - 1));
                    // Moving a column shifts the indexes, so the scan stops here and continues
                    // with the next position.
                    break;
                }
            }
        }
    }

    /**
     * Stores the columns' current order and widths in the active user's column settings.
     */
    void saveColumns() {
        SelnovikUser user = UserManager.getActiveUser();
        // With no active user, nothing is saved.
        if (user == null) {
            return;
        }
        TableColumnModel columns = table.getColumnModel();
        boolean started = DaoManager.startTransaction();
        // Each column's view index becomes its stored position, which is what refreshColumns reads
        // back. The key comes from the model index, so it stays with the column whatever its
        // place.
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            String name = ResultPaneModel.COLUMNS[column.getModelIndex()];
            user.getColumnSettings().put(name, new ColumnSetting(name, column.getWidth(), i));
        }
        // The updated settings map is stored with the user inside the same transaction.
        DaoManager.getUserDao().makePersistent(user);
        DaoManager.commitTransaction(started);
    }
}
