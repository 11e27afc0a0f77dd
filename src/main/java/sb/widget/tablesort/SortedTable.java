package sb.widget.tablesort;

import javax.swing.JTable;

/**
 * Table over a TableSorter; clicking a column header sorts by that column.
 */
public class SortedTable extends JTable {

	/**
	 * Header clicks sort only after the sorter's setTableHeader has been given this table's
	 * header.
	 */
	public SortedTable(TableSorter model) {
		super(model);
	}
}
