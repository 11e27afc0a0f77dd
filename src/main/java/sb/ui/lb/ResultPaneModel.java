package sb.ui.lb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import sb.biz.search.Search;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.util.bundle.LocaleBundle;

/**
 * The books listed in the library browser's result pane, one row per book code. A row keeps the
 * texts it shows, read from the book's metadata when the row is added.
 */
public class ResultPaneModel extends AbstractTableModel {
    /** Column ids, also the keys of their header texts and of the user's column settings. */
    static final String[] COLUMNS = {Search.TITLE_TYPE, Search.COLL_TYPE, Search.LANG_CODE_TYPE,
        "sb.ui.LibraryBrowser.lastSaved"};

    private final LibraryBrowser browser;
    private final List<Record> records = new ArrayList<Record>();

    ResultPaneModel(LibraryBrowser browser) {
        this.browser = browser;
    }

    /**
     * Shows the books found by a browse or search, and remembers them in the browser's history.
     */
    public void refresh(List<String> bookCodes) {
        browser.getHistory().add(bookCodes);
        load(bookCodes);
        browser.updateActions();
    }

    /**
     * Shows the given books without touching the history.
     */
    void load(List<String> bookCodes) {
        records.clear();
        boolean started = DaoManager.startTransaction();
        try {
            for (String bookCode : bookCodes) {
                Record record = read(bookCode);
                if (record != null) {
                    records.add(record);
                }
            }
        } finally {
            DaoManager.commitTransaction(started);
        }
        fireTableDataChanged();
    }

    /**
     * Adds a row for the book, read within the caller's transaction; a book already listed is
     * not added twice.
     */
    public void addRecord(String bookCode) {
        if (indexOf(bookCode) >= 0) {
            return;
        }
        Record record = read(bookCode);
        if (record != null) {
            records.add(record);
            fireTableRowsInserted(records.size() - 1, records.size() - 1);
        }
    }

    public void removeRecord(String bookCode) {
        int index = indexOf(bookCode);
        if (index >= 0) {
            records.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    int indexOf(String bookCode) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).bookCode.equals(bookCode)) {
                return i;
            }
        }
        return -1;
    }

    String getBookCode(int row) {
        return records.get(row).bookCode;
    }

    private static Record read(String bookCode) {
        BookMetadata bm = DaoManager.getBookMetadataDao().findByBookCode(bookCode);
        if (bm == null) {
            return null;
        }
        Record record = new Record();
        record.bookCode = bookCode;
        record.title = bm.getTitle();
        record.collection = bm.getCollection();
        record.language = bm.getLanguageInfo() == null ? null : bm.getLanguageInfo().getDisplayName();
        record.lastSaved = bm.getLastSavedDate();
        return record;
    }

    public int getRowCount() {
        return records.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return LocaleBundle.getText(COLUMNS[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 3 ? Date.class : String.class;
    }

    public Object getValueAt(int row, int column) {
        Record record = records.get(row);
        switch (column) {
        case 0:
            return record.title;
        case 1:
            return record.collection;
        case 2:
            return record.language;
        default:
            return record.lastSaved;
        }
    }

    private static class Record {
        String bookCode;
        String title;
        String collection;
        String language;
        Date lastSaved;
    }
}
