/*
 * Turns a flat list of keywords or weblinks into a one-column table model in which each item fills
 * a fixed block of consecutive rows. A row index is split into a record index (row /
 * rowsPerRecord) and a sub-row (row % rowsPerRecord), and the static fill methods map that sub-row
 * to a name, URL, description or empty spacer. The item type comes from the first element of the
 * list or from an explicit type argument. dataType 0 means keywords and 1 means weblinks. Only the
 * description sub-row is editable. setContent swaps the list and recomputes the row count before
 * notifying listeners.
 */
package sb.ui.editor.tabpane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

import sb.model.Keyword;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.util.bundle.LocaleBundle;

/**
 * Modell der TextItems in den Tabellen
 */
public class TextItemsModel
 extends AbstractTableModel {


    // Funktionale Felder
    public static final int KW_ROWS = 3;
    /**
     * A weblink record spans four rows (URL, name, description, spacer), while a keyword record
     * spans three (name, description, spacer).
     */
    public static final int WL_ROWS = 4;
    protected String columnName;
    /** content includes only keywords or weblinks */
    protected List<TextItem> content;
    /** zuletzt gelesenes Keyword bzw. Weblink */
    protected TextItem currData;
    private static final StringBuffer buffer = new StringBuffer();

    // Private Felder
    protected int dataType = 0;
    /**
     * Stays 0 when the list-and-name constructor gets an empty list, until the type constructor
     * sets it.
     */
    protected int rowsPerRecord;
    /**
     * Cached row count, which setContent and the constructor recompute from the content size and
     * rowsPerRecord.
     */
    private int rowCount;



    //------------ Konstruktoren

    public TextItemsModel(List<TextItem> content, String columnName) {
        this.content = new ArrayList<>(content);
        this.columnName = columnName;
        // The type is taken from the first element only, so the list is expected to hold a single
        // kind of item.
        if (content.size() > 0) {
            currData = content.get(0);
            if (currData instanceof Keyword) {
                dataType = 0;
                rowsPerRecord = KW_ROWS;
            } else if (currData instanceof Weblink) {
                dataType = 1;
                rowsPerRecord = WL_ROWS;
            }
            // Example: three keywords give 3 * 3 - 1 = 8 rows, so the spacer row of the last
            // record is not counted.
            rowCount = (content.size() > 0) ? content.size() * rowsPerRecord - 1 : 0;
        }
    }


    /**
     * Runs the other constructor first, which may derive a type from the list, then overrides
     * type, column title and rowsPerRecord from the explicit argument. This also works for an
     * empty list.
     */
    public TextItemsModel(List<TextItem> content, int type) {
        this(content, (String) null);
        dataType = type;
        switch (type) {
            case 0:
                columnName = LocaleBundle.loadText("tbp.vti.Keywords");
                rowsPerRecord = KW_ROWS;
                break;
            case 1:
                columnName = LocaleBundle.loadText("tbp.vti.WebLinks");
                rowsPerRecord = WL_ROWS;
                break;
        }
    }


    /**
     * @return columnName
     */
    public String getColumnName(int column) {
        return columnName;
    }

    /**
     * Only the description sub-row is editable: sub-row 1 for keywords and sub-row 2 for weblinks.
     * The same indices appear as descriptionIndex in the table.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        int subIndex = rowIndex % rowsPerRecord;
        if (dataType == 0) return (subIndex == 1);
        else return (subIndex == 2);

    }


    /**
     * rowIndex / rowsPerRecord selects the item whose description is replaced. For example,
     * weblink row 6 gives item 1, sub-row 2.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (isCellEditable(rowIndex, columnIndex)) {
            int actualIndex = rowIndex / rowsPerRecord;
            if (content.size() > 0 && actualIndex > -1) {
                currData = content.get(actualIndex);
                currData.setDescription((String) aValue);
                fireTableCellUpdated(actualIndex, 0);
            }
        }
    }



    //------------ Zugriffsmethoden

    public int getColumnCount() {
        return 1;
    }

    public int getRowCount() {
        return rowCount;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Example for weblinks: row 7 gives record 1 and sub-row 3, the spacer, so the value is
        // "". A record index past the list is logged and returns null instead of throwing.
        int actualIndex = rowIndex / rowsPerRecord;
        int subIndex = rowIndex % rowsPerRecord;
        if (actualIndex >= content.size()) {
            Logger.getRootLogger().info("actualIndex >= content.size()");
            return null;
        }

        currData = content.get(actualIndex);
        if (dataType == 0) return fillKeyWordData(subIndex, currData);
        else return fillWeblinkData(subIndex, currData);
    }


    public List<TextItem> getContent() {
        return content;
    }

    /**
     * A null list is ignored. Otherwise the list is copied, so later changes to the caller's list
     * do not reach the table.
     */
    public void setContent(List<TextItem> content) {
        if (content != null) {
            this.content = new ArrayList<>(content);
            rowCount = (content.size() > 0) ? content.size() * rowsPerRecord - 1 : 0;
            fireTableDataChanged();
        }
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }


    //------------ Statische Methoden

    protected static String fillKeyWordData(int type, Object data) {
        // The type argument is the sub-row index computed in getValueAt, not a data type. Any
        // value outside 0 to 2 yields "error".
        Keyword kw = (Keyword) data;
        String value;
        switch (type) {
            case 0:
                value = kw.getName();
                break;
            case 1:
                value = kw.getDescription();
                break;
            case 2:
                value = "";
                break;
            default:
                value = "error";
        }
        return value;
    }

    protected static String fillWeblinkData(int type, Object data) {
        // Here the sub-row index is 0 for URL, 1 for name, 2 for description and 3 for spacer. Any
        // other value yields "error".
        Weblink wl = (Weblink) data;
        String value;
        switch (type) {
            case 0:
                value = wl.getUrl();
                break;
            case 1:
                value = wl.getName();
                break;
            case 2:
                value = wl.getDescription();
                break;
            case 3:
                value = "";
                break;
            default:
                value = "error";
        }
        return value;
    }


    public int getRowsPerRecord() {
        return rowsPerRecord;
    }
}
